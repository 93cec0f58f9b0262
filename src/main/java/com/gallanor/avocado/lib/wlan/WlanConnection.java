/*
 * A single eagerly created object that owns one Netty TCP client to the printer. connect builds a
 * fresh handler and NIO event loop group and a pipeline of idle detection, byte array encoder and
 * decoder, and the handler. It then connects asynchronously and reports the outcome to the
 * callback. sendData and the listener accessors delegate to the current handler. disconnect closes
 * the channel and shuts the group down.
 */
package com.gallanor.avocado.lib.wlan;

import com.gallanor.avocado.lib.ConnectWlanDeviceCallback;
import com.orhanobut.logger.Logger;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;

public class WlanConnection {

    public static WlanConnection instance = new WlanConnection();
    public EventLoopGroup eventLoopGroup;
    /**
     * Set only in the success branch of connect.
     */
    public SocketChannel socketChannel;

    /**
     * Replaced on every connect; sendData and the listener methods always use the newest one.
     */
    public WlanChannelHandler channelHandler;

    public static WlanConnection getInstance() {
        return instance;
    }

    /**
     * shutdownGracefully returns at once and stops the event loop threads in the background.
     */
    public void disconnect() {
        Logger.e("disconnect");
        if (channelHandler != null) {
            channelHandler.closeChannel();
        }
        if (eventLoopGroup != null) {
            eventLoopGroup.shutdownGracefully();
        }
    }

    public void setListener(ResponseListener listener) {
        if (channelHandler != null) {
            channelHandler.setListener(listener);
        }
    }

    /**
     * Each call creates its own handler and event loop group and overwrites the fields, and
     * returns before the connection is made.
     */
    public void connect(String address, final int port, final ConnectWlanDeviceCallback callback) {
        //初始化响应结果监听
        channelHandler = new WlanChannelHandler(callback);
        //设置连接的监听线程
        eventLoopGroup = new NioEventLoopGroup();
        //初始化 Bootstrap
        Bootstrap bootstrap = new Bootstrap()
                .channel(NioSocketChannel.class)
                .group(eventLoopGroup)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel socketChannel) {
                        ChannelPipeline pipeline = socketChannel.pipeline();
                        // Fires WRITER_IDLE after 3 seconds without an outbound write (seconds is
                        // the default unit), which drives the heartbeat; read and all-idle checks
                        // are off.
                        pipeline.addLast(new IdleStateHandler(0, 3, 0));
                        pipeline.addLast(new ByteArrayEncoder());
                        // Each read ByteBuf becomes one byte array with no framing, so a reply
                        // split across reads arrives as several arrays.
                        pipeline.addLast(new ByteArrayDecoder());
                        // The same handler instance is added to the channel's pipeline, and its
                        // stored context is what sendData writes through.
                        pipeline.addLast(channelHandler);
                    }
                });
        ChannelFuture future = bootstrap.connect(new InetSocketAddress(address, port));
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future)  {
                // Runs on the event loop thread once the connect attempt finishes.
                if (future.isSuccess()) {
                    Logger.e("connect success");
                    callback.onConnect(true);
                    socketChannel = (SocketChannel) future.channel();
                    // Called only after a successful connect, for its effect; the returned
                    // instance is not kept.
                    WlanClient.getInstance();
                } else {
                    Logger.e("connect failed future.cause() = " + (future.cause() == null ? "null" : future.cause().getMessage()));
                    callback.onConnect(false);
                    future.channel().close();
                    // On failure the channel is closed and this connect's group is shut down, so
                    // no event loop threads are left running.
                    eventLoopGroup.shutdownGracefully();
                }
            }
        });
    }

    /**
     * connect must have been called first, because channelHandler is null before that.
     */
    public boolean sendData(byte[] data) {
        boolean isSuccess = false;
        try {
            isSuccess = channelHandler.sendData(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag for the caller; the method then returns false.
            Thread.currentThread().interrupt();
        }
        return isSuccess;
    }

    public ResponseListener getListener() {
        ResponseListener listener = null;
        if (channelHandler != null) {
            listener = channelHandler.getListener();
        }
        return listener;
    }
}
