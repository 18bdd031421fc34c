/*
 * Runs a Netty server that upgrades HTTP connections on "/ws" to WebSocket and routes JSON text
 * frames to handler methods registered by reflection. start binds the port with this initializer
 * as the child handler, so initChannel builds a new pipeline for each accepted connection. It then
 * scans the handler package and fills the shared HandlerBeans map that TextHandler dispatches
 * into. connectStatusUpdate is a public callback that the channel handlers call when a client
 * joins groups or disconnects.
 */
package com.bramevio.messagenotifi;

import com.bramevio.messagenotifi.channelhandler.Bean;
import com.bramevio.messagenotifi.channelhandler.HandlerBeans;
import com.bramevio.messagenotifi.channelhandler.HttpHandler;
import com.bramevio.messagenotifi.channelhandler.TextHandler;
import com.bramevio.messagenotifi.entity.ConnectStatusUpdate;
import com.bramevio.messagenotifi.entity.Path;
import com.bramevio.messagenotifi.util.ClassUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

public class StartService extends ChannelInitializer<Channel> {
    public ConnectStatusUpdate connectStatusUpdate;
    private HandlerBeans handlerBeans = new HandlerBeans();

    /**
     * Holds only the pipeline of the most recently initialized connection, because each
     * initChannel call overwrites it.
     */
    ChannelPipeline pipeline;

    @Override
    protected void initChannel(Channel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        this.pipeline = pipeline;
        pipeline.addLast(new HttpServerCodec());// Http消息编码解码
        pipeline.addLast(new ChunkedWriteHandler());//分块向客户端写数据，防止发送大文件时导致内存溢出， channel.write(new ChunkedFile(new File("bigFile.mkv")))
        // Combines the parts of an HTTP message into one FullHttpRequest of at most 65536 bytes,
        // which is the type HttpHandler accepts.
        pipeline.addLast(new HttpObjectAggregator(65536));
        pipeline.addLast(new HttpHandler(this));//自定义的Handler
        // Completes the handshake for "/ws" with no subprotocols, extensions off and frames up to
        // 131072 bytes; it sits after HttpHandler, which forwards the upgrade request here.
        pipeline.addLast(new WebSocketServerProtocolHandler("/ws",null,false,1024*128));
        pipeline.addLast(new TextHandler(this));
    }

    /**
     * This one group both accepts and serves connections, since start passes only this group to
     * the bootstrap.
     */
    private EventLoopGroup workerGroup = new NioEventLoopGroup();

    ServerBootstrap boot;


    public static void main(String[] args) {

        StartService startService = new StartService();
        startService.start("6055");

    }
    public void start(String port){
        boot = new ServerBootstrap();
        boot.group(workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(this);
        // 系统属性messagenotifi.host可指定监听地址，默认监听所有地址
        String host = System.getProperty("messagenotifi.host");
        // Blocks until the bind completes, and a failed bind throws here; handler scanning below
        // runs only once the port is listening.
        boot.bind(host == null ? new InetSocketAddress(getPort(port)) : new InetSocketAddress(host, getPort(port))).syncUninterruptibly();
        loadHander();

    }

    public void end(){
        if (pipeline != null) {
            pipeline.close();
        }
        workerGroup.shutdownGracefully();
    }

    // 扫描handler包，注册带@Path注解的类及其带@Path注解的方法
    private void loadHander(){
        List<Class<?>> allClass = ClassUtil.getClasses("com.bramevio.messagenotifi.handler");
        if(allClass == null || allClass.size() == 0) return;
        Map<String,Bean> map = handlerBeans.getBeans();
        for(int i = 0 ; i <allClass.size();i++){
            Class<?> handlerClass = allClass.get(i);
            Path handler = handlerClass.getAnnotation(Path.class);

            if(handler!=null){
                String key = handler.key();
                Object obj = null;
                try {
                    // Needs a public no-argument constructor; if construction fails, the class is
                    // logged and skipped.
                    obj = handlerClass.newInstance();
                }catch (Exception e){
                    System.out.println("loadHander:初始化bean="+key+"失败！");
                }
                if(obj == null ) continue;

                // getMethods returns only public methods, inherited ones included, so an annotated
                // non-public method is never registered.
                Method[] methods = handlerClass.getMethods();
                if(methods ==null || methods.length == 0) {
                    System.out.println("loadHander:初始化bean="+key+"获得方法列表为空！");
                    continue;
                }
                Bean bean = new Bean();
                bean.setTarget(obj);
                Map<String,Method> beanmethods = bean.getMethods();
                for(int j = 0 ; j < methods.length;j++){

                    Path pathmethod = methods[j].getAnnotation(Path.class);
                    if(pathmethod!=null){
                        String keymethods = pathmethod.key();
                        // A later method with the same key replaces an earlier one in this bean.
                        beanmethods.put(keymethods,methods[j]);
                    }
                }
                if(beanmethods.size() == 0){
                    System.out.println("loadHander:初始化bean="+key+"获得带注解的方法列表为空！");
                }else{
                    // A class with no annotated method is not registered; a second class with the
                    // same key replaces the first.
                    map.put(key,bean);
                }
            }


        }
    }
    private int getPort(String ports){
        // A null or blank argument falls back to 6855, while "6055" gives 6055; non-numeric text
        // throws NumberFormatException.
        int port = 6855;
        if(ports!=null && ports.trim().length()>0){

            port =Integer.valueOf(ports);
        }
        return port;
    }

    public HandlerBeans getHandlerBeans() {
        return handlerBeans;
    }

    public void setHandlerBeans(HandlerBeans handlerBeans) {
        this.handlerBeans = handlerBeans;
    }
}
