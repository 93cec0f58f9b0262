// Stand-in for the uni-app host API (io.dcloud.feature.uniapp), which no registry serves: only
// the members this plug-in calls. The host that loads the plug-in is not rebuilt.
package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * The host calls onCreate once for the app's main process, onSubProcessCreate for the others.
 */
public interface UniAppHookProxy {
    void onSubProcessCreate(Application application);

    void onCreate(Application application);
}
