/*
 * Builds JSON command events for a device reached over WLAN and hands them to the shared
 * WlanClient. Each command method fills a PrintJobEvent with a method name, a fresh id from
 * IdGenerator and a params value, serialises it with Gson, and sends the bytes together with that
 * id so the reply can be matched to the request. Every reply or failure reaches the caller's
 * RequestListener as (true, reply, null) or (false, null, error). File contents are not part of
 * these commands: uploadFile streams a file's bytes separately, tagged with a job id.
 */
package com.gallanor.avocado.lib.wlan;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.gallanor.avocado.lib.RequestListener;
import com.gallanor.avocado.lib.cipher.FileNameUtils;
import com.gallanor.laser.GallanorError;
import com.gallanor.laser.Response;
import com.gallanor.laser.protocol.util.IdGenerator;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PrinterCommands {
    /**
     * Job type printFileSimple sends when isSpecialJob is false; printJob uses the caller's
     * jobType instead.
     */
    public static int jobTypeNormal = 0;
    /**
     * Replaces any other job type whenever isSpecialJob is true, in both printJob and
     * printFileSimple.
     */
    public static int jobTypeSpecial = 100;

    /**
     * Describes the file at path in a print_job command and reports the device's reply to
     * listener; no file bytes are sent here.
     */
    public static void printJob(String path, int copies, int channel, int jobType, String account, String os, String pluginVer, boolean isSpecialJob, final RequestListener listener) {
        Logger.e("path = " + path);

        PrintJobBean jobBean = new PrintJobBean();
        // file_size is the length of the array FileUtils.readBytes returns for path.
        jobBean.setFile_size(FileUtils.readBytes(path).length);
        jobBean.setCopies(copies);
        jobBean.setChannel(channel);
        jobBean.setAccount(account);
        jobBean.setFile_name(FileNameUtils.getFileName(path));
        // send_time is whole seconds since the Unix epoch, truncated to int; for example
        // 1700000000500 ms becomes 1700000000.
        jobBean.setSend_time((int) (System.currentTimeMillis() / 1000));
        jobBean.setOs(os);
        jobBean.setPlugin_ver(pluginVer);
        // Only a path ending in exactly "png" or "PNG" gets 12: "a.png" gives 12, while "a.jpg",
        // "a.Png" or an empty path give 11.
        if (!TextUtils.isEmpty(path) && (path.endsWith("png") || path.endsWith("PNG"))) {
            jobBean.setFile_type(12);
        } else {
            jobBean.setFile_type(11);
        }

        // A special job always reports jobTypeSpecial (100) and ignores the jobType argument.
        if (isSpecialJob) {
            jobBean.setJob_type(jobTypeSpecial);
        } else {
            jobBean.setJob_type(jobType);
        }

        // Gson serialises the event from its fields, so the method name, id and params set here
        // make up the JSON that is sent.
        PrintJobEvent<PrintJobBean> printJobEvent = new PrintJobEvent<>();
        printJobEvent.setMethod("print_job");
        // The same id goes to sendBytes below; WlanPacketHandler waits for a reply carrying this
        // id, so each request needs its own.
        printJobEvent.setId(IdGenerator.nextId());
        printJobEvent.setParams(jobBean);

        String json = new Gson().toJson(printJobEvent);
        Logger.e(json);

        // getBytes() uses the platform default charset, which is UTF-8 on Android; the outcome
        // arrives through the two callbacks rather than as a return value.
        WlanClient.getInstance().sendBytes(json.getBytes(), printJobEvent.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Success passes the parsed reply with a null error, and the error callback passes
                // a null reply, so listeners can branch on the boolean alone.
                listener.onResponse(true, response, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(GallanorError error) {
                Logger.e("error = " + error.getMessage());
                listener.onResponse(false, null, error);
            }
        });
    }

    /**
     * Streams the file at path to the device tagged with jobId, reporting progress through
     * progressListener and finishing with onFinished(true, null) or onFinished(false, error).
     */
    public static void uploadFile(String path, int jobId, ProgressListener progressListener) {
        WlanClient.getInstance().uploadFile(path, jobId, progressListener, new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                // The Boolean value is not inspected: any delivered response, true or false, is
                // reported as success.
                progressListener.onFinished(true, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(GallanorError error) {
                progressListener.onFinished(false, error);
            }
        });
    }

    /**
     * Reduced form of printJob: channel fixed at 528, job type limited to jobTypeNormal or
     * jobTypeSpecial, and account, file name, send time, OS and plugin version left unset on the
     * bean.
     */
    public static void printFileSimple(String path, int copies, boolean isSpecialJob, final RequestListener listener) {
        Logger.e("path = " + path);

        PrintJobBean jobBean = new PrintJobBean();
        jobBean.setFile_size(FileUtils.readBytes(path).length);
        jobBean.setCopies(copies);
        jobBean.setChannel(528);
        // Same extension rule as printJob: only "png" or "PNG" endings give 12.
        if (!TextUtils.isEmpty(path) && (path.endsWith("png") || path.endsWith("PNG"))) {
            jobBean.setFile_type(12);
        } else {
            jobBean.setFile_type(11);
        }

        if (isSpecialJob) {
            jobBean.setJob_type(jobTypeSpecial);
        } else {
            jobBean.setJob_type(jobTypeNormal);
        }

        PrintJobEvent<PrintJobBean> printJobEvent = new PrintJobEvent<>();
        printJobEvent.setMethod("print_job");
        printJobEvent.setId(IdGenerator.nextId());
        printJobEvent.setParams(jobBean);

        String json = new Gson().toJson(printJobEvent);
        Logger.e(json);

        WlanClient.getInstance().sendBytes(json.getBytes(), printJobEvent.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(true, response, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(GallanorError error) {
                Logger.e("error = " + error.getMessage());
                listener.onResponse(false, null, error);
            }
        });
    }

    /**
     * 获取property信息
     *
     * @param keyname
     */
    public static void getProp(String keyname, final RequestListener listener) {
        // A one-element list, so keyname is serialised as a JSON array such as ["ap_pwd"].
        List<String> params = new ArrayList<>();
        params.add(keyname);

        PrintJobEvent<List> printJobEvent = new PrintJobEvent<>();
        printJobEvent.setMethod("get_prop");
        printJobEvent.setId(IdGenerator.nextId());
        printJobEvent.setParams(params);

        String json = new Gson().toJson(printJobEvent);
        WlanClient.getInstance().sendBytes(json.getBytes(), printJobEvent.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(true, response, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(GallanorError error) {
                Logger.e("error = " + error.getMessage());
                listener.onResponse(false, null, error);
            }
        });
    }

    /**
     * 设置property信息
     *
     * @param keyname
     * @param params
     * @param listener
     */
    public static void setProp(String keyname, Object params, final RequestListener listener) {
        // keyname is only logged; the device receives params as-is, so anything naming the
        // property has to be inside params. A null params throws NullPointerException here before
        // anything is sent.
        Logger.e("setProp keyname = " + keyname + " value = " + params.toString());
        PrintJobEvent<Object> printJobEvent = new PrintJobEvent<>();
        printJobEvent.setMethod("set_prop");
        printJobEvent.setId(IdGenerator.nextId());
        printJobEvent.setParams(params);

        String json = new Gson().toJson(printJobEvent);
        Logger.e(json);
        WlanClient.getInstance().sendBytes(json.getBytes(), printJobEvent.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(true, response, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(GallanorError error) {
                Logger.e("error = " + error.getMessage());
                listener.onResponse(false, null, error);
            }
        });
    }

    public static void getDeviceStatus(final RequestListener listener) {
        // Sent with an empty JSON object as params; see sendNoParamCommand.
        sendNoParamCommand("device_status", listener);
    }

    /**
     * The list goes out unchanged as the params array, for example [3, 7]; getJobInfo is the
     * single-id form of the same job_info request.
     */
    public static void getJobInfos(final ArrayList<Integer> jobIds, final RequestListener listener) {
        Logger.e("getJobInfos() jobs = " + jobIds);
        PrintJobEvent<ArrayList<Integer>> printJobEvent = new PrintJobEvent<>();
        printJobEvent.setMethod("job_info");
        printJobEvent.setId(IdGenerator.nextId());
        printJobEvent.setParams(jobIds);

        String json = new Gson().toJson(printJobEvent);
        Logger.e("jobInfo json = " + json);
        WlanClient.getInstance().sendBytes(json.getBytes(), printJobEvent.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(true, response, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(GallanorError error) {
                Logger.e("error = " + error.getMessage());
                listener.onResponse(false, null, error);
            }
        });
    }

    public static void getJobInfo(final int jobId, final RequestListener listener) {
        Logger.e("getJobInfo() jobId = " + jobId);
        // Wraps the one id in a list so the request has the same array shape as getJobInfos; jobId
        // 5 becomes [5].
        ArrayList<Integer> value = new ArrayList<>();
        value.add(jobId);

        PrintJobEvent<ArrayList<Integer>> printJobEvent = new PrintJobEvent<>();
        printJobEvent.setMethod("job_info");
        printJobEvent.setId(IdGenerator.nextId());
        printJobEvent.setParams(value);

        String json = new Gson().toJson(printJobEvent);
        Logger.e("jobInfo json = " + json);
        WlanClient.getInstance().sendBytes(json.getBytes(), printJobEvent.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(true, response, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(GallanorError error) {
                Logger.e("error = " + error.getMessage());
                listener.onResponse(false, null, error);
            }
        });
    }

    /**
     * 获取当前设备的AP热点密码
     *
     * @param listener
     */
    public static void getApPassword(final RequestListener listener) {
        // Reads the ap_pwd property through get_prop; the reply goes straight to listener.
        getProp("ap_pwd", listener);
    }


    public static void getMixedStatus(final RequestListener listener) {
        sendNoParamCommand("mixed_status", listener);
    }

    public static void resumePrinter(final RequestListener listener) {
        // An empty list serialises to an empty JSON array, so resume_printer carries params []
        // rather than the {} that sendNoParamCommand produces.
        List<String> params = new ArrayList<>();
        PrintJobEvent<List> printJobEvent = new PrintJobEvent<>();
        printJobEvent.setMethod("resume_printer");
        printJobEvent.setId(IdGenerator.nextId());
        printJobEvent.setParams(params);

        String json = new Gson().toJson(printJobEvent);
        WlanClient.getInstance().sendBytes(json.getBytes(), printJobEvent.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(true, response, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(GallanorError error) {
                Logger.e("error = " + error.getMessage());
                listener.onResponse(false, null, error);
            }
        });
    }

    /**
     * 获取打印机锁屏状态
     * @param listener
     */
    public static void getPrintFunctionEnable(final RequestListener listener) {
        getProp("print-function-enable", listener);
    }

    /**
     * 禁用或开启设备的打印功能
     * @param isEnable
     * @param listener
     */
    public static void setPrintFunctionEnable(boolean isEnable, final RequestListener listener) {
        // The flag is sent as 1 or 0, not as a JSON boolean, through set_prop with PrinterLockBean
        // as the whole params object.
        PrinterLockBean value = new PrinterLockBean();
        value.setPrintFunctionEnable(isEnable ? 1 : 0);
        PrintJobEvent<PrinterLockBean> printJobEvent = new PrintJobEvent<>();
        printJobEvent.setMethod("set_prop");
        printJobEvent.setParams(value);
        printJobEvent.setId(IdGenerator.nextId());

        String json = new Gson().toJson(printJobEvent);
        WlanClient.getInstance().sendBytes(json.getBytes(), printJobEvent.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(true, response, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(GallanorError error) {
                Logger.e("error = " + error.getMessage());
                listener.onResponse(false, null, error);
            }
        });
    }

    /**
     * 获取设备信息
     * @param listener
     */
    public static void getDeviceInfo(final RequestListener listener) {
        getProp("device_info", listener);
    }

    public static void getOffInterval(final RequestListener listener) {
        getProp("off_interval", listener);
    }

    public static void cleanEngineering(final RequestListener listener) {
        sendNoParamCommand("clean_eng", listener);
    }

    /**
     * 取消打印任务
     *
     * @param jobId
     * @param listener
     */
    public static void cancelJob(int jobId, final RequestListener listener) {
        // A jobId of zero or less adds nothing, so cancel_job goes out with an empty array; only a
        // positive id yields a one-element array such as [12].
        List<Integer> jobIds = new ArrayList<>();
        if (jobId > 0) {
            jobIds.add(jobId);
        }

        PrintJobEvent<List<Integer>> printJobEvent = new PrintJobEvent<>();
        printJobEvent.setMethod("cancel_job");
        printJobEvent.setParams(jobIds);
        printJobEvent.setId(IdGenerator.nextId());

        String json = new Gson().toJson(printJobEvent);
        WlanClient.getInstance().sendBytes(json.getBytes(), printJobEvent.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(true, response, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(GallanorError error) {
                Logger.e("error = " + error.getMessage());
                listener.onResponse(false, null, error);
            }
        });
    }

    /**
     * Shared path for the argument-free commands device_status, mixed_status and clean_eng, and
     * callable directly with any method name.
     */
    public static void sendNoParamCommand(String method, final RequestListener listener) {
        PrintJobEvent<Object> printJobEvent = new PrintJobEvent<>();
        printJobEvent.setMethod(method);
        printJobEvent.setId(IdGenerator.nextId());
        // 注意，这里不能直接传null，不然Gson转换成的JSON只有一个id，方法名，没有params字段
        printJobEvent.setParams(new Object());

        String json = new Gson().toJson(printJobEvent);
        Logger.d(json);
        WlanClient.getInstance().sendBytes(json.getBytes(), printJobEvent.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(true, response, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(GallanorError error) {
                Logger.e("error = " + error.getMessage());
                listener.onResponse(false, null, error);
            }
        });
    }

    /**
     * params of any type is serialised by Gson as it stands; a null params leaves the params field
     * out of the JSON, since Gson drops null fields by default.
     */
    public static <T> void sendCommand(String method, T params, final RequestListener listener) {
        PrintJobEvent<T> printJobEvent = new PrintJobEvent<>();
        printJobEvent.setMethod(method);
        printJobEvent.setId(IdGenerator.nextId());
        printJobEvent.setParams(params);

        String json = new Gson().toJson(printJobEvent);
        WlanClient.getInstance().sendBytes(json.getBytes(), printJobEvent.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(true, response, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(GallanorError error) {
                Logger.e("error = " + error.getMessage());
                listener.onResponse(false, null, error);
            }
        });
    }
}
