/*
 * A request whose reply packet body is decrypted with a cipher keyed from WlanClient.encryptKey
 * and parsed as a JSON object. The object is delivered to the listener, read under a lock.
 */
package com.gallanor.avocado.lib.wlan;

import com.gallanor.avocado.lib.cipher.Rc4Cipher;
import com.gallanor.laser.ParseError;
import com.gallanor.laser.NetworkResult;
import com.gallanor.laser.Request;
import com.gallanor.laser.Response;
import com.gallanor.laser.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest extends Request<JSONObject> {

    public Response.Listener<JSONObject> listener;

    public final Object lock = new Object();
    public int requestId;

    public JsonRequest(int id, byte[] bytes, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(id, bytes, errorListener);
        this.requestId = id;
        this.listener = listener;
    }

    @Override
    public Response parseResponse(NetworkResult response) {
        try {
            // Only the body of the parsed packet is decrypted; the header is not used here.
            byte[] body = new Packet(response.data, false, false).getBody();
            // A new cipher per reply starts the keystream at position zero, which the device's
            // encrypted body must match.
            Rc4Cipher cipher = new Rc4Cipher();
            cipher.setKey(WlanClient.encryptKey);
            // Decoded with the platform default charset.
            String json = new String(cipher.transform(body));
            return Response.success(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            // Only JSONException is turned into a ParseError; other exceptions propagate out of
            // parseResponse.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public void deliverResponse(JSONObject s) {
        Response.Listener<JSONObject> listener;
        // Reads the listener under the lock and calls it outside the lock, so the callback does
        // not hold the lock.
        synchronized (lock) {
            listener = this.listener;
        }
        if (listener != null) {
            listener.onResponse(s);
        }
    }

    public int getRequestId() {
        return requestId;
    }
}
