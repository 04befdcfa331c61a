/*
 * Robolectric tests that run StatisticsManager against an in-process HTTP server acting as the log
 * endpoint, then check what reaches it and what the client keeps in shared preferences. The
 * server's handler records each URL-encoded form in a shared list and answers with whatever status
 * and body the test last set through answer. setUp starts the server once, points the statistics
 * URL at it and re-initialises the singleton before each test, so each test starts with no forms
 * and a success reply. send and stored follow the retry queue, where failed uploads leave events
 * under numbered keys until a later upload succeeds.
 */
package com.base.game.loi.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.base.game.loi.Wait;
import com.base.game.loi.utils.EncryptUtil;
import com.base.game.loi.utils.SharedPreferencesUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StatisticsManagerTest {
    private static final String OK = "{\"status\":{\"code\":0}}";
    /**
     * Form field names are the first nine and four characters of encrypted constants; the first
     * constant also follows the client id in the signature.
     */
    private static final String PAYLOAD = EncryptUtil.encrypt("IEHzZUE05wEXwT").substring(0, 9);
    private static final String SIGN = EncryptUtil.encrypt("PZpgNmhlpaOjkgNK").substring(0, 4);
    /**
     * The log server on this machine: keeps each form it gets and answers with reply and status.
     */
    private static HttpServer server;
    /**
     * The handler thread writes and the test thread reads, hence a copy-on-write list; setUp
     * clears it before each test.
     */
    private static final List<Map<String, String>> forms = new CopyOnWriteArrayList<>();
    /**
     * Set by the test thread and read on each request by the handler thread.
     */
    private static volatile String reply;
    private static volatile int status;
    private Context context;

    @Before
    public void setUp() throws IOException {
        // The server is static, so it is created once for the class; port 0 lets the system pick a
        // free port.
        if (server == null) {
            start(0);
            // Read once, when StatisticsManager is first loaded
            System.setProperty("statistics.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/uploadjson.php");
        }
        forms.clear();
        answer(200, OK);
        context = RuntimeEnvironment.getApplication();
        StatisticsManager.getInstance().init(context, "cid-1", "1.0", "com.example.game", "ch", "sub", false);
    }

    @Test
    public void eventGoesOutAsTheEncryptedForm() throws Exception {
        StatisticsManager.getInstance().timelyLogEvent("level", "id", "3");
        // Uploads run off the test thread, so the test polls until the handler has recorded one
        // form.
        Wait.until("the upload", () -> forms.size() == 1);

        Map<String, String> form = forms.get(0);
        assertEquals(2, form.size());
        // The signature is the MD5 of the client id given to init followed by the same constant
        // whose encrypted prefix names the payload field.
        assertEquals(EncryptUtil.MD5Encode("cid-1IEHzZUE05wEXwT"), form.get(SIGN));
        // The payload must look like Base64 of at least 100 characters rather than the plain
        // event.
        assertTrue(form.get(PAYLOAD).matches("[A-Za-z0-9+/]{100,}=*"));
    }

    @Test
    public void failedBatchIsKeptAndSentAheadOfTheNextEvent() throws Exception {
        // A 200 reply with a non-zero status code also counts as a failure, so 'first' is kept;
        // the 500 then leaves both kept.
        answer(200, "{\"status\":{\"code\":1}}");
        send("first", 1, 1);
        answer(500, OK);
        send("second", 2, 2);
        assertEquals("first", stored(0).getString("event_name"));
        assertEquals("second", stored(1).getString("event_name"));

        answer(200, OK);
        send("third", 3, 0);
        send("fourth", 4, 0);
        // Each retry carries the kept events; after the success only the new one goes
        assertTrue(payload(0).length() < payload(1).length() && payload(1).length() < payload(2).length());
        assertTrue(payload(3).length() < payload(1).length());
    }

    @Test
    public void eventsKeptWhileTheServerIsDownAreSentAgainOnInit() throws Exception {
        // The restart reuses this port because the upload URL was fixed when StatisticsManager
        // first loaded.
        int port = server.getAddress().getPort();
        server.stop(0);
        // The stopped server receives nothing, so zero forms and one kept event are awaited.
        send("offline", 0, 1);
        assertEquals("offline", stored(0).getString("event_name"));

        start(port);
        // Only this second init sends the kept event again.
        StatisticsManager.getInstance().init(context, "cid-1", "1.0", "com.example.game", "ch", "sub", false);
        Wait.until("the reissue", () -> forms.size() == 1);
        assertTrue(payload(0).length() > 0);
    }

    private static void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/uploadjson.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            // The body is split on '&' and each field at its first '=', and the value is
            // URL-decoded.
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
            forms.add(form);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The status comes from the last answer call, which lets tests fail an upload at the
            // HTTP level.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static void answer(int status, String reply) {
        StatisticsManagerTest.status = status;
        StatisticsManagerTest.reply = reply;
    }

    /**
     * Sends an event and waits until the server has its upload and the client has kept `kept` events.
     */
    private void send(String event, int uploads, int kept) throws Exception {
        StatisticsManager.getInstance().timelyLogEvent(event, "k", "v");
        // uploads is the running total of forms since setUp, not a count for this event alone.
        Wait.until(event + " uploaded", () -> forms.size() == uploads);
        // The send is over once the kept count stands at `kept` with the newest event among them
        Wait.until(event + " kept: " + kept, () -> SharedPreferencesUtil.getInt(context, "key_event_count", 0) == kept
                && (kept == 0 || SharedPreferencesUtil.getString(context, "key_event_name_" + (kept - 1), "").contains(event)));
    }

    private JSONObject stored(int index) throws Exception {
        // A missing key yields an empty object, so a later getString throws instead of returning
        // null.
        return new JSONObject(SharedPreferencesUtil.getString(context, "key_event_name_" + index, "{}"));
    }

    private static String payload(int upload) {
        // Returns null if that form has no payload field.
        return forms.get(upload).get(PAYLOAD);
    }
}
