/*
 * Tags each connection with a numeric id when its HTTP upgrade request passes through, then
 * forwards the request to the handshake handler later in the pipeline. The id lives in a channel
 * attribute that TextHandler reads with getParam. On unregister, the id is used to report the
 * disconnect, and the connection is removed from connectStatusUpdate.
 */
package com.bramevio.messagenotifi.channelhandler;

import com.bramevio.messagenotifi.StartService;
import com.bramevio.messagenotifi.entity.UserEvent;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.util.concurrent.atomic.AtomicInteger;

public class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {


    // 存放连接id的channel属性
    public static final AttributeKey<Object> channel_parameter =  AttributeKey.valueOf("channel_parameter");
    public StartService startService;
    public HttpHandler(StartService startService){
        this.startService = startService;
    }
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) throws Exception {
        // retain is needed because SimpleChannelInboundHandler releases the request after
        // channelRead0 returns; without it, the handshake handler would receive a released
        // message.
        ctx.fireChannelRead(msg.retain());
        String uuid = getId();
        setParam(ctx,uuid);
        UserEvent.userConnect(uuid);
        System.out.println("WebSocket连接:用户连接成功，id="+uuid);
    }
    /**
     * The counter is shared by all connections, so ids run 1, 2, 3 across the server; a number is
     * drawn for every request, even when the channel already has one.
     */
    static AtomicInteger id = new AtomicInteger(1);
    private String getId(){
        return String.valueOf(id.getAndIncrement());
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);
        // This is null if the channel never carried a request.
        String uuid = getParam(ctx);
        UserEvent.userDisconnect(uuid);
        if(startService!=null && startService.connectStatusUpdate !=null) {
            startService.connectStatusUpdate.remove(ctx);
        }
        System.out.println("WebSocket连接:用户断开连接，id="+uuid);
    }


    public static void setParam(ChannelHandlerContext ctx,String uuid){

        Attribute<Object> parameter = ctx.channel().attr(channel_parameter);
        parameter.setIfAbsent(uuid);//不存在才设置，存在后不再更改

    }


    /**
     * 从channel中获取自定义参数param
     *
     * @return param
     */
    public static String getParam(ChannelHandlerContext ctx){

        Attribute<Object> cid = ctx.channel().attr(channel_parameter);
        return (String) cid.get();
    }

}
