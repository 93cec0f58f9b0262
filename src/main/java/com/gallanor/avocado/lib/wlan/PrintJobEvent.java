/*
 * Generic, so one envelope carries any params bean. getId is the only getter, so id is the one
 * field code can read back.
 */
package com.gallanor.avocado.lib.wlan;

/**
 * 发给打印机的一条命令，Gson 序列化为 {"method":…,"id":…,"params":…}
 */
public class PrintJobEvent<T> {
    private String method;
    private int id;
    private T params;

    public void setMethod(String method) {
        this.method = method;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setParams(T params) {
        this.params = params;
    }
}
