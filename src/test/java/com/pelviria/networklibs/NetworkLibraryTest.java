/*
 * Exercises the network library against a local JDK HttpServer on a random loopback port. Each
 * server context covers one scenario: echoing requests, reporting the content type, fixed status
 * codes, an IP-restriction JSON error, a slow reply, an image, or a binary file. Test services
 * subclass BaseWWWService and collect either the body or the WebError in a synchronized list,
 * because callbacks may arrive on other threads. Async tests poll with waitFor, which idles the
 * main looper between checks so that callbacks posted there can run. The remaining tests cover
 * sync calls, Volley, cancelling by tag, the download task center with its status listener,
 * network availability and cookie parsing.
 */
package com.pelviria.networklibs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.pelviria.networklibs.download.DownloadListener;
import com.pelviria.networklibs.download.TaskCenter;
import com.pelviria.networklibs.download.TransferInfo;
import com.pelviria.networklibs.download.TransferStatus;
import com.pelviria.networklibs.util.InternetUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class NetworkLibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body, so
        // an empty body must map to -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back below to build base; backlog 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            // Replies with method|query|body, so a test can see whether params went into the URL
            // or into the body.
            reply(exchange, 200, (exchange.getRequestMethod() + "|" + exchange.getRequestURI().getQuery() + "|" + body).getBytes());
        });
        server.createContext("/type", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            // Replies with URI|Content-Type|body to show how a raw body was sent.
            reply(exchange, 200, (exchange.getRequestURI() + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body).getBytes());
        });
        server.createContext("/created", exchange -> reply(exchange, 201, "made".getBytes()));
        server.createContext("/broken", exchange -> reply(exchange, 500, "oops".getBytes()));
        // HTTP 200 with an error JSON, which the library still has to report as an IP restriction.
        server.createContext("/blocked", exchange -> reply(exchange, 200, "{\"error\":\"IpRestrictions\"}".getBytes()));
        server.createContext("/slow", exchange -> {
            try {
                // The 600 ms delay leaves time for cancelByTag to cancel before any reply exists.
                Thread.sleep(600);
            } catch (InterruptedException ignored) {
            }
            reply(exchange, 200, "late".getBytes());
        });
        // Serves the app's launcher icon read from the source tree, so the path resolves from the
        // module directory.
        server.createContext("/icon.png", exchange -> reply(exchange, 200, Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"))));
        server.createContext("/file.bin", exchange -> reply(exchange, 200, payload()));
        // A thread pool lets the slow handler run alongside other requests instead of serialising
        // them.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // Initialises the engine singleton with the application before each test.
        WebEngine.getInstance().init(app);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] payload() {
        // Byte i holds i mod 256 after the cast, for example index 300 holds 44; the same 20000
        // bytes are rebuilt later to compare with the downloaded file.
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of idle plus a 20 ms sleep, about ten seconds, before the final assert
        // reports a timeout.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** A caller's service: the body on success, the error on failure. */
    static class TextService extends BaseWWWService<String> {
        /**
         * Synchronized because results are added from callback threads while the test thread reads
         * them.
         */
        final List<Object> results = Collections.synchronizedList(new ArrayList<>());
        private final String url;
        private final int method;
        private final Map<String, String> params = new HashMap<>();

        TextService(String url, int method) {
            super(null);
            this.url = url;
            this.method = method;
            // The space shows the encoding: the GET echo shows it decoded by getQuery, while the
            // POST body keeps it as %20.
            params.put("q", "1 2");
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public int getMethod() {
            return method;
        }

        @Override
        public Map<String, String> getHeaders() {
            return new HashMap<>();
        }

        @Override
        public Map<String, String> getParams() {
            return params;
        }

        @Override
        public void onResponse(WebService.Response result) {
            results.add(result.body);
        }

        @Override
        public void onError(WebError error) {
            results.add(error);
        }
    }

    /** A service that posts a raw JSON body. */
    static class JsonService extends TextService {
        JsonService(String url) {
            super(url, WebService.METHOD_POST);
        }

        @Override
        public String getContentType() {
            return "application/json";
        }

        @Override
        public String getBody() {
            return "{\"a\":1}";
        }
    }

    static class IconService extends TextService implements ImageWebService {
        IconService(String url) {
            super(url, WebService.METHOD_GET);
        }

        @Override
        public Map<String, String> getParams() {
            // No params, so the image URL is requested as it stands.
            return null;
        }

        /**
         * Image services get the decoded bitmap here instead of a body string.
         */
        @Override
        public void onResponse(Bitmap bitmap) {
            results.add(bitmap);
        }
    }

    @Test
    public void asyncRequestsAndErrors() throws Exception {
        final List<String> logs = Collections.synchronizedList(new ArrayList<>());
        // Captures the engine's info and error logs so that the test can check what was reported
        // for each failure.
        WebEngine.getInstance().setLoggerListener(new LoggerListener() {
            @Override
            public void i(String s) {
                logs.add("i " + s);
            }

            @Override
            public void e(String s) {
                logs.add("e " + s);
            }

            @Override
            public boolean hasLogServer() {
                return false;
            }
        });
        TextService get = new TextService(base + "/echo", WebService.METHOD_GET);
        TextService post = new TextService(base + "/echo", WebService.METHOD_POST);
        TextService broken = new TextService(base + "/broken", WebService.METHOD_GET);
        TextService blocked = new TextService(base + "/blocked", WebService.METHOD_GET);
        for (TextService service : Arrays.asList(get, post, broken, blocked)) {
            WebEngine.getInstance().request(service);
        }
        // Each service records exactly one outcome, so four entries in total means every request
        // has finished.
        waitFor(() -> get.results.size() + post.results.size() + broken.results.size() + blocked.results.size() == 4);

        // GET puts params in the query and sends no body; POST sends them form-encoded in the body
        // and has no query.
        assertEquals("GET|q=1 2|", get.results.get(0));
        assertEquals("POST|null|q=1%202", post.results.get(0));
        // A 500 reply becomes a WebError carrying that status.
        assertEquals(500, ((WebError) broken.results.get(0)).statusCode);
        // The IpRestrictions body yields the dedicated subclass and status code, even though HTTP
        // said 200.
        assertTrue(blocked.results.get(0) instanceof WebError.IpRestrictionWebError);
        assertEquals(WebError.STATUS_CODE_IP_RESTRICTION, ((WebError) blocked.results.get(0)).statusCode);
        assertTrue(logs.toString(), logs.contains("i Connect error, status code = 500"));
        assertTrue(logs.contains("e IpRestrictions"));
    }

    @Test
    public void syncRequests() throws Exception {
        TextService get = new TextService(base + "/echo", WebService.METHOD_GET);
        // The callback has already run when requestSync returns, so results are read without
        // waiting.
        WebEngine.getInstance().requestSync(get);
        assertEquals("GET|q=1 2|", get.results.get(0));

        TextService broken = new TextService(base + "/broken", WebService.METHOD_GET);
        WebEngine.getInstance().requestFromHttpSync(broken);
        assertEquals(500, ((WebError) broken.results.get(0)).statusCode);

        TextService created = new TextService(base + "/created", WebService.METHOD_GET);
        WebEngine.getInstance().requestSync(created);
        // 201 counts as success and passes the body through.
        assertEquals("made", created.results.get(0));

        // A raw body goes as the body alone, under its own type; through Volley too, where an error ends the wait.
        TextService json = new JsonService(base + "/type");
        WebEngine.getInstance().requestSync(json);
        // The JSON body is sent alone under its own content type; no form params are appended.
        assertEquals("/type|application/json|{\"a\":1}", json.results.get(0));

        VolleyConnection volley = new VolleyConnection(app);
        TextService volleyJson = new JsonService(base + "/type");
        TextService volleyBroken = new TextService(base + "/broken", WebService.METHOD_GET);
        // Both Volley sync calls run on their own thread, while waitFor keeps idling the main
        // looper on this one.
        FutureTask<String> sync = new FutureTask<>(() -> volley.requestSync(volleyJson) + volley.requestSync(volleyBroken));
        new Thread(sync).start();
        waitFor(sync::isDone);
        assertEquals("/type|application/json|{\"a\":1}", volleyJson.results.get(0));
        // The broken call reports its error once and its sync call still returns, so the thread
        // ends.
        assertEquals(1, volleyBroken.results.size());
        assertEquals(500, ((WebError) volleyBroken.results.get(0)).statusCode);
    }

    @Test
    public void imageRequest() throws Exception {
        IconService icon = new IconService(base + "/icon.png");
        IconService missing = new IconService(base + "/none.png");
        WebEngine.getInstance().requestImage(icon);
        WebEngine.getInstance().requestImage(missing);
        waitFor(() -> icon.results.size() + missing.results.size() == 2);
        assertTrue(icon.results.get(0) instanceof Bitmap);
        // The unknown path gets the server's default 404, reported as a WebError.
        assertEquals(404, ((WebError) missing.results.get(0)).statusCode);
    }

    @Test
    public void cancelByTag() throws Exception {
        TextService cancelled = new TextService(base + "/slow", WebService.METHOD_GET);
        TextService other = new TextService(base + "/slow", WebService.METHOD_GET);
        WebEngine.getInstance().request(cancelled, "screen-a");
        WebEngine.getInstance().request(other, "screen-b");
        // Cancels only the request tagged screen-a; screen-b keeps running.
        WebEngine.getInstance().cancelRequest("screen-a");
        waitFor(() -> other.results.size() == 1);
        // Extra time past the 600 ms reply, plus a final idle, gives any late callback for the
        // cancelled request a chance to appear before asserting that it never did.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("late", other.results.get(0));
        assertTrue(cancelled.results.isEmpty());
    }

    @Test
    public void downloads() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final Map<String, TransferInfo> last = Collections.synchronizedMap(new HashMap<>());
        // Each status change of each task is reported here; last keeps the newest info per file
        // name.
        TaskCenter.getInstance().setNotificationMediator(new DownloadListener() {
            @Override
            public void sendMessage(TransferInfo info) {
                events.add(info.getFileName() + " " + info.getStatus());
                last.put(info.getFileName(), info);
            }
        });
        File folder = app.getFilesDir();

        TaskCenter.getInstance().addDownloadTask(new TransferInfo(base + "/file.bin", folder.getPath(), "file.bin"));
        TaskCenter.getInstance().addDownloadTask(new TransferInfo(base + "/none.bin", folder.getPath(), "none.bin"));
        waitFor(() -> events.contains("file.bin Success") && events.contains("none.bin Failed"));
        // file.bin's Pending event comes before any other event.
        assertEquals("file.bin Pending", events.get(0));
        assertTrue(events.contains("file.bin Running"));
        assertArrayEquals(payload(), Files.readAllBytes(new File(folder, "file.bin").toPath()));
        // Progress is a fraction, which reaches 1 once all 20000 bytes have arrived.
        assertEquals(1f, last.get("file.bin").getProgressPercent(), 0f);
        assertEquals(20000, last.get("file.bin").getTotalSize());
        // The missing file fails with a message that carries the HTTP code.
        assertEquals("Connected Code:404", last.get("none.bin").getError().getMessage());

        String content = Base64.encodeToString("hello file".getBytes(), Base64.DEFAULT);
        // Here the URL slot holds Base64 content; the task writes the decoded text and reaches
        // Success before addDownloadTask returns, so no waitFor is needed.
        TaskCenter.getInstance().addDownloadTask(new TransferInfo(content, folder.getPath(), "b64.txt"));
        assertEquals(TransferStatus.Success, last.get("b64.txt").getStatus());
        assertEquals("hello file", new String(Files.readAllBytes(new File(folder, "b64.txt").toPath())));

        // The same content aimed at a folder that does not exist ends Failed, also before the call
        // returns.
        TaskCenter.getInstance().addDownloadTask(new TransferInfo(content, folder.getPath() + "/no/such/folder", "b64.txt"));
        assertEquals(TransferStatus.Failed, last.get("b64.txt").getStatus());
    }

    @Test
    public void internetAndCookies() {
        assertTrue(InternetUtil.isNetworkAvailable(app));
        // Clearing the active network info makes the check report no network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(InternetUtil.isNetworkAvailable(app));

        // Each pair splits at its first '=', so sid keeps abc=1, and an entry without '=' is not
        // stored.
        CookieManager.getInstance().parseFromHeader("sid=abc=1;theme=dark;secure");
        assertEquals("abc=1", CookieManager.getInstance().get("sid"));
        assertEquals("dark", CookieManager.getInstance().get("theme"));
        assertNull(CookieManager.getInstance().get("secure"));
        // A null header is ignored, and the cookies parsed earlier stay.
        CookieManager.getInstance().parseFromHeader(null);
        assertEquals("dark", CookieManager.getInstance().get("theme"));
    }
}
