/*
 * Gives each test a fresh DeviceStandIn on the Robolectric application and a base URL for the one
 * Jetty server kept for the whole run. Tests build DALP zips with dalp and zip, then call post,
 * upload or send. Each request runs inside IJettyHost.serve, and its status, WWW-Authenticate
 * challenge and body are gathered into a Response. after() calls IJettyHost.idle twenty times once
 * the test ends.
 */
package jp.co.velralio.advop.riservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceStandIn;
import standin.IJettyHost;

/** Sends HTTP requests to the webapp that the host stand-in serves, from another thread. */
public class Web extends ExternalResource {
    /**
     * This is the Basic Authorization value for user admin with password admin, the credentials
     * DeviceStandIn accepts when device.user and device.password are unset.
     */
    public static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());
    /**
     * The placeholders, in order, are product-id, title, resources and need_reboot. Spec 2.6 is
     * the version for which DALPParser reads apk resources.
     */
    private static final String DALP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dalp spec=\"2.6\" version=\"1.0\">"
            + "<information><product-id>%s</product-id><title>%s</title><vendor>Vendor</vendor></information>\n"
            + "<resources>%s</resources><apk_app_info><need_reboot>%s</need_reboot></apk_app_info></dalp>";

    /**
     * body starts as "" so it is never null, even when the connection gives no stream; challenge
     * stays null when the reply has no WWW-Authenticate header.
     */
    public static class Response {
        public int code;
        public String body = "";
        public String challenge;
    }

    /** One webapp for the whole run, as on the device; each test gets a new device stand-in. */
    private static Server server;
    /**
     * Rebuilt in before() from the port the shared server reports; every request path is appended
     * to it.
     */
    private String base;
    public DeviceStandIn device;

    @Override
    protected void before() throws Exception {
        // A new DeviceStandIn for every test, so its set of installed products starts empty each
        // time.
        device = DeviceStandIn.register(RuntimeEnvironment.getApplication());
        // Only the first test starts the server; later tests reuse it through the static field.
        if (server == null) {
            server = IJettyHost.start(0);
        }
        base = "http://localhost:" + IJettyHost.port(server);
    }

    /** Delivers what a servlet sent after its last response, such as a lock release. */
    @Override
    protected void after() {
        try {
            for (int i = 0; i < 20; i++) {
                IJettyHost.idle();
            }
        } catch (InterruptedException e) {
            // ExternalResource.after() cannot throw checked exceptions, so an interrupt is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public static String dalp(String productId, String resources, boolean needReboot) {
        // The title is always "App " plus the product id, and the boolean prints as true or false.
        // For example, dalp("12345678", "", false) gives product-id 12345678, title App 12345678
        // and need_reboot false.
        return String.format(DALP, productId, "App " + productId, resources, needReboot);
    }

    /** A zip holding each DALP as app&lt;n&gt;.dalp beside an app&lt;n&gt;.apk. */
    public static byte[] zip(String... dalps) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Entries alternate per DALP: app0.dalp, app0.apk, app1.dalp, app1.apk and so on. Each apk
        // entry holds only the same four fixed bytes.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < dalps.length; i++) {
                zip.putNextEntry(new ZipEntry("app" + i + ".dalp"));
                zip.write(dalps[i].getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("app" + i + ".apk"));
                zip.write(new byte[] {'P', 'K', 3, 4});
            }
        }
        // Read only after the try block has closed the stream, because closing is what writes the
        // zip's central directory; bytes taken earlier would be an incomplete archive.
        return bytes.toByteArray();
    }

    public Response post(String path, String auth, String form, String... headers) throws Exception {
        // The form must already be URL-encoded; it is sent as given, in UTF-8.
        return send(path, auth, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8), headers);
    }

    public Response upload(String path, String auth, byte[] zip, String... headers) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body is a single part named File with filename app.zip, framed by the boundary XyZ
        // that the Content-Type below declares.
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"File\"; filename=\"app.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        body.write(zip);
        body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.US_ASCII));
        return send(path, auth, "multipart/form-data; boundary=XyZ", body.toByteArray(), headers);
    }

    /** Headers come as name, value pairs; a null auth sends no Authorization header. */
    public Response send(String path, String auth, String type, byte[] body, String... headers) throws Exception {
        return IJettyHost.serve(() -> {
            HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
            // A null body makes a GET. Otherwise, asking for the output stream turns
            // HttpURLConnection's default GET into a POST.
            if (body == null) {
                http.setRequestMethod("GET");
            } else {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", type);
            }
            // Asks the server to close the connection after each response, so no connection is
            // reused between requests.
            http.setRequestProperty("Connection", "close");
            if (auth != null) {
                http.setRequestProperty("Authorization", auth);
            }
            // Headers are read in pairs; an odd count makes the last name read past the array and
            // throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < headers.length; i += 2) {
                http.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (body != null) {
                // The body is written and its stream closed before getResponseCode, which then
                // sends the request and reads the status.
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body);
                }
            }
            Response response = new Response();
            response.code = http.getResponseCode();
            response.challenge = http.getHeaderField("WWW-Authenticate");
            // For a code of 400 or more, getInputStream throws, so the error stream is read
            // instead. That stream can be null, and then body stays "".
            InputStream in = response.code < 400 ? http.getInputStream() : http.getErrorStream();
            if (in != null) {
                response.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return response;
        });
    }
}
