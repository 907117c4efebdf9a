// A stand-in for the canteen's backend server, written for this project because the real one can't be had: its in-memory data, loaded from seed.json, and the JSON shapes of the app's models.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The server's data. Everything lives in these maps; nothing is written back to disk. The JSON
 * shapes at the bottom use the app's model field names (Gson default naming).
 */
final class CanteenData {
    /** How dates go out (created, modified): English day and month names, which the app's Constants.convertToAr turns into Arabic, e.g. "Mon, 05 Jan 2026 10:15". */
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm", Locale.ENGLISH);
    static final double VAT_PERCENT = 15.0;

    static final class User {
        int id;
        String uniqueId, first, second, third, fourth, mobile, email, identity, password;
        List<Integer> canteens = new ArrayList<>();
        boolean blocked;
        String blockedMessage = "", blockedMessageAr = "";
        String pendingOtp;          // the last OTP sent and not yet used
        boolean otpVerified;        // checkOTP matched; setPassword may now store a password
        int currentCanteen;         // the canteen the user's requests last named (sign-in resets it to the first)
        Map<String, Device> devices = new LinkedHashMap<>();

        String userName() {
            StringBuilder b = new StringBuilder();
            for (String s : new String[]{first, second, third, fourth}) {
                if (s != null && !s.isEmpty()) b.append(b.length() > 0 ? " " : "").append(s);
            }
            return b.toString();
        }
    }

    static final class Device {
        String id, pushToken = "", appVersion = "", osVersion = "", lang = "";
        boolean loggedOut;
        Device(String id) { this.id = id; }
    }

    static final class Session {
        final String token; final int userId; final String deviceId;
        Session(String token, int userId, String deviceId) { this.token = token; this.userId = userId; this.deviceId = deviceId; }
    }

    static final class Canteen { int id, schoolId; String name; }

    static final class Student {
        int id, parentId, section, schoolId;
        String uniqueId, name, fullName, card, level, levelAr, grade, gradeAr, profileImage = "";
        double balance, dailyLimit, leftLimit;
        LocalDate limitDay;                      // the day leftLimit belongs to
        Set<Integer> forbidden = new LinkedHashSet<>();

        String levels() { return level + " - " + grade; }
        String levelsAr() { return levelAr + " - " + gradeAr; }
    }

    static final class Category { int id, canteenId; String name, nameAr; }

    static final class Product {
        int id, categoryId, stock, calories;
        String name = "", description = "", code = "", color = "", image = "";  // image: a name under /images/, or ""
        double price, basePrice;
    }

    /** One line of an order or a booking; name and price are kept as sold. */
    static final class Item {
        int id, productId, qty;
        String name;
        double price;
    }

    static final class Order {
        int id, canteenId, madeBy, billedBy, status, bookingId;
        String number, studentUid;
        boolean paid = true, completed = true, preOrder;
        double amount, vatAmount, vatPercent = VAT_PERCENT;
        LocalDateTime created, modified;
        List<Item> items = new ArrayList<>();
    }

    static final class Booking {
        int id, canteenId, status, orderId;
        String number, studentUid;
        double amount, vatAmount;
        LocalDateTime created, modified;          // created: the day and time the pre-order is for
        List<Item> items = new ArrayList<>();
    }

    int schoolId;
    String schoolName = "", schoolNameAr = "";
    final Map<Integer, Canteen> canteens = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Student> students = new LinkedHashMap<>();      // by student_unique_id
    final Map<Integer, Category> categories = new LinkedHashMap<>();
    final Map<Integer, Product> products = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<Integer, Booking> bookings = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, byte[]> images = new LinkedHashMap<>();
    int nextItemId = 1;

    // ---------------------------------------------------------------- seed

    static CanteenData load(Path seed) throws IOException {
        JsonObject s = JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        CanteenData d = new CanteenData();
        LocalDate today = LocalDate.now();

        JsonObject school = s.getAsJsonObject("school");
        d.schoolId = integer(school, "school_id");
        d.schoolName = str(school, "school_name");
        d.schoolNameAr = str(school, "school_name_ar");

        for (JsonElement e : s.getAsJsonArray("canteens")) {
            JsonObject o = e.getAsJsonObject();
            Canteen c = new Canteen();
            c.id = integer(o, "canteen_id");
            c.name = str(o, "canteen_name");
            c.schoolId = integer(o, "school_id");
            d.canteens.put(c.id, c);
        }
        for (JsonElement e : s.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = integer(o, "user_id");
            u.uniqueId = str(o, "user_unique_id");
            u.first = str(o, "first_name");
            u.second = str(o, "second_name");
            u.third = str(o, "third_name");
            u.fourth = str(o, "fourth_name");
            u.mobile = str(o, "mobile");
            u.email = str(o, "email");
            u.identity = str(o, "user_identity");
            u.password = has(o, "password") ? o.get("password").getAsString() : null;
            for (JsonElement c : o.getAsJsonArray("canteens")) u.canteens.add(c.getAsInt());
            u.currentCanteen = u.canteens.isEmpty() ? 0 : u.canteens.get(0);
            if (o.has("devices")) for (JsonElement dv : o.getAsJsonArray("devices")) u.devices.put(dv.getAsString(), new Device(dv.getAsString()));
            u.blocked = o.has("blocked") && o.get("blocked").getAsBoolean();
            u.blockedMessage = str(o, "blocked_message");
            u.blockedMessageAr = str(o, "blocked_message_ar");
            d.users.put(u.id, u);
        }
        for (JsonElement e : s.getAsJsonArray("students")) {
            JsonObject o = e.getAsJsonObject();
            Student st = new Student();
            st.id = integer(o, "student_id");
            st.uniqueId = str(o, "student_unique_id");
            st.parentId = integer(o, "parent_id");
            st.card = normCard(str(o, "card_id"));
            st.name = str(o, "student_name");
            st.fullName = str(o, "student_full_name");
            st.level = str(o, "level");
            st.levelAr = str(o, "level_ar");
            st.grade = str(o, "grade");
            st.gradeAr = str(o, "grade_ar");
            st.profileImage = str(o, "image");
            if (!st.profileImage.isEmpty()) d.images.put(st.profileImage, placeholderPng("#5DADE2"));
            st.section = integer(o, "section");
            st.schoolId = d.schoolId;
            st.balance = o.get("balance").getAsDouble();
            st.dailyLimit = o.get("daily_limit").getAsDouble();
            st.leftLimit = o.get("left_limit").getAsDouble();
            st.limitDay = today;
            d.students.put(st.uniqueId, st);
        }
        for (JsonElement e : s.getAsJsonArray("categories")) {
            JsonObject o = e.getAsJsonObject();
            Category c = new Category();
            c.id = integer(o, "category_id");
            c.canteenId = integer(o, "canteen_id");
            c.name = str(o, "category_name");
            c.nameAr = str(o, "category_name_ar");
            d.categories.put(c.id, c);
        }
        for (JsonElement e : s.getAsJsonArray("products")) {
            JsonObject o = e.getAsJsonObject();
            Product p = new Product();
            p.id = integer(o, "product_id");
            p.categoryId = integer(o, "category_id");
            p.name = str(o, "product_name");
            p.description = str(o, "product_description");
            p.basePrice = o.get("base_price").getAsDouble();
            p.price = o.get("product_price").getAsDouble();
            p.stock = integer(o, "product_stock");
            p.calories = integer(o, "product_calories");
            p.code = str(o, "product_code");
            p.color = str(o, "product_color");
            p.image = str(o, "image");
            if (!p.image.isEmpty()) d.images.put(p.image, placeholderPng(p.color));
            d.products.put(p.id, p);
        }
        for (JsonElement e : s.getAsJsonArray("forbidden")) {
            JsonObject o = e.getAsJsonObject();
            Student st = d.students.get(str(o, "student_unique_id"));
            for (JsonElement id : o.getAsJsonArray("product_ids")) st.forbidden.add(id.getAsInt());
        }
        for (JsonElement e : s.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            Order or = new Order();
            or.id = integer(o, "order_id");
            or.number = str(o, "order_number");
            or.canteenId = integer(o, "canteen_id");
            or.studentUid = str(o, "student_unique_id");
            or.madeBy = or.billedBy = integer(o, "billing_made_by");
            or.status = 3;
            or.created = or.modified = when(today, o);
            or.items = d.seedItems(o.getAsJsonArray("items"));
            or.amount = total(or.items);
            or.vatAmount = round2(or.amount * VAT_PERCENT / 100);
            d.orders.put(or.id, or);
        }
        for (JsonElement e : s.getAsJsonArray("bookings")) {
            JsonObject o = e.getAsJsonObject();
            Booking b = new Booking();
            b.id = integer(o, "booking_id");
            b.number = str(o, "order_number");
            b.canteenId = integer(o, "canteen_id");
            b.studentUid = str(o, "student_unique_id");
            b.status = integer(o, "status");
            b.created = b.modified = when(today, o);
            b.items = d.seedItems(o.getAsJsonArray("items"));
            b.amount = total(b.items);
            b.vatAmount = round2(b.amount * VAT_PERCENT / 100);
            d.bookings.put(b.id, b);
        }
        // A seeded booking that was accepted (in progress, prepared, delivered) was paid then:
        // it has its pre-order among the canteen's orders, billed by the canteen's first seller.
        for (Booking b : d.bookings.values()) {
            if (b.status >= 1) {
                int seller = 0;
                for (User u : d.users.values()) if (u.canteens.contains(b.canteenId)) { seller = u.id; break; }
                d.orderFromBooking(b, seller, b.created);
            }
        }
        return d;
    }

    private static LocalDateTime when(LocalDate today, JsonObject o) {
        return LocalDateTime.of(today.plusDays(integer(o, "day_offset")), LocalTime.parse(str(o, "time")));
    }

    private List<Item> seedItems(JsonArray a) {
        List<Item> items = new ArrayList<>();
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            Product p = products.get(integer(o, "product_id"));
            items.add(item(p.id, p.name, p.price, integer(o, "quantity")));
        }
        return items;
    }

    Item item(int productId, String name, double price, int qty) {
        Item i = new Item();
        i.id = nextItemId++;
        i.productId = productId;
        i.name = name;
        i.price = price;
        i.qty = qty;
        return i;
    }

    /** The pre-order that an accepted booking becomes: same number, items and amounts. */
    Order orderFromBooking(Booking b, int seller, LocalDateTime at) {
        Order o = new Order();
        o.id = nextOrderId();
        o.number = b.number;
        o.canteenId = b.canteenId;
        o.studentUid = b.studentUid;
        o.madeBy = o.billedBy = seller;
        o.preOrder = true;
        o.bookingId = b.id;
        o.status = b.status;
        o.completed = b.status == 3;
        o.amount = b.amount;
        o.vatAmount = b.vatAmount;
        o.created = o.modified = at;
        for (Item i : b.items) o.items.add(item(i.productId, i.name, i.price, i.qty));
        orders.put(o.id, o);
        b.orderId = o.id;
        return o;
    }

    int nextOrderId() {
        int max = 0;
        for (int id : orders.keySet()) max = Math.max(max, id);
        return max + 1;
    }

    /** Order and booking numbers share one sequence. */
    String nextOrderNumber() {
        long max = 1000;
        for (Order o : orders.values()) max = Math.max(max, parseLong(o.number));
        for (Booking b : bookings.values()) max = Math.max(max, parseLong(b.number));
        return String.valueOf(max + 1);
    }

    /** A student's left limit belongs to one day; on a later day it is the full daily limit again. */
    Student student(String uid) {
        Student s = uid == null ? null : students.get(uid);
        if (s != null && !LocalDate.now().equals(s.limitDay)) {
            s.limitDay = LocalDate.now();
            s.leftLimit = s.dailyLimit;
        }
        return s;
    }

    Student studentByCard(String card) {
        String c = normCard(card);
        for (Student s : students.values()) if (s.card.equals(c) && !c.isEmpty()) return student(s.uniqueId);
        return null;
    }

    /** "04:a1:b2:c3", "04 A1 B2 C3" and "04A1B2C3" are one card. */
    static String normCard(String card) {
        return card == null ? "" : card.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    }

    /** Mobiles compare by their digits, without a leading 966 or 0 ("+966 50 111 0001" = "0501110001"). */
    static String normMobile(String m) {
        if (m == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : m.toCharArray()) {
            if (c >= '0' && c <= '9') b.append(c);
            else if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + (c - '\u0660')));   // Arabic-Indic digits
        }
        String s = b.toString();
        if (s.startsWith("00966")) s = s.substring(5);
        else if (s.startsWith("966") && s.length() > 10) s = s.substring(3);
        while (s.startsWith("0")) s = s.substring(1);
        return s;
    }

    User userByMobile(String mobile) {
        String m = normMobile(mobile);
        if (m.isEmpty()) return null;
        for (User u : users.values()) if (normMobile(u.mobile).equals(m)) return u;
        return null;
    }

    User userByEmail(String email) {
        if (email == null || email.isBlank()) return null;
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    // ---------------------------------------------------------------- JSON shapes of the app's models

    /** model/Product.kt */
    JsonObject productJson(Product p, String host) {
        JsonObject o = new JsonObject();
        o.addProperty("productId", p.id);
        o.addProperty("productName", p.name);
        o.addProperty("productDescription", p.description);
        o.addProperty("productPrice", p.price);
        o.addProperty("basePrice", p.basePrice);
        o.addProperty("productStock", p.stock);
        o.addProperty("categoryId", p.categoryId);
        o.addProperty("productCode", p.code);
        o.addProperty("productHighlight", false);
        o.addProperty("productShowCatalog", true);
        o.addProperty("productColor", p.color);
        o.addProperty("productCalories", p.calories);
        o.addProperty("productImage", imageUrl(p.image, host));
        o.addProperty("isForbidden", false);
        return o;
    }

    static String imageUrl(String image, String host) {
        return image == null || image.isEmpty() ? "" : "http://" + host + "/images/" + image;
    }

    /** model/ResponseCategories.kt: the canteen's categories, each with its products (never null). */
    JsonObject categoriesJson(int canteenId, String host) {
        JsonArray cats = new JsonArray();
        for (Category c : categories.values()) {
            if (c.canteenId != canteenId) continue;
            JsonObject o = new JsonObject();
            o.addProperty("categoryName", c.name);
            o.addProperty("categoryNameAr", c.nameAr);
            o.addProperty("canteenId", c.canteenId);
            o.addProperty("categoryId", c.id);
            JsonArray ps = new JsonArray();
            for (Product p : products.values()) if (p.categoryId == c.id) ps.add(productJson(p, host));
            o.add("products", ps);
            cats.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("categories", cats);
        return r;
    }

    /** model/DataStudentOrder.kt; an unknown student gives the empty one (student_id 0). */
    JsonObject studentJson(Student s) {
        JsonObject o = new JsonObject();
        o.addProperty("student_unique_id", s == null ? "" : s.uniqueId);
        o.addProperty("parent_id", s == null ? 0 : s.parentId);
        o.addProperty("student_name", s == null ? "" : s.name);
        o.addProperty("student_id", s == null ? 0 : s.id);
        o.addProperty("student_full_name", s == null ? "" : s.fullName);
        o.addProperty("card_id", s == null ? "" : s.card);
        o.addProperty("student_profile_image", s == null ? "" : s.profileImage);
        o.addProperty("student_level", s == null ? "" : s.level);
        o.addProperty("grade", s == null ? "" : s.grade);
        o.addProperty("student_level_ar", s == null ? "" : s.levelAr);
        o.addProperty("grade_ar", s == null ? "" : s.gradeAr);
        o.addProperty("student_section", s == null ? 0 : s.section);
        o.addProperty("school_id", s == null ? 0 : s.schoolId);
        o.addProperty("balance_amount", s == null ? 0.0 : round2(s.balance));
        o.addProperty("daily_withdraw_limit", s == null ? 0.0 : round2(s.dailyLimit));
        o.addProperty("daily_left_limit", s == null ? 0.0 : round2(s.leftLimit));
        return o;
    }

    /** model/CanteenOrderItem.kt, with the product (as it is now, or as sold when deleted) in products. */
    JsonObject itemJson(Item i, int orderId, int bookingId, LocalDateTime at, String host) {
        JsonObject o = new JsonObject();
        o.addProperty("canteenOrderItemID", i.id);
        if (orderId > 0) o.addProperty("canteenOrderID", orderId); else o.add("canteenOrderID", JsonNull.INSTANCE);
        if (bookingId > 0) o.addProperty("orderBookingId", bookingId); else o.add("orderBookingId", JsonNull.INSTANCE);
        o.addProperty("productID", i.productId);
        o.addProperty("modified", at.format(DATE_TIME));
        o.addProperty("created", at.format(DATE_TIME));
        o.addProperty("productPrice", i.price);
        o.addProperty("productQuantity", i.qty);
        JsonArray ps = new JsonArray();
        Product p = products.get(i.productId);
        if (p == null) {
            p = new Product();
            p.id = i.productId;
            p.name = i.name;
            p.price = i.price;
        }
        ps.add(productJson(p, host));
        o.add("products", ps);
        return o;
    }

    /** model/DataCanteenOrder.kt */
    JsonObject orderJson(Order or, String host) {
        Student s = students.get(or.studentUid);
        JsonObject o = new JsonObject();
        o.addProperty("canteenOrderId", or.id);
        o.addProperty("studentName", s == null ? "" : s.fullName);
        o.addProperty("studentLevels", s == null ? "" : s.levels());
        o.addProperty("studentLevelsAr", s == null ? "" : s.levelsAr());
        o.addProperty("preOrder", or.preOrder);
        o.addProperty("isAccepted", or.status);
        o.addProperty("studentId", s == null ? 0 : s.id);
        o.addProperty("orderMadeBy", or.madeBy);
        o.addProperty("billingMadeBy", or.billedBy);
        o.addProperty("isPaid", or.paid);
        o.addProperty("orderAmount", round2(or.amount));
        o.addProperty("orderNumber", or.number);
        o.addProperty("vatPercentage", or.vatPercent);
        o.addProperty("vatAmount", round2(or.vatAmount));
        o.addProperty("orderCompleted", or.completed);
        o.addProperty("modified", or.modified.format(DATE_TIME));
        o.addProperty("created", or.created.format(DATE_TIME));
        o.addProperty("canteenId", or.canteenId);
        JsonArray items = new JsonArray();
        for (Item i : or.items) items.add(itemJson(i, or.id, or.bookingId, or.created, host));
        o.add("canteenOrderItems", items);
        return o;
    }

    /** model/DataOrderBooking.kt */
    JsonObject bookingJson(Booking b, String host) {
        Student s = students.get(b.studentUid);
        JsonObject o = new JsonObject();
        o.addProperty("isAccepted", b.status);
        o.addProperty("orderBookingId", b.id);
        o.addProperty("orderNumber", b.number);
        o.addProperty("studentName", s == null ? "" : s.fullName);
        o.addProperty("studentLevels", s == null ? "" : s.levels());
        o.addProperty("studentLevelsAr", s == null ? "" : s.levelsAr());
        o.addProperty("studentId", s == null ? 0 : s.id);
        o.addProperty("orderMadeBy", s == null ? 0 : s.parentId);
        Order paidOrder = orders.get(b.orderId);
        o.addProperty("billingMadeBy", paidOrder == null ? 0 : paidOrder.billedBy);
        o.addProperty("isPaid", paidOrder != null && paidOrder.paid);
        o.addProperty("orderAmount", round2(b.amount));
        o.addProperty("vatPercentage", VAT_PERCENT);
        o.addProperty("vatAmount", round2(b.vatAmount));
        o.addProperty("orderCompleted", b.status == 3);
        o.addProperty("modified", b.modified.format(DATE_TIME));
        o.addProperty("created", b.created.format(DATE_TIME));
        o.addProperty("canteenId", b.canteenId);
        JsonArray items = new JsonArray();
        for (Item i : b.items) items.add(itemJson(i, b.orderId, b.id, b.created, host));
        o.add("canteenOrderItems", items);
        return o;
    }

    /** model/DataCanteen.kt as GetCanteenToSeller lists it. */
    JsonObject canteenJson(Canteen c, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("is_selected", u.currentCanteen == c.id ? 1 : 0);
        o.addProperty("canteen_id", c.id);
        o.addProperty("user_unique_id", u.uniqueId);
        o.addProperty("school_id", c.schoolId);
        o.addProperty("canteen_name", c.name);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    static double total(List<Item> items) {
        double t = 0;
        for (Item i : items) t += i.price * i.qty;
        return round2(t);
    }

    static double round2(double v) {
        return new BigDecimal(Double.toString(v)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** The shelf price: base price plus 15 % VAT, to the halala. */
    static double priceWithVat(double base) {
        return new BigDecimal(Double.toString(base)).multiply(new BigDecimal("1.15")).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    static long parseLong(String s) {
        try { return Long.parseLong(s.replaceAll("[^0-9]", "")); } catch (RuntimeException e) { return 0; }
    }

    static boolean has(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull();
    }

    static String str(JsonObject o, String k) {
        if (!has(o, k)) return "";
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int integer(JsonObject o, String k) {
        if (!has(o, k)) return 0;
        try { return (int) Math.round(o.get(k).getAsDouble()); } catch (RuntimeException e) { return 0; }
    }

    static double dbl(JsonObject o, String k) {
        if (!has(o, k)) return 0;
        try { return o.get(k).getAsDouble(); } catch (RuntimeException e) { return 0; }
    }

    static boolean bool(JsonObject o, String k) {
        if (!has(o, k)) return false;
        JsonElement e = o.get(k);
        try { return e.getAsBoolean() || "true".equalsIgnoreCase(e.getAsString()) || "1".equals(e.getAsString()); }
        catch (RuntimeException ex) { return false; }
    }

    /** A 96x96 PNG of one colour ("#RRGGBB"), standing for a seeded product's photo. */
    static byte[] placeholderPng(String color) {
        int rgb = 0xCCCCCC;
        try { rgb = Integer.parseInt(color.replace("#", ""), 16); } catch (RuntimeException ignored) { }
        int w = 96, h = 96;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;                                    // filter: none
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16); raw[i++] = (byte) (rgb >> 8); raw[i++] = (byte) rgb;
            }
        }
        Deflater z = new Deflater();
        z.setInput(raw);
        z.finish();
        byte[] buf = new byte[raw.length + 64];
        int n = z.deflate(buf);
        z.end();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] ihdr = {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0};   // 8-bit RGB
        chunk(out, "IHDR", ihdr, ihdr.length);
        chunk(out, "IDAT", buf, n);
        chunk(out, "IEND", new byte[0], 0);
        return out.toByteArray();
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data, int len) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(new byte[]{(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
        out.writeBytes(t);
        out.write(data, 0, len);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data, 0, len);
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
