/*
 * Treats each text frame as a JSON object: a groupNames array goes to connectStatusUpdate.add, and
 * a "c" field makes HandlerBeans.run dispatch the message with the connection's id. A non-null
 * result goes back to the same client as a text frame.
 */
package com.bramevio.messagenotifi.channelhandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bramevio.messagenotifi.StartService;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

public class TextHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
    public StartService startService;

    public TextHandler(StartService startService){
        this.startService = startService;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame msg) throws Exception {
        String msgText = msg.text();
        String uuid = HttpHandler.getParam(ctx);
        try {
            JSONObject object =JSON.parseObject(msgText);
            JSONArray groupNames = object.getJSONArray("groupNames");
            if(groupNames !=null){
                startService.connectStatusUpdate.add(ctx,groupNames);
            }
            // A message without "c" only updates groups and gets no reply.
            if(object.getString("c") != null){
                String result = startService.getHandlerBeans().run(msgText, uuid);
                if(result != null){
                    ctx.writeAndFlush(new TextWebSocketFrame(result));
                }
            }
        }catch (Exception e){
            // Any exception, from parsing through dispatch, is printed and swallowed, so the
            // connection stays open and no reply is sent.
            e.printStackTrace();
        }

    }

}
