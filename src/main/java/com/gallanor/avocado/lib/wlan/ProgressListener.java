/*
 * Progress updates carry an add flag, an int progress and an error; onFinished reports the
 * outcome.
 */
package com.gallanor.avocado.lib.wlan;

import com.gallanor.laser.GallanorError;

/**
 * 文件传输的进度与结果
 */
public interface ProgressListener {
    void onProgressChange(boolean addOp, int progress, GallanorError error);

    void onFinished(boolean success, GallanorError error);
}
