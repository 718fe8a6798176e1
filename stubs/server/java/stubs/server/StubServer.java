/*
 * Each request passes through the synchronized handle, which merges URL-encoded body fields with
 * query parameters (a query value wins on a clash), then route, which splits the method and path
 * into segments and matches them in order with is, where "*" matches any segment. Routes for
 * /Token, the gateway page, sign-in codes, the version, tariffs and the bill calculator come
 * before the Bearer check; every other route needs an unexpired access token, and account routes
 * also need the account among the caller's links. All state lives in the maps and the parsed
 * data.json, guarded by the same lock that the test calls hold, and every reply is Gson JSON
 * except the gateway's HTML. Dates are kept as day offsets from today and shown as dd/MM/yyyy.
 * Bill amounts are recomputed on each call from the tariff bands, scaled by the bill's days over
 * 30, plus the bill's extra lines. A NumberFormatException becomes a 400 and any other runtime
 * exception a 500.
 */
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stands in for the app's server (EBillApi under .../api/v1/ and the host's /Token), which can't be
 * had here. It keeps users, tokens, codes, categories and added accounts in memory and reads the
 * customers' accounts, bills, tariffs and the latest Android version from data.json. The payment
 * gateway is a billing service: a payment stays unpaid unless a test calls markPaid.
 * Run alone: main(PORT); in tests: new StubServer(0).start(), then baseUrl().
 */
public class StubServer {
    // data.json, field names as in the file
    static class Data { VersionData Version; List<User> Users; List<Plan> Tariffs; List<Acct> Accounts; }
    static class VersionData { int LatestVersion; int EffectiveDate; }
    static class Plan { String Title; int Location; int Category; double[][] Bands; }
    static class Acct {
        long AccountNo; String MeterNo, Premises, PremisesRoad, BillingAddress, OwnerName, Consumer, COName, Xfact, Phase;
        int Location, Category; boolean Restricted; List<BillData> Bills = new ArrayList<>(); List<Note> Notifications = new ArrayList<>();
    }
    static class BillData {
        long BillNo; int Days, Previous, Current, BillDate, DueDate; Integer NoticeDate, PaidDate;
        String PaymentMethod; Double ReceiptNo; List<BillLine> Extra = new ArrayList<>();
    }
    static class BillLine { String Description; double Quantity, Rate, Amount; }
    static class Note { int Days; String Title, Body; }
    static class User {
        String Name, Email, firebaseToken; Code pendingEmail;
        List<Category> cats = new ArrayList<>(); List<Link> links = new ArrayList<>();
    }
    // the server's own state
    static class Category { String Id, Label; Integer Color; }
    static class Link { String Id, Label, CategoryId; long AccountNo; boolean Favorite; }
    static class Code { String id, to, code; boolean confirmed; }
    static class Token { User user; String access, refresh; long expires; }
    static class Pay { String id; Acct acct; BillData bill; int bank; double receiptNo; String status, details; }
    static class Reply { int code; String type; byte[] body; }

    private static final String[] CATEGORY_NAMES = {"Domestic", "Commercial", "Government"};
    private static final long TOKEN_LIFE_MS = 3600_000, NEXT_REQUEST_MS = 60_000;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Data data;
    private final HttpServer server;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> messages = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, Pay> payments = new HashMap<>();
    private final Map<Long, byte[]> meterPhotos = new HashMap<>();
    private int nextId = 1;

    public StubServer(int port) throws IOException {
        String path = System.getProperty("ebill.stub.data", "stubs/server/data.json");
        try (Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            data = gson.fromJson(in, Data.class);
        }
        for (User seeded : data.Users) user(seeded.Name).Email = seeded.Email;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println(stub.baseUrl());
        Thread.currentThread().join();
    }

    public StubServer start() { server.start(); return this; }

    public void stop() { server.stop(0); }

    /** The app's Retrofit base URL form; its ../../Token is this server's /Token. */
    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/"; }

    // ---- calls for tests

    /** The last SMS or mail sent to a mobile number or address, as delivered, or null. */
    public synchronized String lastMessage(String to) { return messages.get(to); }

    /** Signs a user in (made, with one empty category, when new): {access token, refresh token}. */
    public synchronized String[] issueTokens(String user) {
        Token t = tokens(user(user));
        return new String[] {t.access, t.refresh};
    }

    /** Expires the user's access tokens, so the next call gets 401 and the app refreshes. */
    public synchronized void expireTokens(String user) {
        for (Token t : accessTokens.values()) if (t.user.Name.equals(user)) t.expires = 0;
    }

    /** Expires the user's access tokens and refuses their refresh tokens (400 on refresh). */
    public synchronized void revokeTokens(String user) {
        expireTokens(user);
        refreshTokens.values().removeIf(t -> t.user.Name.equals(user));
    }

    /** Sets the latest Android version and its effective date, in days from today. */
    public synchronized void setAndroidVersion(int latestVersion, int effectiveInDays) {
        data.Version.LatestVersion = latestVersion;
        data.Version.EffectiveDate = effectiveInDays;
    }

    /** What the gateway's sendtobank page does: starts an unpaid payment of a bill; its id, or null. */
    public synchronized String newPayment(long accountNo, long billNo, int bankId) {
        Acct a = acct(accountNo);
        BillData b = a == null ? null : bill(a, billNo);
        if (b == null) return null;
        Pay p = new Pay();
        p.id = UUID.randomUUID().toString();
        p.acct = a; p.bill = b; p.bank = bankId;
        p.status = "Pending"; p.details = "Awaiting payment at bank " + bankId;
        payments.put(p.id, p);
        return p.id;
    }

    /** The billing stand-in's only way to paid: marks the payment and its bill paid. */
    public synchronized boolean markPaid(String paymentId) {
        Pay p = payments.get(paymentId);
        if (p == null) return false;
        p.receiptNo = 910000 + nextId++;
        p.status = "Success";
        p.details = "Paid at bank " + p.bank;
        p.bill.PaidDate = 0;
        p.bill.PaymentMethod = "ePay";
        p.bill.ReceiptNo = p.receiptNo;
        return true;
    }

    /** The user's saved email address, or null. */
    public synchronized String email(String user) { return users.containsKey(user) ? users.get(user).Email : null; }

    /** The Firebase token the user's device sent last, or null. */
    public synchronized String firebaseToken(String user) { return users.containsKey(user) ? users.get(user).firebaseToken : null; }

    /** The last meter photo uploaded for an account, or null. */
    public synchronized byte[] lastMeterPhoto(long accountNo) { return meterPhotos.get(accountNo); }

    // ---- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parse(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
            form.putAll(parse(ex.getRequestURI().getRawQuery()));
            r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), form, body, type,
                    ex.getRequestHeaders().getFirst("Authorization"));
        } catch (NumberFormatException e) {
            r = error(400, "Bad number");
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = error(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private Reply route(String method, String path, Map<String, String> f, byte[] body, String type, String auth) {
        if (path.equals("/Token") && method.equals("POST")) return token(f);
        if (path.equals("/epay/home/sendtobank")) return sendToBank(f);
        if (!path.startsWith("/api/v1/")) return error(404, "Not found");
        String[] p = (method + "/" + path.substring(8)).split("/");

        if (is(p, "POST", "Account", "SendVerificationSMS")) return sendCode(f.get("MobileNumber"), false);
        if (is(p, "POST", "Account", "SendVerificationEmail")) return sendCode(f.get("EmailAddress"), true);
        if (is(p, "POST", "Account", "RegisterPhone")) return confirm(f.get("MobileNumber"), f.get("SmsTokenId"), f.get("SmsTokenCode"));
        if (is(p, "POST", "Account", "RegisterEmail")) return confirm(f.get("EmailAddress"), f.get("EmailTokenId"), f.get("EmailTokenCode"));
        if (is(p, "GET", "version", "android")) return json(200, map("LatestVersion", data.Version.LatestVersion, "EffectiveDate", day(data.Version.EffectiveDate)));
        if (is(p, "GET", "tariffrates")) return tariffRates();
        if (is(p, "GET", "calculatebill")) return calculateBill(f);

        Token t = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (t == null || t.expires < System.currentTimeMillis()) return error(401, "Authorization has been denied for this request.");
        User u = t.user;

        if (is(p, "GET", "Account", "EmailAddress")) return json(200, u.Email);
        if (is(p, "POST", "Account", "AddEmail")) return addEmail(u, f.get("EmailAddress"));
        if (is(p, "POST", "Account", "ConfirmEmail")) return confirmEmail(u, f.get("EmailAddress"), f.get("Token"));
        if (is(p, "POST", "Account", "UpdateFirebaseToken")) { u.firebaseToken = f.get("Token"); return json(200, null); }
        if (is(p, "GET", "Category")) {
            List<Object> list = new ArrayList<>();
            for (Category c : u.cats) list.add(categoryJson(u, c));
            return json(200, list);
        }
        if (is(p, "POST", "Category")) return saveCategory(u, new Category(), f, 201);
        if (is(p, "PUT", "Category", "*")) return saveCategory(u, category(u, p[2]), f, 200);
        if (is(p, "DELETE", "Category", "*")) return deleteCategory(u, category(u, p[2]));
        if (is(p, "POST", "EBillAccounts")) return addAccount(u, f);
        if (is(p, "GET", "EBillAccounts", "*", "bills")) return bills(u, Long.parseLong(p[2]));
        if (is(p, "GET", "EBillAccounts", "*", "bills", "*")) return billLines(u, Long.parseLong(p[2]), Long.parseLong(p[4]));
        if (is(p, "GET", "payment", "*")) return payment(payments.get(p[2]));

        Link l = p.length > 2 && p[1].equals("EBillAccounts") ? link(u, p[2]) : null;
        if (p.length > 2 && p[1].equals("EBillAccounts") && l == null) return error(404, "No such account");
        if (is(p, "PATCH", "EBillAccounts", "*")) { l.Favorite = Boolean.parseBoolean(f.get("Favorite")); return json(200, accountJson(l)); }
        if (is(p, "PUT", "EBillAccounts", "*")) return updateAccount(u, l, f);
        if (is(p, "DELETE", "EBillAccounts", "*")) { u.links.remove(l); return json(200, null); }
        if (is(p, "GET", "EBillAccounts", "*", "details")) return details(acct(l.AccountNo));
        if (is(p, "POST", "EBillAccounts", "*", "meter_readings")) return meterReading(acct(l.AccountNo), body, type);
        if (is(p, "GET", "EBillAccounts", "*", "notifications")) {
            List<Object> list = new ArrayList<>();
            for (Note n : acct(l.AccountNo).Notifications) list.add(map("DateIssued", day(n.Days), "Title", n.Title, "Body", n.Body));
            return json(200, list);
        }
        return error(404, "Not found");
    }

    // ---- sign-in

    private Reply sendCode(String to, boolean mail) {
        if (to == null || !(mail ? to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : to.matches("\\+?\\d{7,15}"))) {
            return error(400, "Invalid " + (mail ? "email address" : "mobile number"));
        }
        Code c = newCode(to, mail);
        codes.put(c.id, c);
        return json(200, map("Id", c.id, "NextRequestTime",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(System.currentTimeMillis() + NEXT_REQUEST_MS))));
    }

    /** A random six-digit code, delivered to its SMS or mail box. */
    private Code newCode(String to, boolean mail) {
        Code c = new Code();
        c.id = UUID.randomUUID().toString();
        c.to = to;
        c.code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        messages.put(to, mail ? "Your email verification code is " + c.code + "." : "<#> Your verification code is " + c.code + ".");
        return c;
    }

    private Reply confirm(String to, String id, String code) {
        Code c = codes.get(id);
        if (c == null || !c.to.equals(to) || !c.code.equals(code)) return error(400, "Invalid code");
        c.confirmed = true;
        return json(200, null);
    }

    /**
     * The password grant takes a confirmed code once. A refresh token whose access token still holds
     * gets that same pair back (so the app's authenticator hands a 401 on to its caller); otherwise a
     * new pair.
     */
    private Reply token(Map<String, String> f) {
        Token t = null;
        if ("password".equals(f.get("grant_type"))) {
            Code c = codes.get(f.get("id"));
            if (c != null && c.confirmed && c.to.equals(f.get("username")) && c.code.equals(f.get("smstoken"))) {
                codes.remove(c.id);
                t = tokens(userFor(c.to));
            }
        } else if ("refresh_token".equals(f.get("grant_type")) && f.get("refresh_token") != null) {
            t = refreshTokens.get(f.get("refresh_token"));
            if (t != null && t.expires < System.currentTimeMillis()) {
                refreshTokens.remove(t.refresh);
                accessTokens.remove(t.access);
                t = tokens(t.user);
            }
        }
        if (t == null) return json(400, map("error", "invalid_grant"));
        return json(200, map("access_token", t.access, "token_type", "bearer", "expires_in", (t.expires - System.currentTimeMillis()) / 1000,
                "refresh_token", t.refresh, "userName", t.user.Name));
    }

    private Token tokens(User u) {
        Token t = new Token();
        t.user = u;
        t.access = UUID.randomUUID().toString().replace("-", "");
        t.refresh = UUID.randomUUID().toString().replace("-", "");
        t.expires = System.currentTimeMillis() + TOKEN_LIFE_MS;
        accessTokens.put(t.access, t);
        refreshTokens.put(t.refresh, t);
        return t;
    }

    /** The user signing in with a number, or with an email address (theirs, or a new user's). */
    private User userFor(String name) {
        for (User u : users.values()) if (name.contains("@") && name.equalsIgnoreCase(u.Email)) return u;
        User u = user(name);
        if (name.contains("@")) u.Email = name;
        return u;
    }

    private User user(String name) {
        User u = users.get(name);
        if (u == null) {
            u = new User();
            u.Name = name;
            Category c = new Category();
            c.Id = "c" + nextId++;
            c.Label = "My Accounts";
            c.Color = 0xFF1976D2;
            u.cats.add(c);
            users.put(name, u);
        }
        return u;
    }

    private User emailHolder(String email) {
        for (User u : users.values()) if (email.equalsIgnoreCase(u.Email)) return u;
        return null;
    }

    private Reply addEmail(User u, String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(400, "Invalid email address");
        User holder = emailHolder(email);
        if (holder != null && holder != u) return error(409, "Email address already in use");
        u.pendingEmail = newCode(email, true);
        return json(200, null);
    }

    private Reply confirmEmail(User u, String email, String code) {
        Code c = u.pendingEmail;
        if (c == null || email == null || !c.to.equalsIgnoreCase(email) || !c.code.equals(code)) return error(400, "Invalid code");
        User holder = emailHolder(email);
        if (holder != null && holder != u) return error(409, "Email address already in use");
        u.Email = c.to;
        u.pendingEmail = null;
        return json(200, null);
    }

    // ---- categories and accounts

    private Map<String, Object> categoryJson(User u, Category c) {
        List<Object> accounts = new ArrayList<>();
        for (Link l : u.links) if (l.CategoryId.equals(c.Id)) accounts.add(accountJson(l));
        return map("Id", c.Id, "Label", c.Label, "Color", c.Color, "EBillAccounts", accounts);
    }

    private Reply saveCategory(User u, Category c, Map<String, String> f, int code) {
        if (c == null) return error(404, "No such category");
        String label = f.get("Label") != null ? f.get("Label").trim() : c.Label;
        if (label == null || label.isEmpty()) return error(400, "Label required");
        c.Label = label;
        if (f.get("Color") != null) c.Color = Integer.parseInt(f.get("Color"));
        if (c.Color == null) c.Color = 0xFF607D8B;
        if (c.Id == null) {
            c.Id = "c" + nextId++;
            u.cats.add(c);
        }
        return json(code, categoryJson(u, c));
    }

    private Reply deleteCategory(User u, Category c) {
        if (c == null) return error(404, "No such category");
        for (Link l : u.links) if (l.CategoryId.equals(c.Id)) return error(409, "Category has accounts");
        if (u.cats.size() == 1) return error(400, "The last category stays");
        u.cats.remove(c);
        return json(200, null);
    }

    private Category category(User u, String id) {
        for (Category c : u.cats) if (c.Id.equals(id)) return c;
        return null;
    }

    private Link link(User u, String id) {
        for (Link l : u.links) if (l.Id.equals(id)) return l;
        return null;
    }

    private boolean added(User u, long accountNo) {
        for (Link l : u.links) if (l.AccountNo == accountNo) return true;
        return false;
    }

    private Acct acct(long accountNo) {
        for (Acct a : data.Accounts) if (a.AccountNo == accountNo) return a;
        return null;
    }

    private BillData bill(Acct a, long billNo) {
        for (BillData b : a.Bills) if (b.BillNo == billNo) return b;
        return null;
    }

    private Map<String, Object> accountJson(Link l) {
        Acct a = acct(l.AccountNo);
        double outstanding = 0;
        for (BillData b : a.Bills) if (b.PaidDate == null) outstanding += amount(a, b);
        return map("Id", l.Id, "AccountNo", a.AccountNo, "Label", l.Label, "Premises", a.Premises, "PremisesRoad", a.PremisesRoad,
                "MeterNo", a.MeterNo, "TotalOutstanding", round2(outstanding), "CategoryId", l.CategoryId, "Favorite", l.Favorite);
    }

    private Reply addAccount(User u, Map<String, String> f) {
        Acct a = f.get("AccountNo") == null ? null : acct((long) Double.parseDouble(f.get("AccountNo")));
        if (a == null || f.get("MeterNo") == null || !a.MeterNo.equalsIgnoreCase(f.get("MeterNo").trim())) {
            return error(400, "Invalid account or meter number");
        }
        if (a.Restricted) return error(403, "Account is restricted");
        if (added(u, a.AccountNo)) return error(409, "Account already added");
        if (category(u, f.get("CategoryId")) == null) return error(400, "No such category");
        Link l = new Link();
        l.Id = "a" + nextId++;
        l.AccountNo = a.AccountNo;
        l.Label = f.get("Label");
        l.CategoryId = f.get("CategoryId");
        u.links.add(l);
        return json(201, accountJson(l));
    }

    private Reply updateAccount(User u, Link l, Map<String, String> f) {
        if (f.get("CategoryId") != null && category(u, f.get("CategoryId")) == null) return error(400, "No such category");
        if (f.get("CategoryId") != null) l.CategoryId = f.get("CategoryId");
        if (f.get("Label") != null) l.Label = f.get("Label");
        return json(200, accountJson(l));
    }

    private Reply details(Acct a) {
        return json(200, map("AccountNo", a.AccountNo, "MeterNo", a.MeterNo, "Premises", a.Premises + ", " + a.PremisesRoad,
                "BillingAddress", a.BillingAddress, "OwnerName", a.OwnerName, "Consumer", a.Consumer, "COName", a.COName,
                "CategoryName", CATEGORY_NAMES[a.Category - 1], "Xfact", a.Xfact, "Phase", a.Phase));
    }

    private Reply meterReading(Acct a, byte[] body, String type) {
        byte[] photo = part(body, type, "meter_photo");
        if (photo == null || photo.length < 3 || photo[0] != (byte) 0xFF || photo[1] != (byte) 0xD8) return error(400, "A JPEG photo is required");
        meterPhotos.put(a.AccountNo, photo);
        Note n = new Note();
        n.Title = "Meter reading received";
        n.Body = "Your meter reading photo has been received and will be used for your next bill.";
        a.Notifications.add(0, n);
        return json(201, map("Received", photo.length));
    }

    // ---- bills and tariffs

    private Reply bills(User u, long accountNo) {
        if (!added(u, accountNo)) return error(401, "Account not added");
        Acct a = acct(accountNo);
        List<Object> list = new ArrayList<>();
        for (BillData b : a.Bills) {
            boolean paid = b.PaidDate != null;
            double amount = amount(a, b);
            list.add(map("AccountNo", a.AccountNo, "BillNo", b.BillNo, "BillRef", a.AccountNo + "/" + b.BillNo,
                    "BillDate", day(b.BillDate), "BillDueDate", day(b.DueDate), "Days", b.Days, "Amount", amount,
                    "UsagekWh", (double) (b.Current - b.Previous), "DatePaid", paid ? day(b.PaidDate) : null,
                    "AmountPaid", paid ? amount : null, "PaymentMethod", b.PaymentMethod, "ReceiptNo", b.ReceiptNo == null ? 0.0 : b.ReceiptNo,
                    "PreviousReading", String.valueOf(b.Previous), "PreviousReadingDate", day(b.BillDate - b.Days),
                    "CurrentReading", String.valueOf(b.Current), "CurrentReadingDate", day(b.BillDate),
                    "NoticeDueDate", b.NoticeDate == null ? null : day(b.NoticeDate)));
        }
        return json(200, list);
    }

    private Reply billLines(User u, long accountNo, long billNo) {
        if (!added(u, accountNo)) return error(401, "Account not added");
        Acct a = acct(accountNo);
        BillData b = bill(a, billNo);
        return b == null ? error(404, "No such bill") : json(200, lines(a, b));
    }

    private List<BillLine> lines(Acct a, BillData b) {
        List<BillLine> lines = usage(plan(a.Location, a.Category), b.Current - b.Previous, b.Days);
        for (BillLine x : b.Extra) lines.add(line(x.Description, x.Quantity, x.Rate));
        return lines;
    }

    private double amount(Acct a, BillData b) {
        double sum = 0;
        for (BillLine l : lines(a, b)) sum += l.Amount;
        return round2(sum);
    }

    private Plan plan(int location, int category) {
        for (Plan p : data.Tariffs) if (p.Location == location && p.Category == category) return p;
        return null;
    }

    /** The units over the days, band by band; band limits are per 30 days. */
    private List<BillLine> usage(Plan plan, int units, int days) {
        List<BillLine> lines = new ArrayList<>();
        double left = units;
        for (int i = 0; i < plan.Bands.length && left > 0; i++) {
            double from = i == 0 ? 0 : plan.Bands[i - 1][0];
            double quantity = i == plan.Bands.length - 1 ? left : Math.min(left, round2((plan.Bands[i][0] - from) * days / 30.0));
            lines.add(line(band(plan, i) + " for 30 days", quantity, plan.Bands[i][1]));
            left -= quantity;
        }
        return lines;
    }

    private static String band(Plan plan, int i) {
        int from = i == 0 ? 0 : (int) plan.Bands[i - 1][0];
        if (i == plan.Bands.length - 1) return i == 0 ? "All units" : "Above " + from + " kWh";
        return (i == 0 ? 0 : from + 1) + " - " + (int) plan.Bands[i][0] + " kWh";
    }

    private static BillLine line(String description, double quantity, double rate) {
        BillLine l = new BillLine();
        l.Description = description;
        l.Quantity = quantity;
        l.Rate = rate;
        l.Amount = round2(quantity * rate);
        return l;
    }

    private Reply calculateBill(Map<String, String> f) {
        Plan plan = plan(Integer.parseInt(f.get("location")), Integer.parseInt(f.get("category")));
        int previous = Integer.parseInt(f.get("previous")), current = Integer.parseInt(f.get("current")), days = Integer.parseInt(f.get("days"));
        if (plan == null || previous < 0 || current <= previous || days < 1) return error(400, "Invalid values");
        return json(200, usage(plan, current - previous, days));
    }

    private Reply tariffRates() {
        List<Object> plans = new ArrayList<>();
        for (Plan p : data.Tariffs) {
            List<Object> rates = new ArrayList<>();
            for (int i = 0; i < p.Bands.length; i++) rates.add(map("Band", band(p, i), "Rate", String.format(Locale.US, "%.2f", p.Bands[i][1])));
            plans.add(map("Title", p.Title, "Rates", rates));
        }
        return json(200, plans);
    }

    // ---- payments

    private Reply sendToBank(Map<String, String> q) {
        String id = newPayment(Long.parseLong(q.get("accountNo")), Long.parseLong(q.get("billNo")),
                q.get("bankId") == null ? 1 : Integer.parseInt(q.get("bankId")));
        Reply r = new Reply();
        r.code = id == null ? 404 : 200;
        r.type = "text/html; charset=utf-8";
        r.body = ("<html><head><title>" + (id == null ? "No such bill" : id) + "</title></head><body>"
                + (id == null ? "No such bill." : "Payment " + id + ": waiting for the bank.") + "</body></html>").getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private Reply payment(Pay p) {
        if (p == null) return error(404, "No such payment");
        return json(200, map("AccountNo", (double) p.acct.AccountNo, "BillNo", (double) p.bill.BillNo, "ReceiptNo", p.receiptNo,
                "Amount", amount(p.acct, p.bill), "MeterNo", p.acct.MeterNo, "Premises", p.acct.Premises,
                "PaymentDetails", p.details, "PaymentStatus", p.status));
    }

    // ---- helpers

    private static boolean is(String[] p, String... pattern) {
        if (p.length != pattern.length) return false;
        for (int i = 0; i < p.length; i++) if (!pattern[i].equals("*") && !pattern[i].equals(p[i])) return false;
        return true;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private Reply json(int code, Object body) {
        Reply r = new Reply();
        r.code = code;
        r.type = "application/json; charset=utf-8";
        r.body = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private Reply error(int code, String message) { return json(code, map("Message", message)); }

    private static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    private static double round2(double v) { return Math.round(v * 100) / 100.0; }

    private static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        try {
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return m;
    }

    /** The content of the multipart form part of that name, or null. */
    private static byte[] part(byte[] body, String type, String name) {
        if (type == null || !type.startsWith("multipart/") || !type.contains("boundary=")) return null;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String p : text.split(Pattern.quote(boundary))) {
            int head = p.indexOf("\r\n\r\n");
            if (head > 0 && p.substring(0, head).contains("name=\"" + name + "\"") && p.endsWith("\r\n")) {
                return p.substring(head + 4, p.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
