/*
 * @SerializedName maps the camel-case field to the hyphenated key, which is not a legal Java
 * identifier.
 */
package com.gallanor.avocado.lib.wlan;

import com.google.gson.annotations.SerializedName;

/**
 * 打印功能开关，即打印机的 print-function-enable 属性
 */
public class PrinterLockBean {
    @SerializedName("print-function-enable")
    private int printFunctionEnable;

    public void setPrintFunctionEnable(int printFunctionEnable) {
        this.printFunctionEnable = printFunctionEnable;
    }
}
