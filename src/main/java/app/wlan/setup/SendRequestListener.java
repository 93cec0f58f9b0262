/*
 * Handles the reply to a print-job creation request. The caller's listener always hears the result
 * first. On success the job id is stored on the manager and the upload is scheduled on the main
 * thread 50 ms later through SendFileTask.
 */
package app.wlan.setup;

import com.gallanor.avocado.lib.RequestListener;
import com.gallanor.avocado.lib.SendFileListener;
import com.gallanor.laser.GallanorError;

import org.json.JSONException;
import org.json.JSONObject;

public class SendRequestListener implements RequestListener {

    public final DeviceSetupManager manager;
    public final SendFileListener listener;
    public final String fileName;

    public SendRequestListener(DeviceSetupManager manager, SendFileListener listener, String fileName) {
        this.manager = manager;
        this.listener = listener;
        this.fileName = fileName;
    }

    @Override
    public void onResponse(boolean success, JSONObject reply, GallanorError error) {
        listener.onCreated(success, reply, error);
        if (success) {
            try {
                // Expects a reply shaped like {"result":{"job_id":N}}; if a key is missing, the
                // JSONException is printed, no upload is scheduled and no further callback
                // follows.
                int jobId = reply.getJSONObject("result").getInt("job_id");
                DeviceSetupManager.setJobId(manager, jobId);
                DeviceSetupManager.getHandler(manager)
                        .postDelayed(new SendFileTask(this), 50);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
