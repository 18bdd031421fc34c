/*
 * Tracks which websocket channels belong to which named Netty channel groups, held in one shared
 * concurrent map. add puts a channel into the "default" group and into each listed group that
 * already exists, and remove takes it out of every group. The "default" entry must be in the map
 * before either call.
 */
package com.bramevio.messagenotifi;

import com.alibaba.fastjson.JSONArray;
import com.bramevio.messagenotifi.entity.ConnectStatusUpdate;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectStatus implements ConnectStatusUpdate{


    public Map<String, ChannelGroup> groupMap = new ConcurrentHashMap<>();

    /***
     * 服务端添加websocket通道信息
     * @param ctx
     * @param groupNames
     */
    public void add(ChannelHandlerContext ctx, JSONArray groupNames){
        try {
            // Without a "default" entry this throws NullPointerException, which the catch prints,
            // so the channel joins no group at all.
            groupMap.get("default").add(ctx.channel());
            if (groupNames != null && groupNames.size() > 0) {
                for (int i = 0; i < groupNames.size(); i++) {
                    String key = groupNames.getString(i);
                    // Names never create groups: a null or unknown name is reported and skipped.
                    ChannelGroup val = key == null ? null : groupMap.get(key);
                    if (val == null) {
                        System.out.println("分组："+key+"，不存在。未添加！");
                        continue;
                    }
                    val.add(ctx.channel());

                    System.out.println("服务端添加分组key="+key+";val="+ctx);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /***
     * 服务端去除分组信息
     * @param ctx
     */
    public void remove(ChannelHandlerContext ctx){
        try {
            groupMap.get("default").remove(ctx.channel());
            Iterator<String> keys = groupMap.keySet().iterator();
            String key;
            ChannelGroup channels;
            // Iterating a ConcurrentHashMap key set does not throw if groups change meanwhile.
            while (keys.hasNext()) {
                key = keys.next();
                channels = groupMap.get(key);
                channels.remove(ctx.channel());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
