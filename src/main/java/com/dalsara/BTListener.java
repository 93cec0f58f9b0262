package com.dalsara;

import com.alibaba.fastjson.JSONObject;

/**
 * Receives BTReceiver's events; the tag is "listBT" for scan events and null for bond and
 * connection events.
 */
public interface BTListener {
    void receiverListener(JSONObject data, String tag);
}
