// Stand-in for the uni-app host API (io.dcloud.feature.uniapp), which no registry serves: only
// the members this plug-in calls. The host that loads the plug-in is not rebuilt.
package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * The page instance a module belongs to; its context is the page's Activity.
 */
public class AbsSDKInstance {
    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
