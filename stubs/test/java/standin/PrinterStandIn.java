// Stand-in for the printer (a device, not rebuilt): a TCP server on 127.0.0.1 at an ephemeral
// port that speaks the frame protocol as the plug-in writes it, RC4 keyed by its own MAC string.
// It answers each JSON command from the request and what it holds (the jobs it handed out, their
// state, its props), puts each upload together and writes it out, and takes heartbeats. Its NSD
// announcement reaches the plug-in through Robolectric's ShadowNsdManager.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.gallanor.avocado.lib.cipher.Rc4Cipher;
import com.gallanor.laser.packet.PackageBuilder;
import com.gallanor.laser.packet.Packet;
import com.gallanor.laser.protocol.Frame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PrinterStandIn implements Closeable {
    public static final String SERVICE_TYPE = "_hniot._tcp";

    public final String mac;
    public final File outDir;
    public final ServerSocket server;
    public final Map<Integer, Job> jobs = new LinkedHashMap<>();
    public final JSONObject props = new JSONObject();
    public final AtomicInteger heartbeats = new AtomicInteger();
    /** Methods it leaves unanswered, as a busy printer would. */
    public final Set<String> silentMethods = ConcurrentHashMap.newKeySet();
    public int cleanings;

    public static class Job {
        public final int id;
        public final JSONObject params;
        public final ByteArrayOutputStream data = new ByteArrayOutputStream();
        public String state = "created";
        public File file;

        Job(int id, JSONObject params) {
            this.id = id;
            this.params = params;
        }

        JSONObject describe() throws JSONException {
            return new JSONObject().put("job_id", id).put("state", state).put("received", data.size())
                    .put("file_size", params.optInt("file_size")).put("copies", params.optInt("copies"));
        }
    }

    public PrinterStandIn(String mac, File outDir) throws IOException, JSONException {
        this.mac = mac;
        this.outDir = outDir;
        outDir.mkdirs();
        props.put("device_info", new JSONObject().put("model", "B003").put("mac", mac));
        props.put("ap_pwd", "ap-" + mac.replace(":", "").toLowerCase());
        props.put("off_interval", 30);
        props.put("print-function-enable", 1);
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread link = new Thread(() -> serve(socket), "printer-link");
                    link.setDaemon(true);
                    link.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "printer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** The resolved service this printer announces; pid "B003" is the plug-in's printer. */
    public NsdServiceInfo service(String name, String pid) throws IOException {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(SERVICE_TYPE);
        info.setHost(InetAddress.getByName("127.0.0.1"));
        info.setPort(port());
        info.setAttribute("mac", mac);
        info.setAttribute("pid", pid);
        info.setAttribute("friendlyName", name);
        return info;
    }

    /** Answers the plug-in's running discovery: each service is found, then resolved. */
    public static void announce(Context context, NsdServiceInfo... services) {
        NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        if (shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE) == null) {
            return; // no discovery runs
        }
        for (NsdServiceInfo service : services) {
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName(service.getServiceName());
            found.setServiceType(service.getServiceType());
            for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE)) {
                listener.onServiceFound(found);
            }
            for (NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(found)) {
                listener.onServiceResolved(service);
            }
        }
    }

    public synchronized Job job(int id) {
        return jobs.get(id);
    }

    private void serve(Socket socket) {
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[Frame.HEADER_LENGTH];
                in.readFully(header);
                byte[] frame = new byte[Frame.HEADER_LENGTH + Frame.readShort(header, 5)];
                System.arraycopy(header, 0, frame, 0, header.length);
                in.readFully(frame, header.length, frame.length - header.length);
                byte[] reply = handle(new Frame(frame, true, true));
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException | JSONException ended) {
            // the plug-in closed the link
        }
    }

    private Rc4Cipher cipher() {
        Rc4Cipher cipher = new Rc4Cipher();
        cipher.setKey(mac);
        return cipher;
    }

    private synchronized byte[] handle(Frame frame) throws IOException, JSONException {
        switch (frame.getPacketType()) {
            case PackageBuilder.TYPE_HEARTBEAT:
                heartbeats.incrementAndGet();
                return null;
            case PackageBuilder.TYPE_FILE_DATA:
                receivePiece(frame);
                return null;
            default:
                JSONObject request = new JSONObject(new String(cipher().transform(frame.getPayload()), StandardCharsets.UTF_8));
                if (silentMethods.contains(request.getString("method"))) {
                    return null;
                }
                JSONObject reply = answer(request);
                byte[] body = cipher().transform(reply.toString().getBytes(StandardCharsets.UTF_8));
                return new Packet.Builder().messageType((byte) PackageBuilder.TYPE_REPLY).body(body).build();
        }
    }

    private void receivePiece(Frame frame) throws IOException {
        ByteBuffer piece = ByteBuffer.wrap(cipher().transform(frame.getPayload()));
        Job job = jobs.get(piece.getInt());
        if (job == null || "cancelled".equals(job.state)) {
            return;
        }
        job.state = "receiving";
        job.data.write(piece.array(), 4, piece.remaining());
        if (frame.getIndex() == frame.getTotalCount()) {
            job.file = new File(outDir, "job-" + job.id + (job.params.optInt("file_type") == 12 ? ".png" : ".jpeg"));
            try (FileOutputStream out = new FileOutputStream(job.file)) {
                job.data.writeTo(out);
            }
            job.state = job.data.size() == job.params.optInt("file_size") ? "printed" : "broken";
        }
    }

    private JSONObject answer(JSONObject request) throws JSONException {
        JSONObject reply = new JSONObject().put("id", request.getInt("id"));
        Object params = request.opt("params");
        switch (request.getString("method")) {
            case "print_job": {
                int id = jobs.size() + 1;
                jobs.put(id, new Job(id, (JSONObject) params));
                return reply.put("result", new JSONObject().put("job_id", id));
            }
            case "job_info": {
                JSONArray ids = (JSONArray) params;
                JSONArray described = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    Job job = jobs.get(ids.getInt(i));
                    described.put(job == null ? new JSONObject().put("job_id", ids.getInt(i)).put("state", "unknown") : job.describe());
                }
                return reply.put("result", new JSONObject().put("jobs", described));
            }
            case "cancel_job": {
                JSONArray ids = (JSONArray) params;
                JSONArray cancelled = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    Job job = jobs.get(ids.getInt(i));
                    if (job != null && !"printed".equals(job.state)) {
                        job.state = "cancelled";
                        cancelled.put(job.id);
                    }
                }
                return reply.put("result", new JSONObject().put("cancelled", cancelled));
            }
            case "device_status":
            case "mixed_status": {
                int active = 0;
                for (Job job : jobs.values()) {
                    active += "created".equals(job.state) || "receiving".equals(job.state) ? 1 : 0;
                }
                JSONObject status = new JSONObject().put("state", active > 0 ? "busy" : "idle")
                        .put("jobs", jobs.size()).put("print-function-enable", props.getInt("print-function-enable"));
                if (request.getString("method").equals("mixed_status") && !jobs.isEmpty()) {
                    status.put("last_job", ((Job) jobs.values().toArray()[jobs.size() - 1]).describe());
                }
                return reply.put("result", status);
            }
            case "get_prop": {
                String key = ((JSONArray) params).getString(0);
                if (!props.has(key)) {
                    return reply.put("error", new JSONObject().put("code", -2).put("message", "no prop " + key));
                }
                return reply.put("result", new JSONObject().put(key, props.get(key)));
            }
            case "set_prop": {
                JSONObject values = (JSONObject) params;
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    props.put(key, values.get(key));
                }
                return reply.put("result", values);
            }
            case "resume_printer": {
                for (Job job : jobs.values()) {
                    if ("broken".equals(job.state)) {
                        job.state = "created";
                        job.data.reset();
                    }
                }
                return reply.put("result", new JSONObject().put("state", "idle"));
            }
            case "clean_eng":
                return reply.put("result", new JSONObject().put("cleanings", ++cleanings));
            default:
                return reply.put("error", new JSONObject().put("code", -32601).put("message", "method not found"));
        }
    }
}
