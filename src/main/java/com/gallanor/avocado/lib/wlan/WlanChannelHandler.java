/*
 * A Netty inbound handler at the end of the pipeline, working on byte arrays. It keeps the context
 * of the active channel for writing, passes every received array to the ResponseListener, and
 * reports when the channel goes up or down to the connect callback. When the channel has had no
 * writes for the idle interval, it sends a prebuilt heartbeat frame. sendData writes through the
 * stored context and blocks the caller until the write completes or 20 seconds pass.
 */
package com.gallanor.avocado.lib.wlan;

import com.gallanor.avocado.lib.ConnectWlanDeviceCallback;
import com.gallanor.laser.config.FrameConfig;
import com.gallanor.laser.packet.PackageBuilder;
import com.gallanor.laser.packet.Packet;
import com.gallanor.laser.packet.util.HexUtils;
import com.orhanobut.logger.Logger;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.concurrent.TimeUnit;

public class WlanChannelHandler extends SimpleChannelInboundHandler<byte[]> {
    public ChannelHandlerContext context;
    public String tag = "MyNettyChannelHandle";
    public ResponseListener listener;
    public ConnectWlanDeviceCallback callback;
    public FrameConfig frameConfig;
    /**
     * Built once per handler, so every heartbeat this handler sends reuses the single sequence
     * number taken from the shared packetSeq counter at construction.
     */
    public byte[] heartbeatFrame;

    public WlanChannelHandler(ConnectWlanDeviceCallback connectWlanDeviceCallback) {
        callback = connectWlanDeviceCallback;
        frameConfig = new FrameConfig();
        // Heartbeat type with an empty body and no ACK requested; the other header values come
        // from a fresh FrameConfig.
        heartbeatFrame = new Packet.Builder().protocolVersion((byte) frameConfig.getProtocolVersion()).encryption(frameConfig.getEncryption())
                .productId(frameConfig.getProductId())
                .messageType((byte) PackageBuilder.TYPE_HEARTBEAT).vendorId(frameConfig.getVendorId()).status(0).sequence(WlanPacketHandler.packetSeq.getAndIncrement())
                .packetIndex(0).packetCount(0)
                .needAck(false)
                .sessionId(frameConfig.getSessionId())
                .body(new byte[]{}).build();
    }

    /**
     * Closes and clears the context only when its channel is still active; an inactive context
     * stays referenced.
     */
    public void closeChannel() {
        if (context != null && context.channel().isActive()) {
            context.channel().close();
            context = null;
        }
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, byte[] msg) {
        Logger.d("channelRead0 msg = " + HexUtils.toHexString(msg));
        if (listener != null) {
            listener.onReceive(msg);
        }
    }

    /**
     * Returns false when no channel is active, when the write fails, or when it does not finish
     * within 20 s. Await may not be called from the event loop thread, so this must be called from
     * another thread.
     */
    public boolean sendData(byte[] data) throws InterruptedException {
        Logger.d("data.length = " + data.length + " data = " + HexUtils.toHexString(data));
        boolean isSuccess = false;
        if (context != null) {
            final ChannelFuture future = context.writeAndFlush(data);
            // A timeout does not throw; the future is simply not successful yet, so isSuccess
            // returns false.
            future.await(20000, TimeUnit.MILLISECONDS);
            Logger.v("future.isSuccess() = " + future.isSuccess() + "  future.isDone() = " + future.isDone() +
                    " future.isCancelled() = " + future.isCancelled());
            isSuccess = future.isSuccess();
        } else {
            Logger.e("ctx == null is " + (context == null));
            isSuccess = false;
        }
        return isSuccess;
    }

    public ResponseListener getListener() {
        return listener;
    }


    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // Any previously stored context is closed before the new one replaces it, so writes go
        // only to the latest channel.
        closeChannel();
        this.context = ctx;
        Logger.e("channelActive");
        callback.onChannelActive(true);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        Logger.e("channelInactive");
        callback.onChannelActive(false);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // The super call passes the event on down the pipeline before the heartbeat check.
        super.userEventTriggered(ctx, evt);
        Logger.v("userEventTriggered0");
        if (evt instanceof IdleStateEvent) {
            Logger.v("userEventTriggered1");
            IdleStateEvent event = (IdleStateEvent) evt;
            IdleState state = event.state();
            // Only writer idle triggers a heartbeat; with the IdleStateHandler set in
            // WlanConnection, that is 3 seconds without a write.
            if (state == IdleState.WRITER_IDLE) {
                Logger.i("userEventTriggered2  buff = " + HexUtils.toHexString(heartbeatFrame));
                // Written asynchronously and not awaited, since this runs on the event loop
                // thread.
                ctx.writeAndFlush(heartbeatFrame);
            }
        }
    }
}
