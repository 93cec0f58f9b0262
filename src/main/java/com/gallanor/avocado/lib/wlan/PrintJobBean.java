/*
 * A setter-only bean with no annotations or getters, so a field-based serializer such as Gson
 * takes the JSON keys from the snake_case field names exactly as written. Renaming a field
 * therefore changes the keys. Int fields that are never set go out as 0, and Gson leaves out
 * String fields that are still null unless it is built with serializeNulls.
 */
package com.gallanor.avocado.lib.wlan;

/**
 * print_job 命令的参数
 */
public class PrintJobBean {
    private int file_size;
    private int copies;
    private int channel;
    private String account;
    private String file_name;
    private int send_time;
    private String os;
    private String plugin_ver;
    private int file_type;
    private int job_type;

    public void setFile_size(int file_size) {
        this.file_size = file_size;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public void setSend_time(int send_time) {
        this.send_time = send_time;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setPlugin_ver(String plugin_ver) {
        this.plugin_ver = plugin_ver;
    }

    public void setFile_type(int file_type) {
        this.file_type = file_type;
    }

    public void setJob_type(int job_type) {
        this.job_type = job_type;
    }
}
