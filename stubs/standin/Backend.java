/*
 * Stand-in for the backend at ApiClient.BASE (device registration, the commerce service and the
 * jobs for the AI image model), which can't be had here. A small HTTPS service on loopback that
 * keeps its state in memory while it runs and answers every route the app calls with the shapes
 * its callers read. The image model is a renderer and is not rebuilt: a job's result is the
 * uploaded photo mirrored. Started by the start command and the tests, which point the app at it
 * through the system property hothair.api; the JVM trusts its certificate (made by keytool in the
 * build) through javax.net.ssl.trustStore.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    static final String PREFIX = "/api/hothair/v1";
    static final long MAX_CENTS = 10_000_000L;
    static final String[] SHARES = {"stylist", "salon", "platform", "referrer", "salonPromotion", "stylistPromotion"};
    static final int[] BASIS = {6500, 2000, 1000, 300, 100, 100};
    static Backend running;

    final SecureRandom random = new SecureRandom();
    /** token → {inviteCode, attribution} */
    final Map<String, JSONObject> devices = new LinkedHashMap<>();
    final Map<String, JSONObject> providers = new LinkedHashMap<>(), coupons = new LinkedHashMap<>(),
            bookings = new LinkedHashMap<>(), quotes = new LinkedHashMap<>(), jobs = new LinkedHashMap<>();

    /** Starts the service once per JVM and returns the base URL that hothair.api now names. */
    public static synchronized String start() throws Exception {
        if (running == null) {
            char[] password = "hothair-stub".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls.p12"))) { keys.load(in, password); }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            Backend backend = new Backend();
            server.createContext(PREFIX, backend::handle);
            server.start();
            System.setProperty("hothair.api", "https://localhost:" + server.getAddress().getPort() + PREFIX);
            running = backend;
        }
        return System.getProperty("hothair.api");
    }

    static final class Status extends Exception {
        final int code;
        Status(int code, String error) { super(error); this.code = code; }
    }

    void handle(HttpExchange exchange) throws java.io.IOException {
        int code = 200; byte[] out; String type = "application/json; charset=utf-8";
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Object result = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(PREFIX.length()),
                    auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "", body);
            if (result instanceof byte[]) { out = (byte[]) result; type = "image/jpeg"; }
            else out = result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Status status) {
            code = status.code; out = ("{\"error\":\"" + status.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            code = 400; out = "{\"error\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length);
        try (java.io.OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }

    synchronized Object route(String method, String path, String token, JSONObject body) throws Exception {
        String[] part = path.substring(1).split("/");
        if (method.equals("POST") && path.equals("/devices")) return register();
        if (!devices.containsKey(token)) throw new Status(401, "unauthorized");
        if (part[0].equals("jobs")) return job(method, part, token, body);
        if (!part[0].equals("commerce") || part.length < 2) throw new Status(404, "not_found");
        String id = part.length > 2 ? part[2] : null;
        switch (method + " " + part[1] + (part.length > 3 ? "/" + part[3] : id != null ? "/id" : "")) {
            case "GET catalog": return catalog(token);
            case "GET me": return me(token);
            case "GET providers/id": return provider(existing(providers, id), token, false);
            case "POST providers": return publish(null, token, body);
            case "POST providers/id": return publish(owned(existing(providers, id), token), token, body);
            case "DELETE providers/id": return provider(owned(existing(providers, id), token).put("published", false), token, false);
            case "POST bookings": return book(token, body);
            case "POST bookings/status": return status(existing(bookings, id), token, body.optString("status"));
            case "POST quotes": return quote(token, body);
            case "POST coupons": return issue(token, body);
            case "POST coupons/claim": return claim(existing(coupons, id), token);
            case "DELETE coupons/id": return coupon(issued(existing(coupons, id), token).put("revoked", true), token, "issuer");
            case "POST attribution": return attribute(token, body.optString("code"));
            default: throw new Status(404, "not_found");
        }
    }

    String hex(int bytes) {
        byte[] raw = new byte[bytes]; random.nextBytes(raw);
        StringBuilder text = new StringBuilder();
        for (byte value : raw) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static JSONObject existing(Map<String, JSONObject> records, String id) throws Status {
        JSONObject record = records.get(id);
        if (record == null) throw new Status(404, "not_found");
        return record;
    }

    static JSONObject owned(JSONObject provider, String token) throws Status {
        if (!provider.optString("owner").equals(token)) throw new Status(403, "not_owner");
        return provider;
    }

    static JSONObject issued(JSONObject coupon, String token) throws Status {
        if (!coupon.optString("issuer").equals(token)) throw new Status(403, "not_issuer");
        return coupon;
    }

    static JSONObject copy(JSONObject record, String... hidden) throws Exception {
        JSONObject view = new JSONObject(record.toString());
        for (String key : hidden) view.remove(key);
        return view;
    }

    JSONObject register() throws Exception {
        String token = hex(16);
        devices.put(token, new JSONObject().put("inviteCode", hex(6).toUpperCase(Locale.ROOT)));
        return new JSONObject().put("token", token).put("expires", now() + 30L * 24 * 3600);
    }

    /** A provider as the caller sees it: the phone only with consent, and its live coupons. */
    JSONObject provider(JSONObject provider, String token, boolean truncate) throws Exception {
        JSONObject view = copy(provider, "owner");
        if (!provider.optBoolean("publicContactConsent")) view.put("phone", "");
        JSONArray live = new JSONArray();
        int count = 0;
        for (JSONObject coupon : coupons.values())
            if (coupon.optString("providerId").equals(provider.optString("id")) && !coupon.optBoolean("revoked") && coupon.optLong("expires") > now()) {
                count++;
                if (!truncate || live.length() < 3) live.put(coupon(coupon, token, null));
            }
        return view.put("coupons", live).put("couponCount", count).put("couponsTruncated", count > live.length());
    }

    JSONObject coupon(JSONObject coupon, String token, String role) throws Exception {
        boolean claimed = coupon.getJSONArray("holders").toString().contains("\"" + token + "\"");
        JSONObject view = copy(coupon, "issuer", "holders").put("expired", coupon.optLong("expires") <= now());
        view.put("claimed", !"issuer".equals(role) && claimed);
        return role == null ? view : view.put("role", role);
    }

    JSONObject booking(JSONObject booking, boolean owner) throws Exception {
        return copy(booking, "customer", "requestId").put("isProviderOwner", owner);
    }

    JSONObject catalog(String token) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject provider : providers.values()) if (provider.optBoolean("published")) list.put(provider(provider, token, true));
        return new JSONObject().put("providers", list);
    }

    JSONObject me(String token) throws Exception {
        JSONObject device = devices.get(token);
        JSONArray own = new JSONArray(), held = new JSONArray(), made = new JSONArray(), written = new JSONArray();
        for (JSONObject provider : providers.values()) if (provider.optString("owner").equals(token)) own.put(provider(provider, token, false));
        for (JSONObject coupon : coupons.values()) {
            if (coupon.optString("issuer").equals(token)) held.put(coupon(coupon, token, "issuer"));
            if (coupon.getJSONArray("holders").toString().contains("\"" + token + "\"")) held.put(coupon(coupon, token, "holder"));
        }
        // A booking for one's own service shows on both sides.
        for (JSONObject booking : bookings.values()) {
            if (booking.optString("customer").equals(token)) made.put(booking(booking, false));
            if (providers.get(booking.optString("providerId")).optString("owner").equals(token)) made.put(booking(booking, true));
        }
        for (JSONObject quote : quotes.values()) if (quote.optString("owner").equals(token)) written.put(copy(quote, "owner"));
        JSONObject attribution = new JSONObject();
        if (device.has("attribution")) attribution.put("code", device.getString("attribution"));
        return new JSONObject().put("providers", own).put("coupons", held).put("bookings", made).put("quotes", written)
                .put("invite", new JSONObject().put("code", device.getString("inviteCode"))).put("attribution", attribution);
    }

    JSONObject publish(JSONObject existing, String token, JSONObject body) throws Exception {
        long price = body.optLong("priceCents", -1);
        String kind = body.optString("kind");
        for (String key : new String[]{"name", "city", "address", "service"})
            if (body.optString(key).trim().isEmpty()) throw new Status(400, "missing_" + key);
        if (price < 0 || price > MAX_CENTS || !(kind.equals("stylist") || kind.equals("salon"))) throw new Status(400, "invalid_service");
        JSONObject provider = existing != null ? existing : new JSONObject().put("id", hex(16)).put("owner", token);
        for (String key : new String[]{"kind", "name", "city", "address", "service", "phone"}) provider.put(key, body.optString(key).trim());
        provider.put("priceCents", price).put("publicContactConsent", body.optBoolean("publicContactConsent")).put("published", true);
        providers.put(provider.getString("id"), provider);
        return provider(provider, token, false);
    }

    JSONObject book(String token, JSONObject body) throws Exception {
        for (JSONObject booking : bookings.values())
            if (booking.optString("customer").equals(token) && booking.optString("requestId").equals(body.optString("requestId")))
                return booking(booking, false);
        JSONObject provider = existing(providers, body.optString("providerId"));
        if (!provider.optBoolean("published")) throw new Status(400, "withdrawn");
        if (body.optLong("schedule") <= now()) throw new Status(400, "past_time");
        long price = provider.optLong("priceCents"), discount = 0;
        String couponId = body.optString("couponId");
        if (!couponId.isEmpty()) {
            JSONObject coupon = coupons.get(couponId);
            if (coupon == null || !coupon(coupon, token, "holder").optBoolean("claimed") || coupon.optBoolean("revoked")
                    || coupon.optLong("expires") <= now() || !coupon.optString("providerId").equals(provider.optString("id"))
                    || coupon.optLong("minSpendCents") > price) throw new Status(400, "coupon_unusable");
            discount = Math.min(price, coupon.optLong("discountCents"));
        }
        JSONObject booking = new JSONObject().put("id", hex(16)).put("requestId", body.optString("requestId")).put("customer", token)
                .put("providerId", provider.getString("id")).put("providerName", provider.optString("name"))
                .put("service", provider.optString("service")).put("schedule", body.optLong("schedule"))
                .put("notes", body.optString("notes")).put("couponId", couponId).put("status", "requested")
                .put("priceCents", price).put("discountCents", discount).put("payableCents", price - discount)
                .put("estimate", estimate(price - discount));
        bookings.put(booking.getString("id"), booking);
        return booking(booking, false);
    }

    /** The six-way split in basis points; the last share takes the rounding remainder. */
    static JSONObject estimate(long total) throws Exception {
        JSONObject allocation = new JSONObject();
        long used = 0;
        for (int index = 0; index < SHARES.length; index++) {
            long value = index == SHARES.length - 1 ? total - used : total * BASIS[index] / 10000;
            used += value; allocation.put(SHARES[index], value);
        }
        return new JSONObject().put("allocationCents", allocation).put("basisCents", total).put("estimateOnly", true).put("settledCents", 0);
    }

    JSONObject status(JSONObject booking, String token, String next) throws Exception {
        boolean owner = providers.get(booking.optString("providerId")).optString("owner").equals(token);
        if (!owner && !booking.optString("customer").equals(token)) throw new Status(404, "not_found");
        String current = booking.optString("status");
        boolean allowed = next.equals("confirmed") ? owner && current.equals("requested")
                : next.equals("completed") ? owner && current.equals("confirmed")
                : next.equals("cancelled") && (current.equals("requested") || current.equals("confirmed"));
        if (!allowed) throw new Status(409, "conflict");
        return booking(booking.put("status", next), owner);
    }

    JSONObject quote(String token, JSONObject body) throws Exception {
        long amount = body.optLong("amountCents", -1);
        if (body.optString("title").trim().isEmpty() || amount < 0 || amount > MAX_CENTS) throw new Status(400, "invalid_quote");
        JSONObject quote = new JSONObject().put("id", hex(16)).put("owner", token).put("title", body.optString("title").trim())
                .put("description", body.optString("description").trim()).put("amountCents", amount);
        quotes.put(quote.getString("id"), quote);
        return copy(quote, "owner");
    }

    JSONObject issue(String token, JSONObject body) throws Exception {
        owned(existing(providers, body.optString("providerId")), token);
        long discount = body.optLong("discountCents", -1), minimum = body.optLong("minSpendCents", -1);
        if (body.optString("title").trim().isEmpty() || discount <= 0 || discount > MAX_CENTS || minimum < 0 || minimum > MAX_CENTS
                || body.optLong("expires") <= now()) throw new Status(400, "invalid_coupon");
        JSONObject coupon = new JSONObject().put("id", hex(16)).put("providerId", body.optString("providerId")).put("issuer", token)
                .put("title", body.optString("title").trim()).put("discountCents", discount).put("minSpendCents", minimum)
                .put("expires", body.optLong("expires")).put("revoked", false).put("holders", new JSONArray());
        coupons.put(coupon.getString("id"), coupon);
        return coupon(coupon, token, "issuer");
    }

    JSONObject claim(JSONObject coupon, String token) throws Exception {
        if (coupon.optBoolean("revoked") || coupon.optLong("expires") <= now()
                || !providers.get(coupon.optString("providerId")).optBoolean("published")) throw new Status(409, "not_claimable");
        if (!coupon(coupon, token, "holder").optBoolean("claimed")) coupon.getJSONArray("holders").put(token);
        return coupon(coupon, token, "holder");
    }

    JSONObject attribute(String token, String code) throws Exception {
        JSONObject device = devices.get(token);
        boolean known = false;
        for (JSONObject other : devices.values()) if (other != device && other.getString("inviteCode").equalsIgnoreCase(code)) known = true;
        if (!known) throw new Status(400, "invalid_code");
        device.put("attribution", code.toUpperCase(Locale.ROOT));
        return new JSONObject().put("attribution", new JSONObject().put("code", device.getString("attribution")));
    }

    Object job(String method, String[] part, String token, JSONObject body) throws Exception {
        if (part.length == 1 && method.equals("POST")) return submit(token, body);
        JSONObject job = jobs.get(part.length > 1 ? part[1] : "");
        if (job == null || !job.optString("owner").equals(token)) throw new Status(404, "not_found");
        String action = method + (part.length > 2 ? " " + part[2] : "");
        if (action.equals("GET")) {
            // Each poll moves the job one step: queued, running, completed.
            String state = job.getString("state");
            if (state.equals("queued")) job.put("state", "running");
            else if (state.equals("running")) render(job);
        } else if (action.equals("GET result")) {
            if (!job.has("result")) throw new Status(409, "not_completed");
            return Base64.getDecoder().decode(job.getString("result"));
        } else if (action.equals("POST cancel")) {
            job.put("state", "cancelled").remove("image");
            job.remove("result"); job.remove("result_sha256");
        } else if (action.equals("DELETE")) {
            jobs.remove(job.getString("id"));
            return new JSONObject().put("id", job.getString("id")).put("state", "deleted");
        } else throw new Status(404, "not_found");
        return copy(job, "owner", "image", "result", "request_id");
    }

    JSONObject submit(String token, JSONObject body) throws Exception {
        for (JSONObject job : jobs.values())
            if (job.optString("owner").equals(token) && job.optString("request_id").equals(body.optString("request_id")))
                return copy(job, "owner", "image", "result", "request_id");
        if (!body.optBoolean("consentUpload") || !body.optBoolean("consentModelProcessing")) throw new Status(400, "consent_required");
        if (body.optString("prompt").trim().length() < 2) throw new Status(400, "prompt_too_short");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(body.optString("imageBase64"))));
        if (image == null || image.getWidth() < 128 || image.getHeight() < 128) throw new Status(400, "image_too_small");
        JSONObject job = new JSONObject().put("id", hex(16)).put("owner", token).put("request_id", body.optString("request_id"))
                .put("prompt", body.optString("prompt").trim()).put("image", body.optString("imageBase64")).put("state", "queued");
        jobs.put(job.getString("id"), job);
        return copy(job, "owner", "image", "result", "request_id");
    }

    /** The renderer's stand-in: the uploaded photo mirrored, as a JPEG whose SHA-256 is published. */
    static void render(JSONObject job) throws Exception {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(job.getString("image"))));
        BufferedImage mirrored = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < source.getHeight(); y++)
            for (int x = 0; x < source.getWidth(); x++) mirrored.setRGB(source.getWidth() - 1 - x, y, source.getRGB(x, y));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(mirrored, "jpg", out);
        StringBuilder sha = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(out.toByteArray())) sha.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        job.put("state", "completed").put("result", Base64.getEncoder().encodeToString(out.toByteArray())).put("result_sha256", sha.toString());
        job.remove("image");
    }
}
