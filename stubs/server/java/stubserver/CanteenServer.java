// A stand-in for the canteen's backend server, written for this project because the real one can't be had: the HTTP server (JDK HttpServer on 127.0.0.1), its start and stop, and the accessors tests read.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, against one base address http://127.0.0.1:PORT/ :
 * POST /api/NAME (JSON body; InsertUpdateProducts is multipart with parts "product" and
 * "product_image"), GET /images/NAME (product and student pictures), GET /canteen/invoices/Order-N.pdf
 * (invoice of order N, 404 when unknown). The auth token is the Authorization header.
 * Errors answer with an HTTP status and {"message": ...}.
 *
 * Data: the seed file named by the system property canteen.seed, else stubs/server/seed.json under
 * the working directory; held in memory, so each start begins from the seed again.
 */
public final class CanteenServer {
    private static final Pattern INVOICE = Pattern.compile("/canteen/invoices/Order-(\\d+)\\.pdf");
    private final HttpServer http;
    private final CanteenApi api;

    private CanteenServer(HttpServer http, CanteenApi api) {
        this.http = http;
        this.api = api;
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the seed data. */
    public static CanteenServer start(int port) throws IOException {
        Path seed = Path.of(System.getProperty("canteen.seed", "stubs/server/seed.json")).toAbsolutePath();
        if (!java.nio.file.Files.isRegularFile(seed)) {
            throw new java.io.FileNotFoundException("No seed file at " + seed + ": run from the project root or set -Dcanteen.seed=PATH");
        }
        CanteenApi api = new CanteenApi(CanteenData.load(seed));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CanteenServer server = new CanteenServer(http, api);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    /** http://127.0.0.1:PORT/ */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        CanteenServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Canteen stand-in server at " + s.baseUrl() + " (seed: "
                + Path.of(System.getProperty("canteen.seed", "stubs/server/seed.json")).toAbsolutePath() + ")");
    }

    // ---------------------------------------------------------------- accessors for tests

    /** The OTP waiting for this mobile (as printed to the log), or null. */
    public String pendingOtp(String mobile) {
        synchronized (api) {
            CanteenData.User u = api.d.userByMobile(mobile);
            return u == null ? null : u.pendingOtp;
        }
    }

    /** The bodies this call has received, oldest first (InsertUpdateProducts: {"product": ..., "product_image_bytes": n}). */
    public List<JsonObject> recorded(String callName) {
        synchronized (api) {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject o : api.recorded.getOrDefault(callName, List.of())) l.add(o.deepCopy());
            return l;
        }
    }

    /** The student of this card as GetWalletDetailByCardId answers it (balance_amount, daily_left_limit, ...); student_id 0 when unknown. */
    public JsonObject student(String cardId) {
        synchronized (api) { return api.d.studentJson(api.d.studentByCard(cardId)); }
    }

    /** The product as GetProducts lists it (productStock, productImage, ...), or null when there is none. */
    public JsonObject product(int productId) {
        synchronized (api) {
            CanteenData.Product p = api.d.products.get(productId);
            return p == null ? null : api.d.productJson(p, "127.0.0.1:" + port());
        }
    }

    /** The canteen's orders as GetCanteenOrders lists them, newest first. */
    public List<JsonObject> orders(int canteenId) {
        synchronized (api) {
            List<CanteenData.Order> list = new ArrayList<>();
            for (CanteenData.Order o : api.d.orders.values()) if (o.canteenId == canteenId) list.add(o);
            list.sort(java.util.Comparator.comparing((CanteenData.Order o) -> o.created).thenComparing(o -> o.id).reversed());
            List<JsonObject> l = new ArrayList<>();
            for (CanteenData.Order o : list) l.add(api.d.orderJson(o, "127.0.0.1:" + port()));
            return l;
        }
    }

    /** The booking as the booking lists show it (isAccepted is its status), or null. */
    public JsonObject booking(int bookingId) {
        synchronized (api) {
            CanteenData.Booking b = api.d.bookings.get(bookingId);
            return b == null ? null : api.d.bookingJson(b, "127.0.0.1:" + port());
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isBlank()) host = "127.0.0.1:" + port();
            String token = ex.getRequestHeaders().getFirst("Authorization");
            if (token != null && token.regionMatches(true, 0, "Bearer ", 0, 7)) token = token.substring(7);
            if (token != null) token = token.trim();
            Matcher invoice = INVOICE.matcher(path);
            synchronized (api) {
                if (path.startsWith("/api/") && "POST".equals(method)) {
                    String name = path.substring(5);
                    String ctype = ex.getRequestHeaders().getFirst("Content-Type");
                    JsonElement reply;
                    if (ctype != null && ctype.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                        Multipart parts = Multipart.parse(body, ctype);
                        byte[] product = parts.get("product");
                        if (product == null) throw new CanteenApi.ApiError(400, "No \"product\" part");
                        JsonObject json = JsonParser.parseString(new String(product, StandardCharsets.UTF_8)).getAsJsonObject();
                        if (!"InsertUpdateProducts".equals(name)) throw new CanteenApi.ApiError(400, name + " takes JSON");
                        reply = api.insertUpdateProduct(json, parts.get("product_image"), token, host);
                    } else {
                        String text = new String(body, StandardCharsets.UTF_8).trim();
                        JsonElement json = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
                        if (!json.isJsonObject()) throw new CanteenApi.ApiError(400, "The body must be a JSON object");
                        reply = api.call(name, json.getAsJsonObject(), token, host);
                    }
                    out = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/images/") && ("GET".equals(method) || "HEAD".equals(method))) {
                    String name = path.substring(8);
                    out = api.d.images.get(name);
                    if (out == null) throw new CanteenApi.ApiError(404, "No image " + name);
                    String ext = CanteenApi.imageExtension(out);
                    type = "bin".equals(ext) ? "application/octet-stream" : "image/" + ("jpg".equals(ext) ? "jpeg" : ext);
                } else if (invoice.matches() && ("GET".equals(method) || "HEAD".equals(method))) {
                    List<String> lines = api.invoiceLines(Integer.parseInt(invoice.group(1)));
                    if (lines == null) throw new CanteenApi.ApiError(404, "No order " + invoice.group(1));
                    out = InvoicePdf.write(lines);
                    type = "application/pdf";
                } else if ("/".equals(path)) {
                    out = "Canteen stand-in server: POST /api/<call>, GET /images/<name>, GET /canteen/invoices/Order-<n>.pdf\n"
                            .getBytes(StandardCharsets.UTF_8);
                    type = "text/plain; charset=utf-8";
                } else {
                    throw new CanteenApi.ApiError(404, "Nothing at " + method + " " + path);
                }
            }
        } catch (CanteenApi.ApiError e) {
            status = e.status;
            out = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            out = error(e.toString());
        }
        System.out.println("[canteen-server] " + method + " " + path + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(method)) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        }
        ex.close();
    }

    private static byte[] error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A multipart/form-data body: each part's bytes by its name. */
    static final class Multipart {
        private final java.util.Map<String, byte[]> parts = new java.util.LinkedHashMap<>();

        byte[] get(String name) { return parts.get(name); }

        static Multipart parse(byte[] body, String contentType) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!m.find()) throw new CanteenApi.ApiError(400, "multipart without boundary");
            byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            Multipart mp = new Multipart();
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;   // closing delimiter
                if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headersEnd < 0) break;
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                int next = indexOf(body, ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
                if (next < 0) break;
                Matcher name = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?\\bname=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    byte[] data = new byte[next - (headersEnd + 4)];
                    System.arraycopy(body, headersEnd + 4, data, 0, data.length);
                    mp.parts.put(name.group(1), data);
                }
                pos = next + 2;
            }
            return mp;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
