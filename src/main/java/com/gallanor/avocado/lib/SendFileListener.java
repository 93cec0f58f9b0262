/*
 * Adds the job-creation reply to ProgressListener's progress and finish calls, so a single
 * listener follows a whole print job.
 */
package com.gallanor.avocado.lib;

import com.gallanor.avocado.lib.wlan.ProgressListener;
import com.gallanor.laser.GallanorError;

import org.json.JSONObject;

/**
 * 打印任务：创建任务的回复，然后是文件传输的进度与结果
 */
public interface SendFileListener extends ProgressListener {
    void onCreated(boolean success, JSONObject reply, GallanorError error);
}
