// Stand-in for the uni-app host API (io.dcloud.feature.uniapp), which no registry serves: only
// the members this plug-in calls. The host that loads the plug-in is not rebuilt.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * Base of a uni-app module; the host sets mUniSDKInstance before JS calls the module.
 */
public class UniModule {
    public AbsSDKInstance mUniSDKInstance;

    public void onActivityCreate() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
