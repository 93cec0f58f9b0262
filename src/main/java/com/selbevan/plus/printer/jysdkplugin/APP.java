/*
 * onCreate logs and initialises the JprtManage SDK with the Application, while onSubProcessCreate
 * only logs, so the SDK is not set up there.
 */
package com.selbevan.plus.printer.jysdkplugin;

import android.app.Application;
import android.util.Log;

import com.gallanor.avocado.lib.JprtManage;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class APP implements UniAppHookProxy {

    @Override
    public void onSubProcessCreate(Application application) {

        Log.e("JPrintSDKModule", "--onSubProcessCreate--");
    }

    @Override
    public void onCreate(Application application) {
        Log.e("JPrintSDKModule", "--onCreate--");

        //sdk初始化
        JprtManage.getInstance().init(application);
    }

}
