/*
 * One call per command: a success flag with either an org.json reply or an error.
 */
package com.gallanor.avocado.lib;

import com.gallanor.laser.GallanorError;

import org.json.JSONObject;

/**
 * 打印机对一条命令的回复
 */
public interface RequestListener {
    void onResponse(boolean success, JSONObject reply, GallanorError error);
}
