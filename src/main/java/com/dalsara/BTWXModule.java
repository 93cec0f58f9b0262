package com.dalsara;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

/**
 * The listener BTReceiver falls back to when its caller set none: it logs each event with its tag.
 */
public class BTWXModule implements BTListener {

    @Override
    public void receiverListener(JSONObject data, String tag) {
        Log.e(this.getClass().getSimpleName(), tag + ": " + data.toJSONString());
    }
}
