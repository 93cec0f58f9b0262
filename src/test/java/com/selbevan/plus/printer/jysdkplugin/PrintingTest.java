package com.selbevan.plus.printer.jysdkplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.nsd.NsdManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.gallanor.avocado.lib.JprtManage;
import com.gallanor.avocado.lib.RequestListener;
import com.gallanor.avocado.lib.wlan.PrinterCommands;
import com.gallanor.avocado.lib.wlan.WlanConnection;
import com.gallanor.avocado.lib.wlan.WlanPacketHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import example.Host;
import standin.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Host host;
    PrinterStandIn printer;

    @Before
    public void start() throws Exception {
        host = Host.start();
        // The printer uses Host.PRINTER_MAC and stores received files under its own temporary
        // folder.
        printer = new PrinterStandIn(Host.PRINTER_MAC, folder.newFolder("printer"));
    }

    @After
    public void stop() throws Exception {
        // Teardown order: drop the link, stop any search, then close the printer.
        host.call("disconnectPrinter", null);
        host.call("stopSearchPrints", null);
        printer.close();
    }

    void discover() throws Exception {
        host.call("searchPrints", null);
        Host.pump();
        // Two services are announced; both count as found, but only the B003 one is resolved and
        // kept.
        PrinterStandIn.announce(host.activity, printer.service("printer", "B003"), printer.service("scanner", "A001"));
    }

    void connect() throws Exception {
        discover();
        host.call("connectPrinter", "{\"addr\":\"127.0.0.1\"}");
        assertNotNull(host.await("CONNECT_PRINTER_ON_CHANNEL_ACTIVE_CONNECTED"));
    }

    long count(String code) {
        return host.events.stream().filter(event -> code.equals(event.getString("code"))).count();
    }

    String photo() throws Exception {
        // A 300 by 200 solid red PNG is the input image for every print test.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    JSONObject print(String path, int finished) throws Exception {
        host.call("print", "{\"path\":\"file://" + path + "\"}");
        // The count of finished events is cumulative, so the n-th print in a test must pass n.
        assertNotNull(host.await(event -> count("PRINT_ON_FINISHED_SUCCESS") == finished));
        return host.events.stream().filter(event -> "PRINT_CREATE_TASK_SUCCESS".equals(event.getString("code")))
                .reduce((first, second) -> second).get();
    }

    @Test
    public void searchPrintsKeepsOnlyB003ServicesAndASecondCallStops() throws Exception {
        discover();
        assertEquals(2, count("SEARCH_PRINTS_ON_SERVICE_FOUND"));
        assertEquals(1, count("SEARCH_PRINTS_ON_SERVICE_RESOLVED"));
        assertEquals(1, host.call("getPrints", null).getIntValue("nsd_service_size"));
        // A second searchPrints while searching stops discovery.
        host.call("searchPrints", null);
        assertEquals(1, count("SEARCH_PRINTS_ON_DISCOVERY_STOPPED"));
        assertEquals("a stop keeps the list", 1, host.call("getPrints", null).getIntValue("nsd_service_size"));
        host.call("stopSearchPrints", null);

        host.call("searchPrints", null);
        NsdManager nsd = (NsdManager) host.activity.getSystemService(NsdManager.class);
        // The listener is taken before the reset so it can still be called afterwards.
        NsdManager.DiscoveryListener listener = shadowOf(nsd).getDiscoveryListeners(PrinterStandIn.SERVICE_TYPE).get(0);
        ShadowNsdManager.reset(); // Android drops the listener before it reports a failed start
        // Calling the failure directly on the saved listener must produce exactly one failure
        // event.
        listener.onStartDiscoveryFailed(PrinterStandIn.SERVICE_TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
        assertEquals(1, count("SEARCH_PRINTS_ON_START_DISCOVERY_FAILED"));
    }

    @Test
    public void connectPrinterLinksTheResolvedPrinterAndKeepsItAlive() throws Exception {
        host.call("connectPrinter", "{\"addr\":\"127.0.0.1\"}");
        // Before discovery the address is unknown, so connecting fails at once.
        assertEquals("not resolved yet", 1, count("CONNECT_PRINTER_FAILED"));
        connect();
        assertEquals(1, count("CONNECT_PRINTER_ON_CONNECT_SUCCESS"));
        // Pumps for up to 10 seconds waiting for the printer to see a heartbeat.
        long late = System.currentTimeMillis() + 10000;
        while (printer.heartbeats.get() == 0 && System.currentTimeMillis() < late) {
            Host.pump();
        }
        assertTrue("a heartbeat after 3 s write-idle", printer.heartbeats.get() > 0);
        host.call("connectPrinter", "{\"addr\":\"192.0.2.1\"}");
        assertEquals("unknown after a link", 2, count("CONNECT_PRINTER_FAILED"));
        host.call("disconnectPrinter", null);
        // Disconnecting begins shutting down the connection's event loop group.
        assertTrue(WlanConnection.getInstance().eventLoopGroup.isShuttingDown());
    }

    @Test
    public void printSendsTheComposedPageAndTheMissingFileNothing() throws Exception {
        connect();
        String photo = photo();
        // Job ids count up from 1 within a connection.
        assertEquals(1, print(photo, 1).getIntValue("job_id"));
        assertEquals(2, print(photo, 2).getIntValue("job_id"));
        assertTrue(count("PRINT_ON_PROGRESS_CHANGE_SUCCESS") > 2);
        File received = printer.job(2).file;
        assertEquals("printed", printer.job(2).state);
        byte[] page = Files.readAllBytes(received.toPath());
        File[] composed = new File(host.activity.getCacheDir(), "editImage").listFiles();
        // The page the printer received is byte for byte the composed file in the cache's
        // editImage folder.
        assertArrayEquals(Files.readAllBytes(composed[0].toPath()), page);
        // Checks five bytes at offsets 13 to 17: 1, then 0x012C (300) twice.
        assertArrayEquals(new byte[]{1, 0x01, 0x2C, 0x01, 0x2C}, Arrays.copyOfRange(page, 13, 18));
        Bitmap printed = BitmapFactory.decodeByteArray(page, 0, page.length);
        // The 300 by 200 photo is placed on a 1200 by 2100 page: red at the centre, white at the
        // corner.
        assertEquals(1200, printed.getWidth());
        assertEquals(2100, printed.getHeight());
        assertTrue(Color.red(printed.getPixel(600, 1050)) > 200 && Color.green(printed.getPixel(600, 1050)) < 50);
        int corner = printed.getPixel(1199, 2099);
        assertTrue("the page is white", Color.red(corner) > 240 && Color.green(corner) > 240 && Color.blue(corner) > 240);

        // A missing file and a non-image file are both refused; the non-image one reports the
        // composition failure message.
        host.call("print", "{\"path\":\"" + folder.getRoot() + "/missing.png\"}");
        File notes = folder.newFile("notes.png");
        Files.writeString(notes.toPath(), "not an image");
        host.call("print", "{\"path\":\"" + notes + "\"}");
        assertEquals("打印页面合成失败", host.await("PRINT_CREATE_TASK_FAILED").getString("error_msg"));
        host.settle();
        // Neither refused file reaches the printer, so it still holds just two jobs.
        assertEquals(2, printer.jobs.size());

        // Events are cleared so the create-task count below sees only this print.
        host.events.clear();
        host.call("print", "{\"path\":\"" + photo + "\"}");
        long late = System.currentTimeMillis() + 20000;
        while (count("PRINT_CREATE_TASK_SUCCESS") == 0 && System.currentTimeMillis() < late) {
            shadowOf(Looper.getMainLooper()).idle(); // the upload starts 50 ms later on the clock
            Thread.sleep(5);
        }
        // Closing the socket during the upload must finish the job as failed.
        WlanConnection.getInstance().socketChannel.close().sync();
        assertEquals("PRINT_ON_FINISHED_FAILED", host.await(event -> event.getString("code").startsWith("PRINT_ON_FINISHED")).getString("code"));
    }

    @Test
    public void cancelPrintCancelsTheLatestJob() throws Exception {
        connect();
        String photo = photo();
        print(photo, 1);
        print(photo, 2);
        // Both jobs are marked receiving, yet the cancel must hit only the latest one, job 2.
        printer.job(1).state = "receiving";
        printer.job(2).state = "receiving";
        host.call("cancelPrint", "{}");
        JSONObject cancelled = host.await("CANCEL_PRINT_ON_RESPONSE_SUCCESS");
        assertEquals("[2]", new org.json.JSONObject(cancelled.getString("json_object")).getJSONObject("result").getJSONArray("cancelled").toString());
        assertEquals("cancelled", printer.job(2).state);
        assertEquals("receiving", printer.job(1).state);
    }

    @Test
    public void getDeviceStatusAnswersAndTimesOut() throws Exception {
        connect();
        host.call("getDeviceStatus", null);
        JSONObject status = host.await("GET_DEVICE_STATUS_ON_RESPONSE");
        assertTrue(status.getBooleanValue("b"));
        assertEquals("idle", new org.json.JSONObject(status.getString("json_object")).getJSONObject("result").getString("state"));
        printer.silentMethods.add("device_status");
        // responseTimeoutMs is static and shared, so it is restored in finally to keep later tests
        // on the 5000 ms value.
        WlanPacketHandler.responseTimeoutMs = 300;
        try {
            host.events.clear();
            host.call("getDeviceStatus", null);
            JSONObject late = host.await("GET_DEVICE_STATUS_ON_RESPONSE");
            assertFalse(late.getBooleanValue("b"));
            assertEquals("获取信息超时", late.getString("error_msg"));
        } finally {
            WlanPacketHandler.responseTimeoutMs = 5000;
        }
    }

    @Test
    public void getJobStatusReportsTheJob() throws Exception {
        connect();
        print(photo(), 1);
        host.call("getJobStatus", "{\"jobId\":1}");
        JSONObject status = host.await("GET_JOB_STATUS_ON_RESPONSE");
        org.json.JSONObject job = new org.json.JSONObject(status.getString("json_object")).getJSONObject("result").getJSONArray("jobs").getJSONObject(0);
        assertEquals("printed", job.getString("state"));
        // The reported file size must equal the bytes the printer received for job 1.
        assertEquals(printer.job(1).data.size(), job.getInt("file_size"));
    }

    @Test
    public void printerCommandsHandTheAnswersToTheirListeners() throws Exception {
        connect();
        List<org.json.JSONObject> answers = new ArrayList<>();
        // A failed reply is stored as an empty object, so each answer keeps its index.
        RequestListener listener = (success, reply, error) -> answers.add(success ? reply : new org.json.JSONObject());
        String photo = photo();
        PrinterCommands.printJob(photo, 2, 528, 0, "me", "android", "1.2.2", true, listener);
        PrinterCommands.setProp("off_interval", Map.of("off_interval", 60), listener);
        PrinterCommands.getOffInterval(listener);
        PrinterCommands.setPrintFunctionEnable(false, listener);
        PrinterCommands.getPrintFunctionEnable(listener);
        PrinterCommands.getApPassword(listener);
        JprtManage.getInstance().getDevInfo(listener);
        PrinterCommands.getJobInfos(new ArrayList<>(List.of(1, 7)), listener);
        PrinterCommands.getMixedStatus(listener);
        PrinterCommands.resumePrinter(listener);
        PrinterCommands.cleanEngineering(listener);
        // The twelve commands each get one answer, in the order they were sent.
        PrinterCommands.sendCommand("self_destruct", List.of(), listener);
        host.await(event -> answers.size() == 12);
        assertEquals(12, answers.size());
        // The first seven results are compared as text; the rest are checked field by field below.
        String[] expected = {"{\"job_id\":1}", "{\"off_interval\":60}", "{\"off_interval\":60}", "{\"print-function-enable\":0}",
                "{\"print-function-enable\":0}", "{\"ap_pwd\":\"ap-a4c1380b227f\"}",
                "{\"device_info\":{\"model\":\"B003\",\"mac\":\"A4:C1:38:0B:22:7F\"}}"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], answers.get(i).get("result").toString());
        }
        assertEquals(100, printer.job(1).params.getInt("job_type"));
        // Job 7 was never created, so its state comes back as "unknown".
        assertEquals("unknown", answers.get(7).getJSONObject("result").getJSONArray("jobs").getJSONObject(1).getString("state"));
        assertEquals(1, answers.get(8).getJSONObject("result").getJSONObject("last_job").getInt("job_id"));
        assertEquals("idle", answers.get(9).getJSONObject("result").getString("state"));
        assertEquals(1, answers.get(10).getJSONObject("result").getInt("cleanings"));
        // The unknown command "self_destruct" comes back as an error object with code -32601 and
        // no result.
        assertEquals(-32601, answers.get(11).getJSONObject("error").getInt("code"));
    }
}
