/*
 * Encrypts and frames outgoing requests for the WLAN link and matches incoming replies to waiting
 * requests. A JSON command is RC4-encrypted with WlanClient.encryptKey and sent as one frame, and
 * the sending thread blocks until onReceive stores a reply with the same id or the timeout passes.
 * A file is read in chunks of packageSize bytes, each prefixed with the job id, encrypted and sent
 * as numbered frames with progress reports. waitLocks and responses, keyed by request id, are
 * shared between the blocked sender and the receive callback, and one sequence counter numbers
 * frames from both paths.
 */
package com.gallanor.avocado.lib.wlan;

import android.text.format.DateFormat;

import com.gallanor.avocado.lib.cipher.Rc4Cipher;
import com.gallanor.laser.GallanorError;
import com.gallanor.laser.Request;
import com.gallanor.laser.config.FrameConfig;
import com.gallanor.laser.network.HttpStack;
import com.gallanor.laser.network.NetworkResponse;
import com.gallanor.laser.packet.PackageBuilder;
import com.gallanor.laser.protocol.Frame;
import com.gallanor.laser.protocol.util.ByteUtils;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据包解析器，负责打包请求并且解析数据包
 */
public class WlanPacketHandler implements HttpStack, ResponseListener {
    // 数据包序号
    public static final AtomicInteger packetSeq = new AtomicInteger();
    /**
     * One monitor per waiting request id; onReceive stores only replies whose id has an entry
     * here, so a reply arriving after the waiter gave up is dropped.
     */
    public Map<Integer, Object> waitLocks = new ConcurrentHashMap<>();
    /**
     * Holds the whole received frame, not the decrypted JSON, until the waiter takes and removes
     * it.
     */
    public Map<Integer, byte[]> responses = new ConcurrentHashMap<>();
    /**
     * Static, so it sets the wait limit for every handler and is also the elapsed-time bound
     * checked after waking.
     */
    public static int responseTimeoutMs = 5000;
    public static Object sharedLock = new Object();
    // 打印数据包的长度
    public int packageSize = 892;
    public byte[] pendingBuffer;

    public WlanPacketHandler() {
        // Creating a handler redirects all incoming data from WlanConnection to it.
        WlanConnection.getInstance().setListener(this);
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) {
        if (request instanceof JsonRequest) {
            // json数据请求
            return sendRequestAndWait(request);
        } else if (request instanceof SendFileRequest) {
            // 要发送的数据请求
            return sendPrintJob(request);
        }

        // Requests of any other type get a null response.
        return null;
    }

    @Override
    public void onReceive(byte[] data) {
        try {
            // The payload is decrypted with a fresh cipher keyed by the current encryptKey and
            // parsed as JSON; its "id" selects the waiter.
            Frame frame = new Frame(data, false, false);
            byte[] payload = frame.getPayload();
            Rc4Cipher cipher = new Rc4Cipher();
            cipher.setKey(WlanClient.encryptKey);
            payload = cipher.transformCopy(payload);
            String jsonString = new String(payload);
            JSONObject jsonObject = new JSONObject(jsonString);
            // Only JSONException is caught, so a payload without an integer "id" is logged and
            // ignored, while any other exception from Frame or the cipher propagates to the
            // caller.
            int id = jsonObject.getInt("id");
            Logger.d("收到回复 id = " + id);
            if (waitLocks.containsKey(id)) {
                // The reply is stored before the lock is taken, so a waiter checking responses
                // under the same lock either sees it already or is in wait() when notify arrives.
                responses.put(id, data);
                Object lock = waitLocks.get(id);
                synchronized (lock) {
                    lock.notify();
                }
            }
        } catch (JSONException e) {
            Logger.e("handleJsonRequest() JSON解析错误");
            e.printStackTrace();
        }
    }

    /**
     * 发送请求，并且等待回复
     * @param request
     */
    private NetworkResponse sendRequestAndWait(Request<?> request) {
        pendingBuffer = null;
        PackageBuilder packageBuilder = new PackageBuilder();
        byte[] requestBytes = request.getBody();
        Rc4Cipher cipher = new Rc4Cipher();
        cipher.setKey(WlanClient.encryptKey);
        byte[] encryptBytes = cipher.transform(requestBytes);
        packageBuilder.setBuff(encryptBytes);
        Logger.d("packageBuilder.getBuff().length = " + packageBuilder.getBuff().length);

        Frame.Builder frameBuilder = new Frame.Builder();
        // A JSON command always travels as a single frame: split flag 0, total count 0, index 0,
        // not a file transfer.
        byte[] frame = frameBuilder.setPacketType((byte) packageBuilder.getPacketType())
                .setDataFormat(packageBuilder.getDataFormat())
                .setParseType(packageBuilder.getParseType())
                .setEncryptType(packageBuilder.getEncryptType())
                .setChecksum(packageBuilder.getChecksum())
                .setSplitFlag(0)
                .setSequence(packetSeq.getAndIncrement())
                .setTotalCount(0)
                .setIndex(0)
                .setFileTransfer(false)
                .setDataLength(packageBuilder.getDataLength())
                .setPayload(packageBuilder.getBuff())
                .build();
        int currentRequestId = ((JsonRequest) request).getRequestId();
        Logger.v("设置当前id currentID = " + currentRequestId);
        long start = System.currentTimeMillis();
        Object lock = new Object();
        // 先登记等待者再发送，回复可能在发送返回之前到达
        waitLocks.put(currentRequestId, lock);
        WlanConnection.getInstance().sendData(frame);
        try {
            synchronized (lock) {
                Logger.d("等待回复 currentID = " + currentRequestId + " start = " + DateFormat.format("hh:mm:ss", start));
                // Checking under the lock lets a reply that landed between sendData and here skip
                // the wait; wait() can return on notify, on timeout or spuriously, and all three
                // continue below.
                if (!responses.containsKey(currentRequestId)) {
                    lock.wait(responseTimeoutMs);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw sneakyThrow(new GallanorError(e.toString()));
        }
        Logger.d("收到 currentID = " + currentRequestId + "的回复或时间已超时");
        // Removed before the result is read, so onReceive stores no reply for this id after this
        // point.
        waitLocks.remove(currentRequestId);
        long end = System.currentTimeMillis();
        CharSequence startTimeStr = DateFormat.format("hh:mm:ss", start);
        CharSequence endTimeStr = DateFormat.format("hh:mm:ss", end);
        long timeSoFar = end - start;
        boolean hasResult = responses.containsKey(currentRequestId);
        Logger.d("startTimeStr = " + startTimeStr + " endTimeStr = " + endTimeStr + " timeSoFar = " + timeSoFar + " hasResult = " + hasResult);
        byte[] bytes = responses.get(currentRequestId);
        // Removed whether or not it is used, so the entry does not outlive this request.
        responses.remove(currentRequestId);

        // Success needs both a stored reply and less than responseTimeoutMs elapsed: with the
        // default 5000, a reply after 4900 ms is returned, while a reply noticed at 5000 ms or
        // later, or none at all, raises the timeout error.
        if (timeSoFar >= responseTimeoutMs || !hasResult) {
            throw sneakyThrow(new GallanorError("获取信息超时"));
        }

        // The raw frame bytes are handed on, and decoding them is left to the request.
        return new NetworkResponse(bytes);
    }

    /**
     * 发送打印文档
     * @param request
     */
    private NetworkResponse sendPrintJob(Request<?> request) {
        ProgressListener progressListener;
        Logger.e("handlePrintJobRequest");
        SendFileRequest fileRequest = (SendFileRequest) request;

        progressListener = fileRequest.getProgressListener();
        String path = fileRequest.getPath();
        try {
            // Reported before the file is opened, so a caller sees progress 0 even when opening
            // fails.
            progressListener.onProgressChange(true, 0, null);

            FileInputStream fis = new FileInputStream(path);
            File file = new File(path);
            long totalBytes = file.length();
            // For example, 2000 bytes gives ceil(2000 / 892) = 3 frames carrying 892, 892 and 216
            // bytes; an empty file gives 0, the loop never runs, and success is returned after
            // progress 0 alone.
            int totalCount = (int) Math.ceil(totalBytes * 1.0 / packageSize);
            Logger.e("totalBytes = " + totalBytes + " totalPacageCount = " + totalCount);

            byte[] tmpArray = new byte[packageSize];
            int read = fis.read(tmpArray);
            int currentCount = 1;
            while (read > 0) {
                Logger.d("开始发送第" + currentCount + "包 总包数 = " + totalCount);
                PackageBuilder packageBuilder = new PackageBuilder();
                packageBuilder.setJobId(fileRequest.getJobId());
                packageBuilder.setNeedResponse(true);
                packageBuilder.setDataFormat((byte) 0x02);
                packageBuilder.setEncryptType((byte) FrameConfig.ENCRYPTION_RC4);
                packageBuilder.setParseType((byte) 0x02);

                // A short read is copied into an exact-length array so stale bytes left in
                // tmpArray from the previous chunk are not sent.
                if (read < packageSize) {
                    byte[] lastBuff = new byte[read];
                    System.arraycopy(tmpArray, 0, lastBuff, 0, lastBuff.length);
                    packageBuilder.setBuff(lastBuff);
                } else {
                    // Reusing tmpArray works because its contents are copied into jobIdAndContent
                    // below before the next read overwrites it.
                    packageBuilder.setBuff(tmpArray);
                }

                // Each payload is the job id bytes followed by the chunk, encrypted together with
                // a fresh cipher; the array is sized for a 4-byte id.
                byte[] jobIdAndContent = new byte[4 + packageBuilder.getBuff().length];
                byte[] content = packageBuilder.getBuff();
                byte[] jobIdBytes = ByteUtils.toBytes(packageBuilder.getJobId());
                System.arraycopy(jobIdBytes, 0, jobIdAndContent, 0, jobIdBytes.length);
                System.arraycopy(content, 0, jobIdAndContent, jobIdBytes.length, content.length);

                Rc4Cipher cipher = new Rc4Cipher();
                cipher.setKey(WlanClient.encryptKey);
                byte[] encryptBuff = cipher.transform(jobIdAndContent);

                Logger.d("packageBuilder.getBuff().length = " + packageBuilder.getBuff().length);

                // Index runs from 1 to totalCount, while the sequence number comes from the same
                // counter as command frames.
                Frame.Builder frameBuilder = new Frame.Builder();
                // 设置简单头
                byte[] frame =
                        frameBuilder.setPacketType((byte) packageBuilder.getPacketType())
                                .setDataFormat(packageBuilder.getDataFormat())
                                .setParseType(packageBuilder.getParseType())
                                .setEncryptType(packageBuilder.getEncryptType())
                                .setChecksum(packageBuilder.getChecksum())
                                .setSplitFlag(0)
                                .setSequence(packetSeq.getAndIncrement())
                                .setTotalCount(totalCount) // 总包数
                                .setIndex(currentCount) // 当前包的编号，从1开始
                                .setFileTransfer(true)
                                .setDataLength(packageBuilder.getDataLength())
                                .setPayload(encryptBuff)
                                .build();

                // A failed send stops the transfer at once and returns the one-byte response {2}
                // instead of throwing; a complete transfer ends with {1}.
                if (!WlanConnection.getInstance().sendData(frame)) {
                    fis.close();
                    // 发送失败
                    return new NetworkResponse(new byte[]{2});
                }

                // Progress is the share of frames sent, truncated to int: with 3 frames the
                // reports are 33, 66 and 100.
                progressListener.onProgressChange(true, (int) (currentCount * 100.0f / totalCount), null);
                currentCount++;
                read = fis.read(tmpArray);
            }
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw sneakyThrow(new GallanorError(e));
        }

        // 发送成功
        return new NetworkResponse(new byte[]{1});
    }

    // 不声明异常而直接抛出 GallanorError
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so the throwable is thrown as-is without a throws
        // clause; the RuntimeException return type only lets callers write throw sneakyThrow(...)
        // so the compiler treats that path as ending, and the method never returns.
        throw (T) throwable;
    }
}
