/*
 * A getter/setter bean whose getters fastjson reads, so name, address, status and type become the
 * JSON fields of each listed device.
 */
package com.dalsara;

/**
 * A classic-Bluetooth device as BTReceiver lists it (serialised by fastjson).
 */
public class BlueDevice {
    private String name;
    private String address;
    private String status;
    /**
     * An int, so it is 0 when never set, while the String fields stay null.
     */
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
