// Stand-in for the uni-app host API (io.dcloud.feature.uniapp), which no registry serves: only
// the members this plug-in calls. The host that loads the plug-in is not rebuilt.
package io.dcloud.feature.uniapp.bridge;

/**
 * A JS function handed to a module: invoke answers once, invokeAndKeepAlive may answer again.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
