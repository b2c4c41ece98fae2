/*
 * Replacement for the lender's server, which can't be had here: a small HTTP server on this
 * machine that answers the endpoints the app calls, in the forms the app parses. Loanees, loans,
 * statement rows and notifications live in memory, seeded from lender-data.json, and every answer
 * is computed from that state and the request. The one-time passwords the real server sends by
 * SMS are printed on the console instead (there is no SMS gateway here).
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=lender.LenderServer -Dexec.args="PORT"
 */
package lender;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Each request goes through handle: params merges the URL query and the form body into one map, a
 * token parameter, where present, must be an HS256 JWT signed with the seed's secret, and the path
 * without its leading slash picks a handler in answer, whose null reply becomes a 404. Handlers
 * run while holding the instance lock, as loanee and reset do, so outside calls don't interleave
 * with a request. Loanees are found by record id or id number, or at login by a bound device, and
 * a loan or repayment appends a statement row and a notification.
 */
public class LenderServer {

    /** The keys of a loanee's record as the app reads it. */
    private static final String[] RECORD = {"id", "status", "company", "staff_name", "staff_no", "passwd",
            "telephone", "id_no", "outstanding_balance", "repayment_date", "company_name", "qualify_amount",
            "minimum_amount", "otp", "defaulter"};

    private final String seed;
    private final Random random = new Random();
    private HttpServer http;
    private String secret, smsFrom;
    private JSONArray loanTypes, loanees, statement, notifications;

    public LenderServer(File data) throws IOException, JSONException {
        seed = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        reset();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new LenderServer(new File(args.length > 1 ? args[1] : "stubs/server/lender-data.json")).start(port);
        System.out.println("Lender server replacement on http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
    }

    /** Puts every loanee, loan, statement row and notification back to the seed. */
    public synchronized void reset() throws JSONException {
        JSONObject data = new JSONObject(seed);
        secret = data.getString("secret");
        smsFrom = data.getString("sms_from");
        loanTypes = data.getJSONArray("loan_types");
        loanees = data.getJSONArray("loanees");
        statement = data.getJSONArray("statement");
        notifications = data.getJSONArray("notifications");
        resolveDates(loanees, "repayment_date");
        resolveDates(statement, "ctdate");
        resolveDates(notifications, "dt");
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The loanee that a record id or id number names, or null; live state, for a look at it. */
    public synchronized JSONObject loanee(String login) throws JSONException {
        for (int i = 0; login != null && i < loanees.length(); i++) {
            JSONObject l = loanees.getJSONObject(i);
            if (login.equals(l.getString("id")) || login.equals(l.getString("id_no"))) {
                return l;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            Map<String, String> p = params(exchange);
            synchronized (this) {
                if (p.containsKey("token") && !validToken(p.get("token"))) {
                    code = 401;
                    body = "Invalid or expired token";
                } else {
                    body = answer(exchange.getRequestURI().getPath().substring(1), p);
                }
            }
            if (body == null) {
                code = 404;
                body = "No such endpoint";
            }
        } catch (JSONException | RuntimeException e) {
            code = 500;
            body = "Server error: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String endpoint, Map<String, String> p) throws JSONException {
        switch (endpoint) {
            case "app_imea_registered": return registered(p.get("imea"));
            case "app_verify_login": return verifyLogin(p.get("login"), p.get("passwd"));
            case "app_loanee_details": return details(p.get("login"));
            case "app_set_fcm_token": return setFcmToken(p.get("login"), p.get("fcm"));
            case "app_loanee_signup": return activate(p.get("id"), p.get("phone"), p.get("imea"));
            case "app_loanee_forgot_password": return forgotPassword(p.get("id"), p.get("phone"), p.get("imea"));
            case "app_loanee_change_password":
                return changePassword(p.get("id"), p.get("phone"), p.get("password"), p.get("new_password"), p.get("verify_password"));
            case "app_new_loanee": return newLoanee(p);
            case "app_loan_types": return loanTypes.toString();
            case "app_loan_type": return loanTypeMatches(p.get("loan_type")).toString();
            case "app_loan_type_available": return loansAvailable();
            case "app_apply_loan": return applyLoan(p.get("login"), p.get("loan_type"), p.get("loan_amount"));
            case "app_repay_loan": return repayLoan(p.get("login"), p.get("repay_amount"));
            case "app_loan_statement": return rowsOf(statement, p.get("login")).toString();
            case "app_notifications": return rowsOf(notifications, p.get("login")).toString();
            default: return null;
        }
    }

    private String registered(String imea) throws JSONException {
        JSONObject l = byDevice(imea);
        return l == null ? "0" : l.getString("status") + " " + l.getString("id_no") + " " + l.getString("telephone");
    }

    /** The app drops the first character of this reply. */
    private String verifyLogin(String login, String passwd) throws JSONException {
        JSONObject l = loanee(login);
        if (l == null) {
            l = byDevice(login);
        }
        if (l == null) {
            return "#0 Your login ID is not known. Use the SIGN UP option.";
        }
        if ("0".equals(l.getString("status"))) {
            return "#-1";
        }
        if (!l.getString("passwd").equals(passwd)) {
            return "#0 Wrong password! Try again or use Forgot password.";
        }
        return "#" + record(l);
    }

    private String details(String login) throws JSONException {
        JSONObject l = loanee(login);
        return l == null ? "[]" : new JSONArray().put(record(l)).toString();
    }

    private String setFcmToken(String login, String fcm) throws JSONException {
        JSONObject l = loanee(login);
        if (l == null) {
            return "0";
        }
        l.put("fcm", fcm == null ? "" : fcm);
        return "1";
    }

    private String activate(String idNo, String phone, String imea) throws JSONException {
        JSONObject l = member(idNo, phone);
        if (l == null) {
            return "5";
        }
        if (amount(l.getString("qualify_amount")) <= 0) {
            return "2";
        }
        if (!"0".equals(l.getString("status"))) {
            return "3";
        }
        bind(l, imea).put("status", "2");
        sendOtp(l);
        return "1";
    }

    private String forgotPassword(String idNo, String phone, String imea) throws JSONException {
        JSONObject l = member(idNo, phone);
        if (l == null) {
            return "5";
        }
        if ("0".equals(l.getString("status"))) {
            return "4";
        }
        bind(l, imea);
        sendOtp(l);
        return "1";
    }

    private String changePassword(String idNo, String phone, String password, String newPassword, String verify)
            throws JSONException {
        JSONObject l = member(idNo, phone);
        if (l == null) {
            return "0";
        }
        if (newPassword == null || !newPassword.equals(verify)) {
            return "2";
        }
        if (!l.getString("passwd").equals(password)) {
            return "9";
        }
        l.put("passwd", newPassword).put("status", "1").put("otp", "0");
        return "1";
    }

    private String newLoanee(Map<String, String> p) throws JSONException {
        String idNo = p.get("id");
        if (idNo == null || idNo.isEmpty()) {
            return "0";
        }
        for (int i = 0; i < loanees.length(); i++) {
            if (loanees.getJSONObject(i).getString("id_no").equals(idNo)) {
                return "0";
            }
        }
        String company = p.get("company") == null ? "" : p.get("company");
        JSONObject l = new JSONObject()
                .put("id", String.valueOf(loanees.length() + 1)).put("id_no", idNo)
                .put("telephone", p.get("phone") == null ? "" : p.get("phone"))
                .put("staff_name", p.get("name") == null ? "" : p.get("name"))
                .put("staff_no", p.get("no") == null ? "" : p.get("no"))
                .put("email", p.get("email")).put("dob", p.get("dob"))
                .put("company", company).put("company_name", company)
                .put("status", "2").put("device", "")
                .put("qualify_amount", "0").put("minimum_amount", "0")
                .put("outstanding_balance", "0").put("repayment_date", "").put("defaulter", "0");
        loanees.put(l);
        bind(l, p.get("fcm"));
        sendOtp(l);
        return "1";
    }

    private JSONArray loanTypeMatches(String code) throws JSONException {
        JSONArray matches = new JSONArray();
        for (int i = 0; code != null && i < loanTypes.length(); i++) {
            if (loanTypes.getJSONObject(i).getString("code").equalsIgnoreCase(code.trim())) {
                matches.put(loanTypes.getJSONObject(i));
            }
        }
        return matches;
    }

    private String loansAvailable() throws JSONException {
        StringBuilder html = new StringBuilder("<b>Loans available</b>");
        for (int i = 0; i < loanTypes.length(); i++) {
            JSONObject t = loanTypes.getJSONObject(i);
            html.append("<br>").append(t.getString("code")).append(": repay within ").append(t.getString("duration"))
                    .append(" days, interest ").append(t.getString("interest_rate")).append("%");
        }
        return html.toString();
    }

    private String applyLoan(String login, String code, String loanAmount) throws JSONException {
        JSONObject l = loanee(login);
        if (l == null) {
            return "Your account does not exist.";
        }
        if (!"0".equals(l.getString("defaulter"))) {
            return "You have a defaulted loan. Please pay it off before applying.";
        }
        if (amount(l.getString("outstanding_balance")) != 0) {
            return "You have an outstanding loan balance of KES " + l.getString("outstanding_balance") + ".";
        }
        JSONArray types = loanTypeMatches(code);
        if (types.length() == 0) {
            return "There is no loan type " + code + ".";
        }
        double amount = amount(loanAmount);
        if (Double.isNaN(amount)) {
            return "The amount " + loanAmount + " is not a number.";
        }
        if (amount < amount(l.getString("minimum_amount"))) {
            return "The amount is below the minimum of KES " + l.getString("minimum_amount") + ".";
        }
        if (amount > amount(l.getString("qualify_amount"))) {
            return "The amount is above your limit of KES " + l.getString("qualify_amount") + ".";
        }
        JSONObject type = types.getJSONObject(0);
        double rate = amount(type.getString("interest_rate"));
        String owed = money(amount * (1 + rate / 100));
        String due = LocalDate.now().plusDays(Long.parseLong(type.getString("duration"))).toString();
        l.put("outstanding_balance", owed).put("repayment_date", due);
        addRow(l, "LN", "LOAN", type.getString("code") + " loan of " + money(amount) + " at " + type.getString("interest_rate") + "%", owed, "0");
        String text = "Your " + type.getString("code") + " loan of KES " + money(amount) + " has been approved. Repay KES "
                + owed + " by " + due + ".";
        notify(l, "Loan approved", text);
        return text;
    }

    private String repayLoan(String login, String repayAmount) throws JSONException {
        JSONObject l = loanee(login);
        if (l == null) {
            return "Your account does not exist.";
        }
        double paid = amount(repayAmount);
        double balance = amount(l.getString("outstanding_balance"));
        if (!(paid > 0)) {
            return "The repayment amount must be above 0.";
        }
        if (paid > balance) {
            return "The repayment is more than your loan balance of KES " + money(balance) + ".";
        }
        String left = money(balance - paid);
        l.put("outstanding_balance", left);
        if (amount(left) == 0) {
            l.put("repayment_date", "").put("defaulter", "0");
        }
        addRow(l, "RP", "REPAYMENT", "Repayment", "0", money(paid));
        String text = "Repayment of KES " + money(paid) + " received. Your loan balance is KES " + left + ".";
        notify(l, "Repayment received", text);
        return text;
    }

    private JSONObject record(JSONObject l) throws JSONException {
        return new JSONObject(l, RECORD).put("passport", "")
                .put("min_loan_limit", l.getString("minimum_amount"))
                .put("loan_balance", l.getString("outstanding_balance"));
    }

    private JSONObject byDevice(String device) throws JSONException {
        for (int i = 0; device != null && !device.isEmpty() && i < loanees.length(); i++) {
            if (device.equals(loanees.getJSONObject(i).getString("device"))) {
                return loanees.getJSONObject(i);
            }
        }
        return null;
    }

    /** Binds the device to this loanee alone: a phone belongs to one member at a time. */
    private JSONObject bind(JSONObject l, String device) throws JSONException {
        for (int i = 0; device != null && !device.isEmpty() && i < loanees.length(); i++) {
            if (device.equals(loanees.getJSONObject(i).getString("device"))) {
                loanees.getJSONObject(i).put("device", "");
            }
        }
        return l.put("device", device == null ? "" : device);
    }

    /** The loanee with that id number and telephone, or null. */
    private JSONObject member(String idNo, String phone) throws JSONException {
        JSONObject l = loanee(idNo);
        return l != null && idNo.equals(l.getString("id_no")) && l.getString("telephone").equals(phone) ? l : null;
    }

    /** Makes a one-time password the loanee's password and "sends" it. */
    private void sendOtp(JSONObject l) throws JSONException {
        String otp = String.valueOf(1000 + random.nextInt(9000));
        l.put("passwd", otp).put("otp", "1");
        System.out.println("SMS from " + smsFrom + " to " + l.getString("telephone") + ": Your one-time password is " + otp);
    }

    private JSONArray rowsOf(JSONArray rows, String login) throws JSONException {
        JSONObject l = loanee(login);
        JSONArray own = new JSONArray();
        for (int i = 0; l != null && i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("loanee").equals(l.getString("id"))) {
                own.put(rows.getJSONObject(i));
            }
        }
        return own;
    }

    private void addRow(JSONObject l, String trancode, String trantype, String remarks, String debit, String credit)
            throws JSONException {
        statement.put(new JSONObject().put("loanee", l.getString("id")).put("ctid", String.valueOf(statement.length() + 1))
                .put("ctdate", LocalDate.now().toString()).put("remarks", remarks).put("trancode", trancode)
                .put("trantype", trantype).put("debit", debit).put("credit", credit)
                .put("amount", amount(debit) > 0 ? debit : credit));
    }

    private void notify(JSONObject l, String title, String details) throws JSONException {
        notifications.put(new JSONObject().put("loanee", l.getString("id")).put("id", String.valueOf(notifications.length() + 1))
                .put("n_to", l.getString("staff_name")).put("n_from", smsFrom).put("title", title)
                .put("details", details).put("dt", LocalDate.now().toString()));
    }

    private boolean validToken(String token) {
        try {
            JWT.require(Algorithm.HMAC256(secret)).build().verify(token);
            return true;
        } catch (JWTVerificationException e) {
            return false;
        }
    }

    /** The number in the text, or NaN for none. */
    private static double amount(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return Double.NaN;
        }
    }

    /** Whole shillings without a decimal part ("1050"), else to the cent ("1050.5"). */
    private static String money(double value) {
        double cents = Math.round(value * 100) / 100.0;
        return cents == Math.rint(cents) ? String.valueOf((long) cents) : String.valueOf(cents);
    }

    /** "today+N" and "today-N" in the seed become dates counted from today. */
    private static void resolveDates(JSONArray rows, String key) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            String value = rows.getJSONObject(i).getString(key);
            if (value.startsWith("today")) {
                rows.getJSONObject(i).put(key, LocalDate.now().plusDays(Long.parseLong(value.substring(5).replace("+", ""))).toString());
            }
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }
}
