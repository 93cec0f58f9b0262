/*
 * Runnable posted by SendRequestListener that does the upload step of a print. It uses the job id
 * the manager holds when run() executes, not when the task was posted.
 */
package app.wlan.setup;

public class SendFileTask implements Runnable {
    public final SendRequestListener sendRequestListener;

    public SendFileTask(SendRequestListener sendRequestListener) {
        this.sendRequestListener = sendRequestListener;
    }

    @Override
    public void run() {
        DeviceSetupManager manager = sendRequestListener.manager;
        DeviceSetupManager.sendFileFrom(manager,
                sendRequestListener.fileName,
                DeviceSetupManager.getJobId(manager),
                sendRequestListener.listener);
    }
}
