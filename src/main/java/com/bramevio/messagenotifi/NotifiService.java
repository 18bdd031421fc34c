package com.bramevio.messagenotifi;

import com.alibaba.fastjson.JSONObject;

import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotifiService {
    private String port;
    private List<String> groupNames;
    ConnectStatus connectStatus;
    StartService startService;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * 推送消息。
     * @param groupName 推送组（事件名称），接收方订阅了此事件就会有推送
     * @param msg 推送的目标对象，类似关系表实体
     * @param fields msg的属性名
     */
    public void publishEvent(String groupName, Object msg, String fields){
        publishEvent(groupName, Object2Json.convert( msg,fields));
    }

    /**
     * 推送消息。<br/>
     * @param groupName 推送组（事件名称），接收方订阅了此事件就会有推送
     * @param msg 推送的字符串
     */
    public void publishEvent(String groupName, String msg){
        // Only groups registered in init exist; an unknown name drops the message rather than
        // creating a group.
        ChannelGroup group = connectStatus.groupMap.get(groupName);
        if (group == null) {
            System.out.println("分组："+groupName+"，不存在。消息未发送！");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("groupName", groupName);
        jsonObject.put("msg", msg);
        System.out.println("服务端发送消息：group："+groupName+";msg="+msg);
        // The group writes a retained duplicate to each channel and then releases the frame itself.
        group.writeAndFlush(new TextWebSocketFrame(jsonObject.toJSONString()));
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(List<String> groupNames) {
        this.groupNames = groupNames;
    }

    /***
     * 关闭所有分组通道并停止服务。
     */
    public void destroy(){
        System.out.println("开始关闭事件推送通道================================");
        // Closes every channel of each group; a channel in several groups is closed more than
        // once, which Netty tolerates.
        if(connectStatus.groupMap.size() > 0) {
            Iterator<String> keys = connectStatus.groupMap.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                connectStatus.groupMap.get(key).close();
            }
        }
        startService.end();
        System.out.println("开始关闭事件推送通道end================================");
    }

    /***
     * 初始化
     */
    public void init() {
        System.out.println("NotifiService.init====================================");
        startService = new StartService();
        connectStatus = new ConnectStatus();
        startService.connectStatusUpdate = connectStatus;
        // Adds "default" to a copy of the caller's list, so an immutable list can be passed.
        groupNames = groupNames == null ? new ArrayList<String>() : new ArrayList<String>(groupNames);
        groupNames.add("default");
        for (int i=0;i<groupNames.size();i++ ) {
            connectStatus.groupMap.put(groupNames.get(i), new DefaultChannelGroup(GlobalEventExecutor.INSTANCE));
        }
        // The groups exist before the server starts, so the first client can already join them.
        startService.start(port);
    }
}
