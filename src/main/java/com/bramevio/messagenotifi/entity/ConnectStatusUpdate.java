/*
 * Callback for group membership: TextHandler calls add for messages carrying groupNames, and
 * HttpHandler calls remove when a connection unregisters.
 */
package com.bramevio.messagenotifi.entity;

import com.alibaba.fastjson.JSONArray;

import io.netty.channel.ChannelHandlerContext;

public interface ConnectStatusUpdate {
    /**
     * 加入组
     * @param groupNames 组名
     */
    void add(ChannelHandlerContext ctx, JSONArray groupNames);

    /**
     * 删除连接
     */
    void remove(ChannelHandlerContext ctx);
}
