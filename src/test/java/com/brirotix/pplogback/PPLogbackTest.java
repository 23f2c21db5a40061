/*
 * Checks that PPLogback gathers the files under the app's logs directory into a zip, posts it as
 * the multipart part named "file" with the account fields in the query string, passes the server's
 * reply to the callback and leaves no debug.zip behind. A local JDK HttpServer, started before
 * each test, records the raw query, cuts the file part out of the body, unzips it into the zipped
 * map and answers with replyCode and the entry count. upload then polls until the callback has set
 * gotStatus.
 */
package com.brirotix.pplogback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PPLogbackTest {
    private HttpServer server;
    /**
     * Used both as the HTTP status and as the "status" field of the JSON reply. A test sets it
     * before calling upload.
     */
    private int replyCode = 200;
    private String query;
    private final Map<String, String> zipped = new TreeMap<>();
    private JSONObject gotJson;
    /**
     * -1 means the callback has not run yet. The polling loop in upload stops as soon as this
     * changes.
     */
    private int gotStatus = -1;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port. upload reads the real port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logger", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            try {
                // The boundary is the text after "boundary=", which is 9 characters long. For
                // example, "multipart/form-data; boundary=xyz" yields "xyz".
                unzip(filePart(body, type.substring(type.indexOf("boundary=") + 9)));
            } catch (Exception e) {
                // HttpHandler.handle may only throw IOException, so the checked Exception from
                // unzip is wrapped.
                throw new RuntimeException(e);
            }
            // "files" is the number of zip entries read from this request, so an empty zip replies
            // with 0.
            byte[] reply = ("{\"status\":" + replyCode + ",\"files\":" + zipped.size() + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(replyCode, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void uploadsZippedLogsWithQueryFieldsAndDeletesZip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File logs = new File(app.getFilesDir(), "logs/old");
        // mkdirs creates both logs and logs/old. The two files then sit at two depths, and the zip
        // entry names are expected relative to logs, such as "old/yesterday.log".
        assertTrue(logs.mkdirs());
        write(new File(logs.getParentFile(), "today.log"), "started");
        write(new File(logs, "yesterday.log"), "stopped");

        upload(app, "slow & odd");

        assertEquals(200, gotStatus);
        assertEquals(2, gotJson.getInt("files"));
        assertEquals("started", zipped.get("today.log"));
        assertEquals("stopped", zipped.get("old/yesterday.log"));
        // The comment "slow & odd" arrives form-encoded: each space becomes "+" and "&" becomes
        // "%26", so it cannot split the query.
        assertEquals("id=parker7&appname=Parking&servermode=Production&comment=slow+%26+odd"
                + "&whitelabeloperatorid=576&versionnumber=1.0.8", query);
        assertFalse(new File(app.getFilesDir(), "debug.zip").exists());
    }

    @Test
    public void failingServerStillReachesCallbackWithEmptyZip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        replyCode = 500;

        upload(app, null);

        assertEquals(500, gotStatus);
        // With a 500 reply the callback is expected to get no JSON, even though the server still
        // sends a JSON body.
        assertNull(gotJson);
        assertTrue(zipped.isEmpty());
        // A null comment must leave the comment field out of the query entirely.
        assertFalse(query.contains("comment="));
        assertFalse(new File(app.getFilesDir(), "debug.zip").exists());
    }

    private void upload(Application app, String comment) throws InterruptedException {
        PPLogback logback = new PPLogback(app, "parker7", "Parking", "576", "1.0.8");
        logback.setCustomUploadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/logger");
        logback.uploadLogs((json, status) -> {
            gotJson = json;
            gotStatus = status;
        }, comment);
        // Polls at most 200 times at 25 ms, about 5 seconds. Idling the main looper on each pass
        // lets a callback posted to the main thread run.
        for (int i = 0; i < 200 && gotStatus == -1; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void write(File file, String text) throws Exception {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] filePart(byte[] body, String boundary) {
        // ISO-8859-1 maps each byte to exactly one char and back, so the binary zip survives the
        // string search unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"file\"");
        // Adding 4 skips the blank line (CRLF CRLF) that ends the part's headers.
        int start = text.indexOf("\r\n\r\n", name) + 4;
        // The part's data ends at the CRLF placed before the next "--boundary" delimiter.
        int end = text.indexOf("\r\n--" + boundary, start);
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private void unzip(byte[] zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                // TreeMap keys each entry name to its text, so tests look files up by path inside
                // the zip.
                zipped.put(entry.getName(), out.toString("UTF-8"));
            }
        }
    }
}
