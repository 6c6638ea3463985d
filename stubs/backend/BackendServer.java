// Stands in for the app's backend (the /api/v1/ service with its SMS gateway, the highway network's
// toll passes, the payment agreement services and the e-invoice platform); all state is in memory.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    static final String CMB_BIND_PATH = "/mobilehtml/DebitCard/M_NetPay/OneNetRegister/NP_BindCard.aspx";
    private static final String[] VEHICLE_FIELDS = {"vehicle_class", "owner", "address", "func_type",
            "factory_code", "vehicle_code", "engine_code"};
    private static final Pattern API_NAMES = Pattern.compile("verifycode|user/(register|login|forgetpass|changepass"
            + "|changeinfo)|vehicle/(list|check|bind|change|delete)|pay/sign(in|out)|traffic/bill|invoice/(list|issue|history)");
    private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final int PAGE_SIZE = 10;

    private static final Object lock = new Object();
    private static final Random random = new Random();
    private static HttpServer server;

    private static final Map<String, User> users = new HashMap<>();         // by phone
    private static final Map<String, String> tokens = new HashMap<>();      // token -> phone
    private static final Map<String, String> smsCodes = new HashMap<>();    // phone -> code
    private static final Map<String, Vehicle> vehicles = new LinkedHashMap<>(); // "PLATE/color"
    private static final List<Pass> passes = new ArrayList<>();             // newest exit first
    private static final List<JSONObject> invoices = new ArrayList<>();     // newest first
    private static final Map<String, String> invoiceOwners = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();       // served by path
    private static int serial;

    private static class User {
        String phone, name, password, avatar = "";
    }

    private static class Vehicle {
        String key, owner;
        JSONObject info = new JSONObject();
        byte[] licencePhoto, licenceSubPhoto;
        int signType, pendingSignType;
    }

    private static class Pass {
        String vehicleKey, invoiceId;
        int fee;
        JSONObject bill;
    }

    private static class Refusal extends Exception {
        final int code;

        Refusal(int code) {
            this.code = code;
        }
    }

    private BackendServer() {
    }

    /** Starts listening on the host and port of the base URL (the setting) unless already started. */
    public static synchronized void start(String baseUrl) {
        if (server != null) return;
        URI uri = URI.create(baseUrl);
        try {
            server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Forgets every user, code, vehicle, pass, invoice and agreement. */
    public static void reset() {
        synchronized (lock) {
            users.clear();
            tokens.clear();
            smsCodes.clear();
            vehicles.clear();
            passes.clear();
            invoices.clear();
            invoiceOwners.clear();
            files.clear();
            serial = 0;
        }
    }

    /** The SMS gateway: the code last sent to the phone and not used yet, or null. */
    public static String lastSmsCode(String phone) {
        synchronized (lock) {
            return smsCodes.get(phone);
        }
    }

    /**
     * The highway network reports a pass (times as yyyy-MM-dd HH:mm:ss, fee in fen). It is paid
     * through the plate's payment agreement when it has one. Returns the order number.
     */
    public static String recordPass(String plate, int color, String entryStation, String entryTime,
                                    String exitStation, String exitTime, int fee) {
        synchronized (lock) {
            try {
                Pass pass = new Pass();
                pass.vehicleKey = plate.toUpperCase() + "/" + color;
                pass.fee = fee;
                Vehicle vehicle = vehicles.get(pass.vehicleKey);
                int payType = vehicle == null ? 0 : vehicle.signType;
                String orderNo = String.format(Locale.US, "%012d", ++serial);
                pass.bill = new JSONObject().put("vehicle_plate", plate.toUpperCase()).put("vehicle_color", color)
                        .put("entrance_no", "").put("enroad_name", "").put("enstation_name", entryStation)
                        .put("en_time", entryTime).put("extrance_no", "").put("exroad_name", "")
                        .put("exstation_name", exitStation).put("ex_time", exitTime)
                        .put("pay_type", payType).put("order_no", orderNo).put("pay_status", payType == 0 ? 0 : 1)
                        .put("total_money", String.valueOf(fee)).put("actual_money", String.valueOf(fee))
                        .put("discount_money", "0").put("pay_time", payType == 0 ? "" : exitTime)
                        .put("pay_no", payType == 0 ? "" : "P" + orderNo).put("bank_type", payType == 3 ? "招商银行" : "");
                int at = 0;
                while (at < passes.size() && passes.get(at).bill.getString("ex_time").compareTo(exitTime) >= 0) at++;
                passes.add(at, pass);
                return orderNo;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The payment service reports that the user signed the agreement of this type (1 WeChat,
     * 2 Alipay, 3 CMB) that pay/signin asked for. False when no such signing is waiting.
     */
    public static boolean completeSigning(String plate, int signType) {
        synchronized (lock) {
            boolean done = false;
            for (Vehicle vehicle : vehicles.values()) {
                if (vehicle.info.optString("vehicle_plate").equalsIgnoreCase(plate)
                        && vehicle.pendingSignType == signType) {
                    vehicle.signType = signType;
                    vehicle.pendingSignType = 0;
                    done = true;
                }
            }
            return done;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
            synchronized (lock) {
                if (path.startsWith("/api/v1/") && API_NAMES.matcher(path.substring(8)).matches()) {
                    JSONObject answer = new JSONObject();
                    try {
                        Map<String, String> params = new HashMap<>();
                        Map<String, byte[]> uploads = new HashMap<>();
                        readParams(exchange.getRequestHeaders().getFirst("Content-Type"), body, params, uploads);
                        Object data = api(path.substring(8), params, uploads,
                                exchange.getRequestHeaders().getFirst("Token"), host);
                        answer.put("code", 10000).put("data", data);
                    } catch (Refusal refusal) {
                        answer.put("code", refusal.code);
                    } catch (JSONException | NumberFormatException e) {
                        answer.put("code", 10014);
                    }
                    send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                } else if (path.equals(CMB_BIND_PATH)) {
                    // The bank's signing page takes the card holder's details and concludes the
                    // agreement there. This stub serves only a fixed page with no form, and no
                    // request to it changes a vehicle. A signing that pay/signin left pending
                    // takes effect only when completeSigning is called with the same plate and
                    // type.
                    send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                            + "<title>一卡通免密支付签约</title></head><body><h3>一卡通免密支付签约</h3>"
                            + "<p>请在银行完成签约。</p></body></html>").getBytes(StandardCharsets.UTF_8));
                } else if (files.containsKey(path)) {
                    send(exchange, 200, path.endsWith(".pdf") ? "application/pdf" : "image/jpeg", files.get(path));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", new byte[0]);
        }
    }

    private static Object api(String name, Map<String, String> p, Map<String, byte[]> uploads, String token,
                              String host) throws Refusal, JSONException {
        switch (name) {
            case "verifycode": sendCode(need(p, "phone"), need(p, "model")); return null;
            case "user/register": register(p); return null;
            case "user/login": return login(p);
            case "user/forgetpass": resetPassword(p); return null;
            default: break;
        }
        if (token == null) throw new Refusal(10003);
        User user = users.get(tokens.get(token));
        if (user == null) throw new Refusal(10002);
        switch (name) {
            case "user/changepass":
                check(user.phone.equals(need(p, "phone")), 10014);
                check(user.password.equals(need(p, "password")), 10001);
                user.password = need(p, "newpassword");
                tokens.values().remove(user.phone);
                return null;
            case "user/changeinfo": return changeInfo(user, p, uploads.get("avatar"), host);
            case "vehicle/list": return listVehicles(user);
            case "vehicle/check":
                check(!vehicles.containsKey(vehicleKey(need(p, "vehicle_plate"), need(p, "vehicle_color"))), 10014);
                return null;
            case "vehicle/bind": bindVehicle(user, p, uploads); return null;
            case "vehicle/change": fillVehicle(ownVehicle(user, p), p); return null;
            case "vehicle/delete": vehicles.values().remove(ownVehicle(user, p)); return null;
            case "pay/signin": return signIn(ownVehicle(user, p), need(p, "sign_type"), host);
            case "pay/signout":
                Vehicle vehicle = ownVehicle(user, p);
                check(vehicle.signType != 0, 10014);
                vehicle.signType = 0;
                return null;
            case "traffic/bill": return bills(ownVehicle(user, p), p.get("last_index"));
            case "invoice/list": return unbilledPasses(user);
            case "invoice/issue": issueInvoice(user, p, host); return null;
            default: return history(user, p.get("id"));
        }
    }

    private static void sendCode(String phone, String model) throws Refusal {
        boolean exists = users.containsKey(phone);
        check(model.matches("[012]"), 10014);
        check(!model.equals("0") || !exists, 10004);
        check(model.equals("0") || exists, 10012);
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        // A real SMS gateway sends this code to the phone as a text message. This stub only prints
        // it to standard output, and a caller can also read it back through lastSmsCode until
        // register, login or forgetpass uses it up.
        System.out.println("SMS to " + phone + ": verification code " + code);
    }

    private static void useCode(String phone, String code) throws Refusal {
        check(code.equals(smsCodes.get(phone)), 10005);
        smsCodes.remove(phone);
    }

    private static void register(Map<String, String> p) throws Refusal {
        User user = new User();
        user.phone = need(p, "phone");
        user.password = need(p, "password");
        user.name = p.containsKey("name") ? p.get("name") : "";
        check(!users.containsKey(user.phone), 10004);
        useCode(user.phone, need(p, "code"));
        users.put(user.phone, user);
    }

    private static JSONObject login(Map<String, String> p) throws Refusal, JSONException {
        User user = users.get(need(p, "phone"));
        if (p.containsKey("password")) {
            check(user != null && user.password.equals(p.get("password")), 10001);
        } else {
            check(user != null, 10012);
            useCode(user.phone, need(p, "code"));
        }
        tokens.values().remove(user.phone);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.phone);
        return new JSONObject().put("token", token).put("name", user.name).put("avatar", user.avatar);
    }

    private static void resetPassword(Map<String, String> p) throws Refusal {
        User user = users.get(need(p, "phone"));
        check(user != null, 10012);
        String password = need(p, "newpassword");
        useCode(user.phone, need(p, "code"));
        user.password = password;
        tokens.values().remove(user.phone);
    }

    private static JSONObject changeInfo(User user, Map<String, String> p, byte[] avatar, String host)
            throws JSONException {
        if (p.containsKey("name")) user.name = p.get("name");
        if (avatar != null && avatar.length > 0) {
            String path = "/avatar/" + (++serial) + ".jpg";
            files.put(path, avatar);
            user.avatar = host + path;
        }
        return new JSONObject().put("avatar", user.avatar).put("name", user.name);
    }

    private static String vehicleKey(String plate, String color) throws Refusal {
        check(color.matches("[0-6]"), 10014);
        return plate.toUpperCase() + "/" + color;
    }

    private static Vehicle ownVehicle(User user, Map<String, String> p) throws Refusal {
        Vehicle vehicle = vehicles.get(vehicleKey(need(p, "vehicle_plate"), need(p, "vehicle_color")));
        check(vehicle != null && vehicle.owner.equals(user.phone), 10014);
        return vehicle;
    }

    private static void fillVehicle(Vehicle vehicle, Map<String, String> p) throws Refusal, JSONException {
        check(need(p, "vehicle_capacity").matches("[1-9][0-9]*"), 10014);
        for (String field : VEHICLE_FIELDS) need(p, field);
        vehicle.info.put("vehicle_capacity", Integer.parseInt(p.get("vehicle_capacity")))
                .put("vehicle_flag", p.get("vehicle_flag")).put("invoice_cardno", p.get("invoice_cardno"));
        for (String field : VEHICLE_FIELDS) vehicle.info.put(field, p.get(field));
    }

    private static void bindVehicle(User user, Map<String, String> p, Map<String, byte[]> uploads)
            throws Refusal, JSONException {
        String key = vehicleKey(need(p, "vehicle_plate"), need(p, "vehicle_color"));
        check(!vehicles.containsKey(key), 10014);
        Vehicle vehicle = new Vehicle();
        vehicle.key = key;
        vehicle.owner = user.phone;
        vehicle.licencePhoto = uploads.get("license_pic1");
        vehicle.licenceSubPhoto = uploads.get("license_pic2");
        check(vehicle.licencePhoto != null && vehicle.licencePhoto.length > 0
                && vehicle.licenceSubPhoto != null && vehicle.licenceSubPhoto.length > 0, 10014);
        vehicle.info.put("vehicle_plate", p.get("vehicle_plate").toUpperCase())
                .put("vehicle_color", Integer.parseInt(p.get("vehicle_color")));
        fillVehicle(vehicle, p);
        vehicles.put(key, vehicle);
    }

    private static JSONArray listVehicles(User user) throws JSONException {
        JSONArray list = new JSONArray();
        for (Vehicle vehicle : vehicles.values()) {
            if (vehicle.owner.equals(user.phone)) {
                list.put(new JSONObject(vehicle.info.toString()).put("sign_type", vehicle.signType));
            }
        }
        return list;
    }

    private static JSONObject signIn(Vehicle vehicle, String signType, String host) throws Refusal, JSONException {
        check(signType.matches("[123]"), 10014);
        int type = Integer.parseInt(signType);
        if (vehicle.signType == type) return new JSONObject().put("signed", 0);
        vehicle.pendingSignType = type;
        String url;
        try {
            url = host + "/pay/sign?type=" + type + "&vehicle_plate="
                    + URLEncoder.encode(vehicle.info.getString("vehicle_plate"), "UTF-8")
                    + "&vehicle_color=" + vehicle.info.getInt("vehicle_color");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return new JSONObject().put("signed", 1).put("signUrl", url);
    }

    /** The page after the item whose key equals after (the first page when after is empty). */
    private static JSONArray page(List<JSONObject> items, String key, String after) throws JSONException {
        int start = 0;
        if (after != null && !after.isEmpty()) {
            start = items.size();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getString(key).equals(after)) start = i + 1;
            }
        }
        JSONArray page = new JSONArray();
        for (int i = start; i < items.size() && i < start + PAGE_SIZE; i++) page.put(items.get(i));
        return page;
    }

    private static JSONArray bills(Vehicle vehicle, String lastIndex) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Pass pass : passes) {
            if (pass.vehicleKey.equals(vehicle.key)) list.add(pass.bill);
        }
        return page(list, "order_no", lastIndex);
    }

    private static List<Pass> unbilled(User user) {
        List<Pass> list = new ArrayList<>();
        for (Pass pass : passes) {
            Vehicle vehicle = vehicles.get(pass.vehicleKey);
            if (pass.invoiceId == null && vehicle != null && vehicle.owner.equals(user.phone)) list.add(pass);
        }
        return list;
    }

    private static JSONArray unbilledPasses(User user) throws JSONException {
        JSONArray list = new JSONArray();
        for (Pass pass : unbilled(user)) {
            JSONObject bill = pass.bill;
            list.put(new JSONObject().put("trade_no", bill.getString("order_no")).put("total_fee", pass.fee)
                    .put("ex_time", bill.getString("ex_time")).put("en_station", bill.getString("enstation_name"))
                    .put("ex_station", bill.getString("exstation_name"))
                    .put("vehicle_plate", bill.getString("vehicle_plate")));
        }
        return list;
    }

    private static void issueInvoice(User user, Map<String, String> p, String host) throws Refusal, JSONException {
        String name = need(p, "taxpayer_name");
        need(p, "email");
        Set<String> orders = new LinkedHashSet<>();
        for (String order : need(p, "order_list").split(",")) orders.add(order);
        List<Pass> chosen = new ArrayList<>();
        int total = 0;
        for (Pass pass : unbilled(user)) {
            if (orders.contains(pass.bill.getString("order_no"))) {
                chosen.add(pass);
                total += pass.fee;
            }
        }
        check(chosen.size() == orders.size(), 10014);
        String id = String.valueOf(++serial);
        String url = host + "/invoice/" + id + ".pdf";
        String code = String.format(Locale.US, "%012d", (long) (random.nextDouble() * 1e12));
        String number = String.format(Locale.US, "%08d", Integer.parseInt(id));
        JSONObject invoice = new JSONObject().put("id", id).put("invoice_code", code).put("invoice_no", number)
                .put("issue_date", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()))
                .put("taxpayer_name", name).put("taxpayer_no", p.get("taxpayer_no")).put("email", p.get("email"))
                .put("total_fee", String.valueOf(total)).put("order_list", p.get("order_list"))
                .put("sp_url", url).put("pdf_url", url).put("status", "1");
        for (Pass pass : chosen) pass.invoiceId = id;
        invoices.add(0, invoice);
        invoiceOwners.put(id, user.phone);
        files.put("/invoice/" + id + ".pdf", pdf(String.format(Locale.US, "Invoice code %s  No. %s  Total %d.%02d CNY",
                code, number, total / 100, total % 100)));
    }

    private static JSONArray history(User user, String after) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject invoice : invoices) {
            if (user.phone.equals(invoiceOwners.get(invoice.getString("id")))) list.add(invoice);
        }
        return page(list, "id", after);
    }

    /** A one-page PDF showing one line of ASCII text. */
    private static byte[] pdf(String text) {
        String stream = "BT /F1 14 Tf 50 780 Td (" + text + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefAt = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xrefAt).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void check(boolean ok, int code) throws Refusal {
        if (!ok) throw new Refusal(code);
    }

    private static String need(Map<String, String> p, String key) throws Refusal {
        String value = p.get(key);
        check(value != null && !value.isEmpty(), 10014);
        return value;
    }

    /** A JSON body, or multipart/form-data with file parts (by name) and text parts. */
    private static void readParams(String type, byte[] body, Map<String, String> params, Map<String, byte[]> uploads)
            throws JSONException {
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0 || !part.endsWith("\r\n")) continue;
                String head = part.substring(0, headEnd);
                Matcher name = PART_NAME.matcher(head);
                if (!name.find()) continue;
                byte[] value = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=")) {
                    uploads.put(name.group(1), value);
                } else {
                    params.put(name.group(1), new String(value, StandardCharsets.UTF_8));
                }
            }
        } else if (body.length > 0) {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.getString(key));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
