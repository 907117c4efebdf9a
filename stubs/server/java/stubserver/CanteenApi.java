// A stand-in for the canteen's backend server, written for this project because the real one can't be had: the rules of each call the app's ApiService makes.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.CanteenData.*;

/**
 * One method per call. Sign-in calls need no token; the canteen calls need the token that
 * sign-in handed out (HTTP 401 without it) and a canteen of the signed-in seller (403 otherwise).
 *
 * Update rule of ValidateCanteenDevice: versions compare number by number ("1.2.10" > "1.2.9");
 * an app whose major number is below the store version's must update (is_force_update_required),
 * any other app below the store version may (is_update_required); the store version is the system
 * property canteen.storeVersion, read on each call (default "1.0").
 *
 * Order codes (response_code of CanteenOrder): 1 done; -1 the amount is over the student's left
 * daily limit; -2 over the balance; -3 an item is unknown in this canteen, out of stock, or
 * forbidden for the student (or there are no items); 0 nothing done (a booking not in a state to
 * act on).
 */
final class CanteenApi {
    static final int USER_TYPE_CANTEEN = 12;

    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    final CanteenData d;
    final Map<String, List<JsonObject>> recorded = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    CanteenApi(CanteenData d) { this.d = d; }

    JsonElement call(String name, JsonObject b, String token, String host) {
        recorded.computeIfAbsent(name, k -> new ArrayList<>()).add(b.deepCopy());
        switch (name) {
            case "CanteenCheckUserExist": return checkUserExist(b);
            case "checkOTP": return checkOtp(b);
            case "setPassword": return setPassword(b);
            case "CanteenLogin": return canteenLogin(b);
            case "ValidateCanteenDevice": return validateDevice(b);
            case "updateToken": return updateToken(b);
            case "recordLogOut": return recordLogOut(b, token);
            case "notificationlistner": return ok();
            case "ChangePassword": return changePassword(b, token);
            case "GetProducts": return d.categoriesJson(canteen(auth(token), integer(b, "canteen_id")), host);
            case "DeleteProductImage": return deleteProductImage(b, token, host);
            case "DeleteProduct": return deleteProduct(b, token, host);
            case "GetForbiddenProducts": return forbiddenProducts(b, token);
            case "GetWalletDetailByCardId": return walletByCard(b, token, host);
            case "InsertUpdateOrder": return insertOrder(b, token);
            case "GetCanteenOrders": return canteenOrders(b, token, host);
            case "GetBookingOrders": return bookings(b, token, host, 0);
            case "GetFutureBookingOrders": return bookings(b, token, host, 1);
            case "GetPastBookingOrders": return bookings(b, token, host, -1);
            case "BookingOrderResponse": return bookingResponse(b, token);
            case "UpdateBookingOrderStatus": return updateBookingStatus(b, token);
            case "GetCanteenWalletBalanceV2": return walletBalance(b, token);
            case "GetCanteenToSeller": return canteensOfSeller(token);
            default: throw new ApiError(404, "No call named " + name);
        }
    }

    // ---------------------------------------------------------------- sign-in

    private User signInUser(JsonObject b) {
        User u = d.userByMobile(str(b, "mobile"));
        if (u == null) u = d.userByEmail(str(b, "user_email_id"));
        if (u == null && integer(b, "user_id") > 0 && normMobile(str(b, "mobile")).isEmpty()) u = d.users.get(integer(b, "user_id"));
        return u;
    }

    private void newOtp(User u) {
        u.pendingOtp = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        System.out.println("OTP for " + u.mobile + ": " + u.pendingOtp);
    }

    /** model/DataLogin.kt as the server answers it (no password, no OTP in it). */
    private JsonObject dataLogin(User u, JsonObject b, boolean success, int step) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u == null ? 0 : u.id);
        o.addProperty("user_email_id", u == null ? str(b, "user_email_id") : u.email);
        o.addProperty("mobile", u == null ? str(b, "mobile") : u.mobile);
        o.addProperty("device_type", str(b, "device_type"));
        o.addProperty("step", step);
        o.addProperty("success", success);
        o.addProperty("forgotPassword", bool(b, "forgotPassword"));
        o.addProperty("device_unique_id", str(b, "device_unique_id"));
        o.addProperty("resendOtp", bool(b, "resendOtp"));
        o.addProperty("errorCode", 0);
        o.addProperty("errorMessage", "");
        o.addProperty("errorMessageAr", "");
        if (u != null && u.blocked) blocked(o, u);
        return o;
    }

    private static void blocked(JsonObject o, User u) {
        o.addProperty("errorCode", 101);
        o.addProperty("errorMessage", u.blockedMessage);
        o.addProperty("errorMessageAr", u.blockedMessageAr);
    }

    /** Unknown: success false. Blocked: errorCode 101. No password yet, or forgotPassword: a new OTP, step 2. Else step 3. */
    private JsonObject checkUserExist(JsonObject b) {
        User u = signInUser(b);
        if (u == null) return dataLogin(null, b, false, 1);
        if (u.blocked) return dataLogin(u, b, false, 1);
        if (u.password == null || bool(b, "forgotPassword")) {
            u.otpVerified = false;
            newOtp(u);
            return dataLogin(u, b, true, 2);
        }
        return dataLogin(u, b, true, 3);
    }

    /** The user's pending OTP: step 4 and the OTP used up on a match; success false otherwise. */
    private JsonObject checkOtp(JsonObject b) {
        User u = signInUser(b);
        if (u == null || u.blocked) return dataLogin(u, b, false, 1);
        String otp = normMobileDigits(str(b, "otp"));
        if (u.pendingOtp != null && u.pendingOtp.equals(otp)) {
            u.pendingOtp = null;
            u.otpVerified = true;
            return dataLogin(u, b, true, 4);
        }
        return dataLogin(u, b, false, 2);
    }

    /** Only after checkOTP matched: stores the password (8+ characters), registers the device, message "success" with a new token. */
    private JsonObject setPassword(JsonObject b) {
        User u = signInUser(b);
        if (u == null) return loginFailed("User not found");
        if (u.blocked) { JsonObject o = loginFailed("blocked"); blocked(o, u); return o; }
        if (!u.otpVerified) return loginFailed("OTP not verified");
        String pw = str(b, "password");
        if (pw.length() < 8) return loginFailed("Password must have at least 8 characters");
        u.password = pw;
        u.otpVerified = false;
        return loginOk(u, signIn(u, str(b, "device_unique_id"), str(b, "push_token")), 0, str(b, "device_unique_id"));
    }

    /**
     * Wrong mobile or password: a message other than "success". Right password on a device the
     * user has used: code 0 with a token. On a new device: without an OTP, a new OTP and code 2;
     * with the pending OTP, the device is registered and code 0; with another OTP, code 2 again.
     */
    private JsonObject canteenLogin(JsonObject b) {
        User u = signInUser(b);
        if (u == null) return loginFailed("Invalid mobile number or password");
        if (u.blocked) { JsonObject o = loginFailed("blocked"); blocked(o, u); return o; }
        if (u.password == null) return loginFailed("No password has been set for this user");
        if (!u.password.equals(str(b, "password"))) return loginFailed("Invalid mobile number or password");
        String device = str(b, "device_unique_id");
        if (!u.devices.containsKey(device)) {
            String otp = normMobileDigits(str(b, "otp"));
            if (otp.isEmpty()) {
                newOtp(u);
                return loginOk(u, "", 2, device);
            }
            if (!otp.equals(u.pendingOtp)) return loginOk(u, "", 2, device);
            u.pendingOtp = null;
        }
        return loginOk(u, signIn(u, device, str(b, "push_token")), 0, device);
    }

    /** Registers the device (again signed in), resets the current canteen to the first, hands out a token. */
    private String signIn(User u, String deviceId, String pushToken) {
        Device dev = u.devices.computeIfAbsent(deviceId, Device::new);
        dev.loggedOut = false;
        if (!pushToken.isEmpty()) dev.pushToken = pushToken;
        u.currentCanteen = u.canteens.isEmpty() ? 0 : u.canteens.get(0);
        String token;
        do {
            token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        } while (d.sessions.containsKey(token));
        d.sessions.put(token, new Session(token, u.id, deviceId));
        return token;
    }

    private static JsonObject loginFailed(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", 0);
        o.addProperty("errorMessage", message);
        o.addProperty("errorMessageAr", message);
        o.addProperty("message", message);
        return o;
    }

    /** model/Login.kt with model/Data.kt; code 2 (OTP needed) carries an empty token. */
    private JsonObject loginOk(User u, String token, int code, String deviceId) {
        JsonObject data = new JsonObject();
        data.addProperty("id", u.id);
        data.addProperty("user_id", u.id);
        data.addProperty("school_id", d.schoolId);
        data.addProperty("user_type", USER_TYPE_CANTEEN);
        data.addProperty("mobile", u.mobile);
        data.addProperty("user_email_id", u.email);
        data.addProperty("auth_token", token);
        Device dev = u.devices.get(deviceId);
        data.addProperty("push_token", dev == null ? "" : dev.pushToken);
        data.addProperty("user_name", u.userName());
        data.addProperty("first_name", u.first);
        data.addProperty("second_name", u.second);
        data.addProperty("third_name", u.third);
        data.addProperty("fourth_name", u.fourth);
        data.addProperty("user_profile_image", "");
        data.addProperty("user_unique_id", u.uniqueId);
        data.addProperty("user_identity_image", "");
        data.addProperty("user_image", "");
        data.addProperty("last_name", u.fourth);
        data.addProperty("password", "");
        data.addProperty("is_active", 1);
        data.addProperty("is_login", code == 0 ? 1 : 0);
        data.addProperty("last_login", LocalDateTime.now().format(DATE_TIME));
        data.addProperty("is_delete", 0);
        data.addProperty("is_created", "");
        data.addProperty("is_modify", "");
        data.addProperty("user_type_id", USER_TYPE_CANTEEN);
        data.addProperty("user_identity", u.identity);
        data.addProperty("user_role", "canteen_seller");
        data.addProperty("device", deviceId);
        data.addProperty("token", token);
        data.addProperty("code", code);
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", 0);
        o.addProperty("errorMessage", "");
        o.addProperty("errorMessageAr", "");
        o.addProperty("message", "success");
        o.add("data", data);
        return o;
    }

    // ---------------------------------------------------------------- device, token, log-out, password

    /** isDeviceExist: the user has used this device. isLogOutNeeded: unknown user or device, logged out there, or blocked. */
    private JsonObject validateDevice(JsonObject b) {
        User u = d.users.get(integer(b, "user_id"));
        if (u == null && !str(b, "user_unique_id").isEmpty()) {
            for (User x : d.users.values()) if (x.uniqueId.equals(str(b, "user_unique_id"))) u = x;
        }
        JsonObject o = new JsonObject();
        if (u == null) {
            o.addProperty("isDeviceExist", false);
            o.addProperty("isLogOutNeeded", true);
            return o;
        }
        String deviceId = str(b, "device_unique_id");
        Device dev = u.devices.get(deviceId);
        if (dev != null) {
            if (!str(b, "push_token").isEmpty()) dev.pushToken = str(b, "push_token");
            dev.appVersion = str(b, "app_version");
            dev.osVersion = str(b, "os_version");
            dev.lang = str(b, "device_lang");
        }
        o.addProperty("isDeviceExist", dev != null);
        o.addProperty("isLogOutNeeded", dev == null || dev.loggedOut || u.blocked);

        String store = System.getProperty("canteen.storeVersion", "1.0");
        String app = str(b, "app_version");
        int[] a = version(app), s = version(store);
        boolean older = !app.isBlank() && compare(a, s) < 0;
        JsonObject info = new JsonObject();
        info.addProperty("device_unique_id", deviceId);
        info.addProperty("app_version", app);
        info.addProperty("os_version", str(b, "os_version"));
        info.addProperty("device_lang", str(b, "device_lang"));
        info.addProperty("is_online", integer(b, "is_online"));
        info.addProperty("store_version", store);
        info.addProperty("is_update_required", older);
        info.addProperty("is_force_update_required", older && a[0] < s[0]);

        JsonObject user = new JsonObject();   // model/User.kt
        user.addProperty("user_id", u.id);
        user.addProperty("canteen_id", u.currentCanteen);
        user.addProperty("first_name", u.first);
        user.addProperty("second_name", u.second);
        user.addProperty("third_name", u.third);
        user.addProperty("user_name", u.userName());
        user.addProperty("fourth_name", u.fourth);
        user.addProperty("mobile", u.mobile);
        user.addProperty("user_type_id", USER_TYPE_CANTEEN);
        user.addProperty("user_identity", u.identity);
        user.addProperty("documentName", "");
        user.addProperty("user_identity_image", "");
        user.addProperty("user_image", "");
        user.addProperty("user_profile_image", "");
        user.addProperty("user_unique_id", u.uniqueId);
        user.add("permissions", new JsonArray());
        user.add("deviceInfo", info);
        o.add("user", user);
        return o;
    }

    static int[] version(String v) {
        String[] parts = v.trim().split("\\.");
        int[] n = new int[Math.max(parts.length, 3)];
        for (int i = 0; i < parts.length; i++) n[i] = (int) parseLong(parts[i]);
        return n;
    }

    static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private JsonObject updateToken(JsonObject b) {
        User u = d.users.get(integer(b, "user_id"));
        Device dev = u == null ? null : u.devices.get(str(b, "device_unique_id"));
        if (dev != null && !str(b, "push_token").isEmpty()) dev.pushToken = str(b, "push_token");
        return ok();
    }

    /** The device (device_unique_id, or the body's first text) is logged out for every user, and its tokens end. */
    private JsonObject recordLogOut(JsonObject b, String token) {
        String deviceId = str(b, "device_unique_id");
        if (deviceId.isEmpty()) {
            for (Map.Entry<String, JsonElement> e : b.entrySet()) {
                if (e.getValue().isJsonPrimitive() && !e.getValue().getAsString().isEmpty()) { deviceId = e.getValue().getAsString(); break; }
            }
        }
        Session own = d.sessions.get(token);
        if (deviceId.isEmpty() && own != null) deviceId = own.deviceId;
        final String dev = deviceId;
        for (User u : d.users.values()) {
            Device x = u.devices.get(dev);
            if (x != null) x.loggedOut = true;
        }
        d.sessions.values().removeIf(s -> s.deviceId.equals(dev));
        if (own != null) d.sessions.remove(own.token);
        return ok();
    }

    /** status true only when oldPassword is the user's password (and the new one has 8+ characters). */
    private JsonObject changePassword(JsonObject b, String token) {
        User u = auth(token);
        JsonObject o = new JsonObject();
        String newPw = str(b, "newPassword");
        if (u.password == null || !u.password.equals(str(b, "oldPassword"))) {
            o.addProperty("status", false);
            o.addProperty("message", "The old password is not correct");
        } else if (newPw.length() < 8) {
            o.addProperty("status", false);
            o.addProperty("message", "Password must have at least 8 characters");
        } else {
            u.password = newPw;
            o.addProperty("status", true);
            o.addProperty("message", "success");
        }
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", true);
        o.addProperty("message", "success");
        return o;
    }

    // ---------------------------------------------------------------- session and canteen of a request

    User auth(String token) {
        Session s = token == null ? null : d.sessions.get(token);
        User u = s == null ? null : d.users.get(s.userId);
        if (u == null || u.blocked) throw new ApiError(401, "Unauthorized: sign in again");
        return u;
    }

    /** The canteen a request names; 0 is the user's current one (the first after sign-in). It becomes the current one. */
    int canteen(User u, int canteenId) {
        int id = canteenId == 0 ? u.currentCanteen : canteenId;
        if (!u.canteens.contains(id) || !d.canteens.containsKey(id)) throw new ApiError(403, "Canteen " + id + " is not assigned to this user");
        u.currentCanteen = id;
        return id;
    }

    // ---------------------------------------------------------------- products

    private Product ownProduct(User u, int productId) {
        Product p = d.products.get(productId);
        if (p == null) throw new ApiError(404, "No product " + productId);
        Category c = d.categories.get(p.categoryId);
        canteen(u, c.canteenId);
        return p;
    }

    /**
     * The multipart "product" JSON (model DataCanteen) creates (product_id 0) or updates a product;
     * it belongs to the canteen of its category. product_price is base_price plus 15 % VAT. A
     * "product_image" part replaces the picture. Replies with that canteen's categories.
     */
    JsonElement insertUpdateProduct(JsonObject json, byte[] image, String token, String host) {
        JsonObject rec = new JsonObject();
        rec.add("product", json.deepCopy());
        rec.addProperty("product_image_bytes", image == null ? 0 : image.length);
        recorded.computeIfAbsent("InsertUpdateProducts", k -> new ArrayList<>()).add(rec);

        User u = auth(token);
        Category cat = d.categories.get(integer(json, "category_id"));
        if (cat == null) throw new ApiError(400, "Unknown category " + integer(json, "category_id"));
        canteen(u, cat.canteenId);
        if (str(json, "product_name").isBlank()) throw new ApiError(400, "product_name is empty");
        if (dbl(json, "base_price") <= 0) throw new ApiError(400, "base_price must be above 0");
        if (integer(json, "product_stock") < 0) throw new ApiError(400, "product_stock is negative");
        Product p;
        int id = integer(json, "product_id");
        if (id == 0) {
            p = new Product();
            int max = 0;
            for (int k : d.products.keySet()) max = Math.max(max, k);
            p.id = max + 1;
            d.products.put(p.id, p);
        } else {
            p = ownProduct(u, id);
        }
        p.categoryId = cat.id;
        p.name = str(json, "product_name").trim();
        p.description = str(json, "product_description");
        p.calories = integer(json, "product_calories");
        p.stock = integer(json, "product_stock");
        p.basePrice = round2(dbl(json, "base_price"));
        p.price = priceWithVat(p.basePrice);
        p.code = str(json, "product_code").isEmpty() ? (p.code.isEmpty() ? "P-" + p.id : p.code) : str(json, "product_code");
        if (!str(json, "product_color").isEmpty()) p.color = str(json, "product_color");
        if (image != null && image.length > 0) {
            if (!p.image.isEmpty()) d.images.remove(p.image);
            p.image = "product-" + p.id + "-" + Long.toHexString(System.nanoTime()) + "." + imageExtension(image);
            d.images.put(p.image, image);
        }
        return d.categoriesJson(cat.canteenId, host);
    }

    private JsonElement deleteProductImage(JsonObject b, String token, String host) {
        Product p = ownProduct(auth(token), integer(b, "product_id"));
        if (!p.image.isEmpty()) d.images.remove(p.image);
        p.image = "";
        return d.categoriesJson(d.categories.get(p.categoryId).canteenId, host);
    }

    private JsonElement deleteProduct(JsonObject b, String token, String host) {
        Product p = ownProduct(auth(token), integer(b, "product_id"));
        if (!p.image.isEmpty()) d.images.remove(p.image);
        d.products.remove(p.id);
        for (Student s : d.students.values()) s.forbidden.remove(p.id);
        return d.categoriesJson(d.categories.get(p.categoryId).canteenId, host);
    }

    static String imageExtension(byte[] b) {
        if (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P') return "png";
        if (b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "jpg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "gif";
        if (b.length > 11 && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "webp";
        return "bin";
    }

    // ---------------------------------------------------------------- students

    private JsonElement forbiddenProducts(JsonObject b, String token) {
        auth(token);
        JsonArray ids = new JsonArray();
        Student s = d.student(str(b, "student_unique_id"));
        if (s != null) for (int id : s.forbidden) if (d.products.containsKey(id)) ids.add(id);
        return ids;
    }

    /** The card id is card_id (or cardId, card, or the body's first text); another school's card is unknown too. */
    private JsonElement walletByCard(JsonObject b, String token, String host) {
        User u = auth(token);
        String card = "";
        for (String k : new String[]{"card_id", "cardId", "card", "card_number"}) if (!str(b, k).isEmpty()) { card = str(b, k); break; }
        if (card.isEmpty()) {
            for (Map.Entry<String, JsonElement> e : b.entrySet()) {
                if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isString()) { card = e.getValue().getAsString(); break; }
            }
        }
        Student s = d.studentByCard(card);
        int school = d.canteens.get(u.canteens.get(0)).schoolId;
        JsonObject o = d.studentJson(s != null && s.schoolId == school ? s : null);
        o.addProperty("student_profile_image", imageUrl(o.get("student_profile_image").getAsString(), host));
        return o;
    }

    // ---------------------------------------------------------------- orders and bookings

    /** -3 when an item is not sold here, lacks stock, or is forbidden for the student; else 1. */
    private int checkItems(int canteenId, Student s, List<Item> items) {
        if (items.isEmpty()) return -3;
        Map<Integer, Integer> wanted = new LinkedHashMap<>();
        for (Item i : items) wanted.merge(i.productId, i.qty, Integer::sum);
        for (Map.Entry<Integer, Integer> e : wanted.entrySet()) {
            Product p = d.products.get(e.getKey());
            if (p == null || d.categories.get(p.categoryId).canteenId != canteenId) return -3;
            if (p.stock < e.getValue() || s.forbidden.contains(p.id)) return -3;
        }
        return 1;
    }

    /** -1 over the left daily limit, -2 over the balance, else takes the amount from both and the items from stock. */
    private int charge(Student s, double amount, List<Item> items) {
        if (amount > s.leftLimit + 0.001) return -1;
        if (amount > s.balance + 0.001) return -2;
        s.leftLimit = round2(s.leftLimit - amount);
        s.balance = round2(s.balance - amount);
        for (Item i : items) d.products.get(i.productId).stock -= i.qty;
        return 1;
    }

    private void refund(Student s, double amount, List<Item> items) {
        s.balance = round2(s.balance + amount);
        s.leftLimit = round2(Math.min(s.dailyLimit, s.leftLimit + amount));
        for (Item i : items) {
            Product p = d.products.get(i.productId);
            if (p != null) p.stock += i.qty;
        }
    }

    /** model/CanteenOrder.kt as a reply. */
    private JsonObject orderReply(JsonObject b, Order o, int canteenId, Student s, int code) {
        JsonObject r = b.deepCopy();
        r.addProperty("canteen_order_id", o == null ? 0 : o.id);
        r.addProperty("canteen_id", canteenId);
        if (s != null) r.addProperty("student_unique_id", s.uniqueId);
        if (o != null) {
            r.addProperty("order_made_by", o.madeBy);
            r.addProperty("billing_made_by", o.billedBy);
            r.addProperty("order_amount", round2(o.amount));
            r.addProperty("vat_amount", round2(o.vatAmount));
            r.addProperty("vat_percentage", (int) Math.round(o.vatPercent));
            r.addProperty("is_paid", o.paid);
            r.addProperty("order_completed", o.completed);
        }
        r.addProperty("response_code", code);
        r.addProperty("daily_left_limit", s == null ? 0.0 : round2(s.leftLimit));
        r.addProperty("balance_amount", s == null ? 0.0 : round2(s.balance));
        if (!r.has("canteenOrderItems")) r.add("canteenOrderItems", new JsonArray());
        return r;
    }

    /** order_amount (the sum of the shelf prices the app shows) is what the student pays; vat_amount and vat_percentage are kept as sent. */
    private JsonElement insertOrder(JsonObject b, String token) {
        User u = auth(token);
        int canteenId = canteen(u, integer(b, "canteen_id"));
        if (integer(b, "canteen_order_id") > 0) throw new ApiError(400, "A stored order cannot be changed");
        Student s = d.student(str(b, "student_unique_id"));
        if (s == null) throw new ApiError(400, "Unknown student " + str(b, "student_unique_id"));
        List<Item> items = new ArrayList<>();
        if (b.has("canteenOrderItems") && b.get("canteenOrderItems").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("canteenOrderItems")) {
                JsonObject i = e.getAsJsonObject();
                if (integer(i, "product_quantity") <= 0) continue;
                Product p = d.products.get(integer(i, "product_id"));
                double price = has(i, "product_price") ? dbl(i, "product_price") : (p == null ? 0 : p.price);
                String name = p != null ? p.name : str(i, "product_name");
                items.add(d.item(integer(i, "product_id"), name, price, integer(i, "product_quantity")));
            }
        }
        int code = checkItems(canteenId, s, items);
        double amount = round2(dbl(b, "order_amount") > 0 ? dbl(b, "order_amount") : total(items));
        if (code == 1) code = charge(s, amount, items);
        if (code != 1) return orderReply(b, null, canteenId, s, code);
        Order o = new Order();
        o.id = d.nextOrderId();
        o.number = d.nextOrderNumber();
        o.canteenId = canteenId;
        o.studentUid = s.uniqueId;
        o.madeBy = integer(b, "order_made_by") > 0 ? integer(b, "order_made_by") : u.id;
        o.billedBy = integer(b, "billing_made_by") > 0 ? integer(b, "billing_made_by") : u.id;
        o.paid = !has(b, "is_paid") || bool(b, "is_paid");
        o.completed = !has(b, "order_completed") || bool(b, "order_completed");
        o.status = o.completed ? 3 : 1;
        o.amount = amount;
        o.vatAmount = round2(dbl(b, "vat_amount"));
        o.vatPercent = dbl(b, "vat_percentage");
        o.created = o.modified = LocalDateTime.now().withSecond(0).withNano(0);
        o.items = items;
        d.orders.put(o.id, o);
        return orderReply(b, o, canteenId, s, 1);
    }

    private JsonElement canteenOrders(JsonObject b, String token, String host) {
        int canteenId = canteen(auth(token), integer(b, "canteen_id"));
        List<Order> list = new ArrayList<>();
        for (Order o : d.orders.values()) if (o.canteenId == canteenId) list.add(o);
        list.sort(Comparator.comparing((Order o) -> o.created).thenComparing(o -> o.id).reversed());
        JsonArray a = new JsonArray();
        for (Order o : list) a.add(d.orderJson(o, host));
        JsonObject r = new JsonObject();
        r.add("canteenOrders", a);
        return r;
    }

    /** when 0: bookings for today (earliest first); 1: after today (earliest first); -1: before today (latest first). */
    private JsonElement bookings(JsonObject b, String token, String host, int when) {
        int canteenId = canteen(auth(token), integer(b, "canteen_id"));
        LocalDate today = LocalDate.now();
        List<Booking> list = new ArrayList<>();
        for (Booking x : d.bookings.values()) {
            if (x.canteenId == canteenId && Integer.signum(x.created.toLocalDate().compareTo(today)) == when) list.add(x);
        }
        Comparator<Booking> byTime = Comparator.comparing((Booking x) -> x.created).thenComparing(x -> x.id);
        list.sort(when < 0 ? byTime.reversed() : byTime);
        JsonArray a = new JsonArray();
        for (Booking x : list) a.add(d.bookingJson(x, host));
        JsonObject r = new JsonObject();
        r.add("canteenOrders", a);
        return r;
    }

    private Booking ownBooking(User u, int bookingId) {
        Booking x = d.bookings.get(bookingId);
        if (x == null) throw new ApiError(404, "No booking " + bookingId);
        if (!u.canteens.contains(x.canteenId)) throw new ApiError(403, "Booking " + bookingId + " is not of your canteens");
        u.currentCanteen = x.canteenId;
        return x;
    }

    /** Moves a booking to a status, charging when it becomes accepted (1..3 from 0/-1/-2) and refunding when an accepted one is declined, canceled or reset. */
    private int moveBooking(Booking x, int status, User u) {
        boolean wasPaid = x.status >= 1, paid = status >= 1;
        Student s = d.student(x.studentUid);
        if (paid && !wasPaid) {
            int code = checkItems(x.canteenId, s, x.items);
            if (code == 1) code = charge(s, x.amount, x.items);
            if (code != 1) return code;
            x.status = status;
            Order o = d.orders.get(x.orderId);
            if (o == null) o = d.orderFromBooking(x, u.id, LocalDateTime.now().withSecond(0).withNano(0));
            o.paid = true;
        } else if (!paid && wasPaid) {
            refund(s, x.amount, x.items);
            Order o = d.orders.get(x.orderId);
            if (o != null) o.paid = false;
        }
        x.status = status;
        x.modified = LocalDateTime.now().withSecond(0).withNano(0);
        Order o = d.orders.get(x.orderId);
        if (o != null) {
            o.status = status;
            o.completed = status == 3;
            o.modified = x.modified;
        }
        return 1;
    }

    private JsonObject bookingReply(Booking x, int code) {
        JsonObject b = new JsonObject();
        b.addProperty("student_unique_id", x.studentUid);
        b.addProperty("order_amount", round2(x.amount));
        b.addProperty("vat_amount", round2(x.vatAmount));
        b.addProperty("vat_percentage", (int) VAT_PERCENT);
        JsonArray items = new JsonArray();
        for (Item i : x.items) {
            JsonObject c = new JsonObject();   // model/DataStudentCart.kt
            c.addProperty("student_unique_id", x.studentUid);
            c.addProperty("product_id", i.productId);
            c.addProperty("product_quantity", i.qty);
            c.addProperty("product_price", i.price);
            Product p = d.products.get(i.productId);
            c.addProperty("base_price", p == null ? 0.0 : p.basePrice);
            c.addProperty("cart_id", 0);
            c.addProperty("product_name", i.name);
            items.add(c);
        }
        b.add("canteenOrderItems", items);
        return orderReply(b, d.orders.get(x.orderId), x.canteenId, d.student(x.studentUid), code);
    }

    /** is_accepted true: a pending booking is charged as an order is (same codes) and goes in progress (1); false: a pending one is declined (-1). A booking not pending: code 0. */
    private JsonElement bookingResponse(JsonObject b, String token) {
        User u = auth(token);
        Booking x = ownBooking(u, integer(b, "order_booking_id"));
        if (x.status != 0) return bookingReply(x, 0);
        int code = moveBooking(x, bool(b, "is_accepted") ? 1 : -1, u);
        return bookingReply(x, code);
    }

    /** Sets the status sent (isAccepted: -2..3) on orderBookingId, with the money rules of moveBooking. */
    private JsonElement updateBookingStatus(JsonObject b, String token) {
        User u = auth(token);
        Booking x = ownBooking(u, integer(b, "orderBookingId"));
        int status = integer(b, "isAccepted");
        if (status < -2 || status > 3) throw new ApiError(400, "Unknown status " + status);
        return bookingReply(x, moveBooking(x, status, u));
    }

    /** canteen_balance: the canteen's paid orders (not declined or canceled); seller_balance: those of them billed by the signed-in seller. */
    private JsonElement walletBalance(JsonObject b, String token) {
        User u = auth(token);
        int canteenId = canteen(u, integer(b, "canteen_id"));
        double all = 0, mine = 0;
        for (Order o : d.orders.values()) {
            if (o.canteenId != canteenId || !o.paid || o.status < 0) continue;
            all += o.amount;
            if (o.billedBy == u.id) mine += o.amount;
        }
        JsonObject r = new JsonObject();
        r.addProperty("canteen_balance", round2(all));
        r.addProperty("seller_balance", round2(mine));
        return r;
    }

    private JsonElement canteensOfSeller(String token) {
        User u = auth(token);
        JsonArray a = new JsonArray();
        for (int id : u.canteens) a.add(d.canteenJson(d.canteens.get(id), u));
        return a;
    }

    // ---------------------------------------------------------------- invoice

    /** The lines of order N's invoice, or null for an unknown order. */
    List<String> invoiceLines(int orderId) {
        Order o = d.orders.get(orderId);
        if (o == null) return null;
        Student s = d.students.get(o.studentUid);
        Canteen c = d.canteens.get(o.canteenId);
        User seller = d.users.get(o.billedBy);
        List<String> l = new ArrayList<>();
        l.add("TAX INVOICE");
        l.add(d.schoolName + " - " + (c == null ? "" : c.name));
        l.add("");
        l.add("Order number: " + o.number + (o.preOrder ? " (pre-order)" : ""));
        l.add("Date: " + o.created.format(DATE_TIME));
        l.add("Student: " + (s == null ? "" : s.fullName + " (" + s.levels() + ")"));
        l.add("Card: " + (s == null ? "" : s.card));
        if (seller != null) l.add("Seller: " + seller.userName());
        l.add("");
        l.add(String.format(Locale.ROOT, "%-28s %5s %10s %10s", "Item", "Qty", "Price", "Amount"));
        for (Item i : o.items) {
            l.add(String.format(Locale.ROOT, "%-28s %5d %10.2f %10.2f", cut(i.name, 28), i.qty, i.price, round2(i.price * i.qty)));
        }
        l.add("");
        l.add(String.format(Locale.ROOT, "%-45s %10.2f SAR", "Subtotal", round2(o.amount - o.vatAmount)));
        l.add(String.format(Locale.ROOT, "%-45s %10.2f SAR", "VAT (" + fmtPercent(o.vatPercent) + " %)", round2(o.vatAmount)));
        l.add(String.format(Locale.ROOT, "%-45s %10.2f SAR", "Total", round2(o.amount)));
        l.add("");
        l.add("Paid from the student's wallet: " + (o.paid ? "yes" : "no"));
        return l;
    }

    private static String cut(String s, int n) { return s.length() <= n ? s : s.substring(0, n - 1) + "."; }

    private static String fmtPercent(double p) { return p == Math.rint(p) ? String.valueOf((long) p) : String.valueOf(p); }

    private static String normMobileDigits(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '0' && c <= '9') b.append(c);
            else if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + (c - '\u0660')));
        }
        return b.toString();
    }
}
