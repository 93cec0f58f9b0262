/*
 * A request for sending a file for one print job. It carries the path, job id and progress
 * listener for the sending code to read, and it decodes the device's reply from a single status
 * byte.
 */
package com.gallanor.avocado.lib.wlan;

import com.gallanor.laser.GallanorError;
import com.gallanor.laser.ParseError;
import com.gallanor.laser.NetworkResult;
import com.gallanor.laser.Request;
import com.gallanor.laser.Response;

public class SendFileRequest extends Request<Boolean> {

    public Response.Listener<Boolean> callback;
    public ProgressListener progressListener;

    public final Object lock = new Object();
    public String path;
    public int jobId;

    public SendFileRequest(String path, int jobId, ProgressListener progressListener, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(errorListener);
        this.callback = listener;
        this.progressListener = progressListener;
        this.path = path;
        this.jobId = jobId;
    }

    @Override
    public Response parseResponse(NetworkResult response) {
        try {
            // Exactly one byte with value 1 succeeds, and one byte with value 2 maps to
            // "overtime". Anything else, such as null data or {1, 0}, becomes "send file data
            // error".
            if (response.data != null && response.data.length == 1 && response.data[0] == 1) {
                return Response.success(true);
            } else if (response.data != null && response.data.length == 1 && response.data[0] == 2) {
                //设备请求超时
                return Response.error(new GallanorError("overtime"));
            } else {
                return Response.error(new GallanorError("send file data error"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public void deliverResponse(Boolean s) {
        Response.Listener<Boolean> listener;
        // The callback is read under the lock and invoked outside it; a null callback simply drops
        // the result.
        synchronized (lock) {
            listener = this.callback;
        }
        if (listener != null) {
            listener.onResponse(s);
        }
    }

    public String getPath() {
        return path;
    }

    public int getJobId() {
        return jobId;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

}
