/*
 * Lazily creates one shared client that owns a request queue backed by a WlanPacketHandler, and
 * turns command and file-upload calls into queued requests. getInstance also keeps that handler
 * registered as the WlanConnection listener so replies keep reaching it.
 */
package com.gallanor.avocado.lib.wlan;

import com.gallanor.laser.RequestQueue;
import com.gallanor.laser.Response;
import com.gallanor.laser.network.RequestQueueFactory;

import org.json.JSONObject;

/**
 * 无线网络传输类，处理请求以及回复
 */
public class WlanClient {

    /**
     * Built around packetHandler; every request from sendBytes and uploadFile is added here.
     */
    public static RequestQueue transport;
    /**
     * volatile so the double-checked creation in getInstance cannot expose a half-built instance
     * to another thread.
     */
    public static volatile WlanClient instance;
    public static WlanPacketHandler packetHandler;
    /**
     * RC4 key read by WlanPacketHandler on every send and receive; changing it affects all later
     * frames in both directions.
     */
    public static String encryptKey = "";

    public static WlanClient getInstance() {
        if (instance == null) {
            synchronized (WlanClient.class) {
                if (instance == null) {
                    packetHandler = new WlanPacketHandler();
                    transport = RequestQueueFactory.newRequestQueue(null, packetHandler);
                    instance = new WlanClient();
                }
            }
        }

        // Checked on every call, so if another listener replaced the handler on WlanConnection,
        // the next getInstance restores it before a request is queued.
        if (packetHandler != WlanConnection.getInstance().getListener()) {
            WlanConnection.getInstance().setListener(packetHandler);
        }
        return instance;
    }

    public void uploadFile(String path, int jobId, ProgressListener progressListener, Response.Listener<Boolean> listener,
                          Response.ErrorListener errorListener) {
        SendFileRequest request = new SendFileRequest(path, jobId, progressListener, listener, errorListener);
        transport.add(request);
    }

    /**
     * id must equal the id inside the JSON; the handler uses it to pair the request with its
     * reply.
     */
    public void sendBytes(byte[] jsonBytes, int id, Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
        JsonRequest request = new JsonRequest(id, jsonBytes, listener, errorListener);
        transport.add(request);
    }
}
