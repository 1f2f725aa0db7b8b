/*
 * StubServer: a stand-in for the app's server, written for this repository. It is not the maker's server and
 * holds none of its code or data. It answers the app's requests (src/main/java/app/api/request) at the paths of
 * ApiEndpoints, in the wire format that app/api/session/XmlResponseParser reads (Shift_JIS XML,
 * <response><status><code>..</code>..</status><body>..</body></response>), from the data in stubs/seed.xml,
 * and keeps what the app changes in memory until it stops. Every reply is computed from the request and that data.
 *
 *   java stubs/StubServer.java [port] [seed file]        from the repository root; defaults 8080, stubs/seed.xml
 *
 * In-process (tests): new StubServer(0, Paths.get("stubs/seed.xml")), start(), getPort(), stop(); the
 * confirmation codes it "mails" are logged and readable with confirmCode(phone). JDK only; listens on 127.0.0.1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StubServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/seed.xml");
        StubServer server = new StubServer(port, seed);
        server.start();
        System.out.println("stub server: http://127.0.0.1:" + server.getPort() + "/  (seed " + seed + ")");
    }

    private final int requestedPort;
    private final Path seedFile;
    private final Path imageDir;
    private HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();

    // The data: seed rows, then what the app adds.
    private Row app, agreement;
    private final List<Row> heads = new ArrayList<>(), members = new ArrayList<>(), cards = new ArrayList<>(),
            slips = new ArrayList<>(), coupons = new ArrayList<>(), notices = new ArrayList<>(),
            questionnaires = new ArrayList<>(), pages = new ArrayList<>(), tokens = new ArrayList<>(),
            signups = new ArrayList<>(), bookings = new ArrayList<>(), deliveries = new ArrayList<>(),
            recoveries = new ArrayList<>();
    private final Map<String, Row> aliases = new HashMap<>();     // account id as the app sent it -> member
    private final Map<String, String> lastCodes = new HashMap<>(); // phone digits -> last mailed code
    private final Random random = new Random(4242);
    private Row lastMember;                                        // member of the last identified request
    private String base = "http://127.0.0.1/";                     // base URL of the request being answered

    public StubServer(int port, Path seed) throws Exception {
        this.requestedPort = port;
        this.seedFile = seed;
        Path dir = seed.toAbsolutePath().getParent();
        this.imageDir = dir.resolve("images");
        load();
        addRoutes();
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The confirmation code last mailed to the owner of this phone (sign-up or account recovery), or null. */
    public synchronized String confirmCode(String phone) {
        return lastCodes.get(digits(phone));
    }

    /** The account id a push token is registered to ("" when sent without one), or null when it is not registered. */
    public synchronized String tokenAccount(String value) {
        for (Row t : tokens) if (t.g("value").equals(value)) return t.g("accountid");
        return null;
    }

    // ---------------------------------------------------------------------------------------------- paths

    interface Handler {
        Reply handle(Req q) throws Exception;
    }

    private void addRoutes() {
        routes.put("smt_login.php", this::login);                         // LoginRequest -> Account
        routes.put("smt_password.php", this::setPassword);                // PasswordRequest (new password)
        routes.put("smt_login_old.php", this::legacyLogin);               // LegacyLoginRequest -> ShopPresence
        routes.put("smt_account_regist.php", this::registerAccount);      // AccountRegisterRequest -> ShopPresence
        routes.put("smt_shop_check.php", this::shopCheck);               // ShopCheckRequest -> ShopPresence
        routes.put("smt_shop_add.php", this::shopAdd);                    // ShopAddRequest -> ShopPresence
        routes.put("smt_headkey.php", this::headKey);                     // HeadkeyRequest -> ShopPresence
        routes.put("smt_card.php", this::cardSettings);                   // CardRequest -> UpdateInfo
        routes.put("smt_version.php", this::version);                     // VersionRequest -> AppSettings
        routes.put("smt_online_check.php", this::onlineCheck);            // PhoneLookupRequest -> PresenceStatus
        routes.put("smt_online_regist.php", this::onlineRegister);        // MemberRegisterRequest -> SignupCheck
        routes.put("smt_online_mail.php", this::onlineMail);              // PhoneEmailRequest -> ContactInfo
        routes.put("smt_online_auth.php", this::onlineAuth);              // PhoneConfirmRequest -> PresenceSummary
        routes.put("smt_mail.php", this::recoveryMail);                   // EmailRequest -> ShopPresence
        routes.put("smt_confirm.php", this::recoveryConfirm);             // ConfirmRequest -> PresenceSummary
        routes.put("smt_withdraw.php", this::withdraw);                   // WithdrawRequest
        routes.put("smt_address.php", this::address);                     // AddressRequest -> HomeAddress
        routes.put("smt_address_update.php", this::addressUpdate);        // AddressUpdateRequest
        routes.put("smt_agreement.php", this::agreementPage);             // AgreementRequest (raw HTML)
        routes.put("smt_banner.php", this::banners);                      // BannerRequest -> AdInfo
        routes.put("smt_push.php", this::pushTickets);                    // PushTicketRequest -> PushTicketList
        routes.put("smt_token.php", this::token);                         // TokenRequest
        routes.put("smt_head_notice.php", this::headNotice);              // HeadNoticeRequest
        routes.put("smt_beacon.php", this::beacon);                       // BeaconRequest -> Banner
        routes.put("smt_history.php", this::history);                     // HistoryRequest -> SaleList
        routes.put("smt_history_detail.php", this::receipt);              // HistoryDetailRequest -> SalesReceipt
        routes.put("smt_cargo_booking.php", this::cargo);                 // CargoBookingRequest -> CargoBookingList
        routes.put("smt_cargo_booking_regist.php", this::cargoRegister);  // CargoBookingRegisterRequest
        routes.put("smt_delivery.php", this::delivery);                   // DeliveryRequest -> DeliveryReceipt
        routes.put("smt_delivery_regist.php", this::deliveryRegister);    // DeliveryRegisterRequest
        routes.put("smt_locker.php", this::locker);                       // LockerRequest -> PresenceResult
        routes.put("smt_return_reserve.php", this::reserve);              // ReserveRequest
        routes.put("smt_receipt_image.php", this::priceAnswer);           // ReceiptImageRequest
        routes.put("smt_notice.php", this::noticeList);                   // NoticeRequest -> NoticeStore
        routes.put("smt_notice_detail.php", this::noticeDetail);          // NoticeDetailRequest -> NoticeDetail
        routes.put("smt_coupon.php", this::couponList);                   // CouponRequest -> CouponBook
        routes.put("smt_coupon_detail.php", this::couponDetail);          // CouponDetailRequest -> CouponDetail
        routes.put("smt_questionnaire.php", this::questionnaireList);     // QuestionnaireRequest -> QuestionnaireStore
        routes.put("smt_web_questionnaire.php", this::questionPage);      // QUESTION_URL (WebView form)
        routes.put("smt_web_storemap.php", this::storeMap);               // STORE_MAP_URL (WebView)
        routes.put("smt_web_takeover.php", this::takeoverPage);           // browser link of TakeoverLaunchDialog
        routes.put("", this::paymentPage);                                // baseUrl?<payment params> (browser)
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req q = new Req(ex);
            String path = q.path, name = path.substring(path.lastIndexOf('/') + 1);
            byte[] bytes;
            String type, logged;
            synchronized (this) {
                base = q.base;
                Reply r = null;
                if (path.startsWith("/images/") && name.matches("[A-Za-z0-9_.-]+\\.png") && Files.isRegularFile(imageDir.resolve(name))) {
                    r = new Reply();
                    r.file = Files.readAllBytes(imageDir.resolve(name));
                } else if (routes.containsKey(name)) {
                    r = routes.get(name).handle(q);
                } else {
                    for (Row p : pages) if (p.g("path").equals(name)) r = html(p.g("title"), p.text);
                }
                if (r == null) {
                    send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.US_ASCII));
                    System.out.println(q.method + " " + path + " " + q.summary() + " -> 404");
                    return;
                }
                if (r.file != null) {
                    bytes = r.file;
                    type = "image/png";
                    logged = "image";
                } else if (r.html != null) {
                    bytes = sjis(r.html);
                    type = "text/html; charset=Shift_JIS";
                    logged = "html";
                } else {
                    bytes = sjis(envelope(r));
                    type = "text/xml; charset=Shift_JIS";
                    logged = "code " + r.code;
                }
            }
            System.out.println(q.method + " " + path + " " + q.summary() + " -> " + logged);
            send(ex, 200, type, bytes);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------------------------------------- account

    private Reply login(Req q) {
        Row m = member(q.p("accountid"), q.p("headcode"));
        if (m == null || !m.g("password").equals(q.p("pass")))
            return err(3, "アカウントIDまたはパスワードが正しくありません。");
        aliases.put(q.p("accountid"), m);
        lastMember = m;
        Row c = card(q.p("incorporateid"));
        if (c != null && c.g("owner").isEmpty()) c.set("owner", m.g("accountid"));
        X x = body().text("accountid", m.g("accountid")).text("longtermstorageflag", m.on("longtermstorage") ? 1 : 0);
        for (Row card : cardsOf(m))
            if (head(q.p("headcode")) == null || card.g("headcode").equals(q.p("headcode"))) membership(x, card);
        return ok(x);
    }

    private Reply setPassword(Req q) {
        Row m = member(q.p("accountid"), q.p("headcode"));
        if (m == null) return err(3, "会員情報が確認できません。");
        if (!validPassword(q.p("pass"))) return err(1, "パスワードは英字と数字を含む8～12文字で入力してください。");
        m.set("password", q.p("pass"));
        return done();
    }

    private Reply legacyLogin(Req q) {
        for (Row m : members)
            if (m.g("mail").equalsIgnoreCase(q.p("accountid")) && m.g("password").equals(q.p("pass"))) {
                List<Row> cs = cardsOf(m);
                return presence(true, m.g("accountid"), cs.isEmpty() ? null : head(cs.get(0).g("headcode")), null);
            }
        return presence(false, null, null, null);
    }

    /** Account registration after a member-card QR code: the card's phone must match, the id must be new. */
    private Reply registerAccount(Req q) {
        Row c = card(q.p("incorporateid"));
        if (c == null || !c.g("headcode").equals(q.p("headcode")) || !c.g("owner").isEmpty())
            return err(3, "会員カードの情報が確認できません。");
        if (!digits(q.p("phone")).equals(digits(c.g("phone"))))
            return err(3, "電話番号が会員カードの登録内容と一致しません。");
        String id = q.p("accountid");
        if (id.isEmpty() || member(id, app.g("appcode")) != null)
            return err(2, "このアカウントIDは既に使われています。");
        if (!validPassword(q.p("pass"))) return err(1, "パスワードは英字と数字を含む8～12文字で入力してください。");
        Row m = new Row("member").set("accountid", id).set("password", q.p("pass")).set("phone", c.g("phone"))
                .set("mail", "").set("name", c.g("name")).set("zip", c.g("zip")).set("address1", c.g("address1"))
                .set("address2", c.g("address2")).set("longtermstorage", "0");
        members.add(m);
        c.set("owner", id);
        Row st = store(c.g("headcode"), q.p("storecode"));
        if (st != null) addWord(c, "stores", st.g("storecode"));
        lastMember = m;
        return presence(true, id, head(c.g("headcode")), st);
    }

    /** Member-card QR code on the start screen: present = the card already has an app account. */
    private Reply shopCheck(Req q) {
        Row c = card(q.p("incorporateid")), st = store(q.p("headcode"), q.p("storecode"));
        if (c == null || st == null || !c.g("headcode").equals(q.p("headcode")))
            return err(1, "このQRコードは読み取れません。");
        return presence(!c.g("owner").isEmpty(), null, head(c.g("headcode")), st);
    }

    /** Adds the store (and the card) of a scanned QR code to the logged-in account. */
    private Reply shopAdd(Req q) {
        Row m = member(q.p("accountid"), null);
        if (m == null) return err(3, "アカウントの認証ができませんでした。");
        Row st = store(q.p("headcode"), q.p("storecode")), c = card(q.p("incorporateid"));
        if (st == null || c == null || !c.g("headcode").equals(q.p("headcode"))
                || (!c.g("owner").isEmpty() && !c.g("owner").equals(m.g("accountid"))))
            return err(4, "登録できない会員カードです。");
        if (c.g("owner").equals(m.g("accountid")) && words(c, "stores").contains(st.g("storecode")))
            return err(2, "この店舗は既に登録されています。");
        c.set("owner", m.g("accountid"));
        addWord(c, "stores", st.g("storecode"));
        lastMember = m;
        return presence(true, m.g("accountid"), head(st.g("headcode")), st);
    }

    private Reply headKey(Req q) {
        for (Row h : heads)
            if (!q.p("headkey").isEmpty() && h.g("headkey").equalsIgnoreCase(q.p("headkey")))
                return presence(true, null, h, null);
        return presence(false, null, null, null);
    }

    private Reply cardSettings(Req q) {
        return ok(body().leaf("info", "new", app.n("new"), "takeover", app.n("takeover"), "online", app.n("online"),
                "online_url", app.g("online_url")));
    }

    private Reply version(Req q) {
        return ok(body().leaf("android", "id", app.g("android_id"), "version", app.g("version")));
    }

    /** 1 = a sign-up waits for its code, 2 = its code expired, 9 = already a member (call a clerk), 0 = new. */
    private Reply onlineCheck(Req q) {
        String phone = digits(q.p("phone"));
        Row su = signup(phone);
        int presence = su != null ? (expired(su) ? 2 : 1) : phoneTaken(phone) ? 9 : 0;
        return ok(body().text("presence", presence));
    }

    private Reply onlineRegister(Req q) {
        String phone = digits(q.p("phone"));
        if (phoneTaken(phone)) return ok(body().text("presence", 9).text("validation_flag", 0));
        Map<String, String> errors = new LinkedHashMap<>();
        if (q.p("name").isEmpty()) errors.put("NAME", "お名前を入力してください。");
        if (q.p("furigana").isEmpty()) errors.put("FURIGANA", "フリガナを入力してください。");
        else if (!q.p("furigana").matches("[\\u30A0-\\u30FF\\u3000 ]+")) errors.put("FURIGANA", "フリガナは全角カタカナで入力してください。");
        if (phone.length() < 10 || phone.length() > 11) errors.put("PHONE", "電話番号は10桁または11桁の数字で入力してください。");
        if (!q.p("sex").matches("[012]")) errors.put("SEX", "性別を選んでください。");
        if (digits(q.p("zip")).length() != 7) errors.put("ZIP", "郵便番号は7桁の数字で入力してください。");
        if (q.p("address1").isEmpty()) errors.put("ADDRESS1", "住所を入力してください。");
        String birthday = digits(q.p("birthday"));
        if (!q.p("birthday").isEmpty() && (birthday.length() != 8 || day(birthday) == null || day(birthday).isAfter(today())))
            errors.put("BIRTHDAY", "生年月日は西暦8桁（例：19900401）で入力してください。");
        if (!validMail(q.p("emailaddress"))) errors.put("EMAIL", "メールアドレスの形式が正しくありません。");
        else if (mailTaken(q.p("emailaddress"))) errors.put("EMAIL", "このメールアドレスは既に登録されています。");
        if (!validPassword(q.p("password"))) errors.put("PASSWORD", "パスワードは英字と数字を含む8～12文字で入力してください。");
        X x = body().text("presence", 0).text("validation_flag", errors.isEmpty() ? 0 : 1);
        for (Map.Entry<String, String> e : errors.entrySet())
            x.leaf("info", "id", e.getKey(), "message", URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        if (errors.isEmpty()) {
            Row old = signup(phone);
            if (old != null) signups.remove(old);
            Row su = new Row("signup").set("phone", phone);
            for (String k : new String[]{"name", "furigana", "sex", "zip", "address1", "address2", "birthday", "emailaddress", "password"})
                su.set(k, q.p(k));
            su.set("headcode", head(q.p("headcode")) != null ? q.p("headcode") : app.g("signuphead")).set("suffix", q.p("headcode"));
            signups.add(su);
            mailCode(su, phone, su.g("emailaddress"));
        }
        return ok(x);
    }

    private Reply onlineMail(Req q) {
        Row su = signup(digits(q.p("phone")));
        String mail = q.p("emailaddress"), error = null;
        if (!validMail(mail)) error = "メールアドレスの形式が正しくありません。";
        else if (su == null) error = "仮登録の情報が見つかりません。最初から登録してください。";
        else if (mailTaken(mail)) error = "このメールアドレスは既に登録されています。";
        X x = body().text("validation_flag", error == null ? 0 : 1);
        if (error != null) {
            x.leaf("info", "id", "EMAIL", "message", URLEncoder.encode(error, StandardCharsets.UTF_8));
        } else {
            su.set("emailaddress", mail);
            mailCode(su, su.g("phone"), mail);
        }
        return ok(x);
    }

    /** 0 = confirmed (a member and its card are made), 1 = wrong code, 2 = no sign-up or expired code. */
    private Reply onlineAuth(Req q) {
        Row su = signup(digits(q.p("phone")));
        if (su == null || expired(su)) return ok(body().text("presence", 2));
        if (!su.g("code").equals(q.p("confirmid"))) return ok(body().text("presence", 1));
        Row h = head(su.g("headcode")) != null ? head(su.g("headcode")) : heads.get(0);
        List<Row> stores = h.kids("store");
        Row st = store(h.g("headcode"), "0000") != null ? store(h.g("headcode"), "0000") : stores.get(0);
        long max = 0;
        for (Row c : cards)
            if (c.g("headcode").equals(h.g("headcode")) && c.g("incorporateid").matches("\\d{1,10}"))
                max = Math.max(max, Long.parseLong(c.g("incorporateid")));
        String inc = String.format("%010d", max + 1);
        String suffix = su.g("suffix").matches("\\d{1,8}") ? su.g("suffix") : app.g("appcode");
        Row m = new Row("member").set("accountid", inc + suffix).set("password", su.g("password")).set("phone", su.g("phone"))
                .set("mail", su.g("emailaddress")).set("name", su.g("name")).set("zip", su.g("zip"))
                .set("address1", su.g("address1")).set("address2", su.g("address2")).set("longtermstorage", "0");
        Row c = new Row("card").set("incorporateid", inc).set("headcode", h.g("headcode")).set("stores", st.g("storecode"))
                .set("owner", m.g("accountid")).set("rank", 1).set("next_rank", 20).set("point", 0).set("use_point", 0)
                .set("next_point", 500).set("point_disappear_flag", 0).set("updatedate", ymd(today())).set("notice", 1);
        members.add(m);
        cards.add(c);
        signups.remove(su);
        return ok(body().text("presence", 0).text("accountid", m.g("accountid")).text("incorporateid", inc));
    }

    /** Account recovery, step 1: phone and mail must match a member; a code is mailed. */
    private Reply recoveryMail(Req q) {
        for (Row m : members)
            if (!digits(q.p("phone")).isEmpty() && digits(m.g("phone")).equals(digits(q.p("phone")))
                    && m.g("mail").equalsIgnoreCase(q.p("emailaddress"))) {
                Row r = new Row("recovery").set("accountid", m.g("accountid"));
                recoveries.add(r);
                mailCode(r, m.g("phone"), m.g("mail"));
                List<Row> cs = cardsOf(m);
                return presence(true, null, cs.isEmpty() ? null : head(cs.get(0).g("headcode")), null);
            }
        return err(3, "電話番号とメールアドレスの組み合わせが登録内容と一致しません。");
    }

    /** Account recovery, step 2: 0 = code right (with the account), 1 = wrong code, 2 = expired. */
    private Reply recoveryConfirm(Req q) {
        Row found = null;
        for (Row r : recoveries) if (r.g("code").equals(q.p("confirmid"))) found = r;
        if (found == null) return ok(body().text("presence", 1));
        if (expired(found)) return ok(body().text("presence", 2));
        recoveries.remove(found);
        Row m = member(found.g("accountid"), null);
        if (m == null) return ok(body().text("presence", 1));
        String inc = "";
        for (Row c : cardsOf(m)) if (inc.isEmpty() || c.g("headcode").equals(q.p("headcode"))) inc = c.g("incorporateid");
        aliases.put(m.g("accountid"), m);
        return ok(body().text("presence", 0).text("accountid", m.g("accountid")).text("incorporateid", inc));
    }

    /** Account deletion: the member goes, its cards stay with the stores. */
    private Reply withdraw(Req q) {
        Row c = card(q.p("incorporateid"));
        Row m = c == null ? null : member(c.g("owner"), null);
        if (m == null) return err(3, "会員情報が確認できません。");
        for (Row x : cardsOf(m))
            x.set("owner", "").set("phone", m.g("phone")).set("name", m.g("name")).set("zip", m.g("zip"))
                    .set("address1", m.g("address1")).set("address2", m.g("address2"));
        members.remove(m);
        aliases.values().removeIf(v -> v == m);
        for (Row t : tokens) if (t.g("accountid").equals(m.g("accountid"))) t.set("accountid", "");
        if (lastMember == m) lastMember = null;
        return done();
    }

    private Reply address(Req q) {
        Row holder = addressHolder(q.p("incorporateid"));
        if (holder == null) return err(3, "会員情報が確認できません。");
        return ok(body().leaf("address", "zip", holder.g("zip"), "address1", holder.g("address1"),
                "address2", holder.g("address2"), "incorporateid", q.p("incorporateid")));
    }

    private Reply addressUpdate(Req q) {
        Row holder = addressHolder(q.p("incorporateid"));
        if (holder == null) return err(3, "会員情報が確認できません。");
        if (digits(q.p("zip")).length() != 7) return err(1, "郵便番号は7桁の数字で入力してください。");
        if (q.p("address1").isEmpty()) return err(1, "住所を入力してください。");
        holder.set("zip", digits(q.p("zip"))).set("address1", q.p("address1")).set("address2", q.p("address2"));
        return done();
    }

    private Row addressHolder(String incorporateId) {
        Row c = card(incorporateId);
        if (c == null) return null;
        Row m = member(c.g("owner"), null);
        return m != null ? m : c;
    }

    private Reply agreementPage(Req q) {
        return html(agreement.g("title"), agreement.text);
    }

    private Reply token(Req q) {
        String old = q.p("old_token"), now = q.p("new_token");
        tokens.removeIf(t -> (!old.isEmpty() && t.g("value").equals(old)) || t.g("value").equals(now));
        if (!now.isEmpty()) {
            Row m = member(q.p("accountid"), q.p("headcode"));
            tokens.add(new Row("token").set("value", now).set("accountid", m != null ? m.g("accountid") : q.p("accountid"))
                    .set("os_ver", q.p("os_ver")).set("model_name", q.p("model_name")));
        }
        return done();
    }

    /** Per-company notice switches: heads[i][incorporateid], heads[i][headcode], heads[i][notice]. */
    private Reply headNotice(Req q) {
        int i = 0, changed = 0;
        for (; q.params.containsKey("heads[" + i + "][incorporateid]"); i++) {
            Row c = card(q.p("heads[" + i + "][incorporateid]"));
            if (c != null && c.g("headcode").equals(q.p("heads[" + i + "][headcode]"))) {
                c.set("notice", q.p("heads[" + i + "][notice]").equals("1") ? 1 : 0);
                changed++;
            }
        }
        if (i > 0 && changed == 0) return err(3, "会員情報が確認できません。");
        return done();
    }

    private Reply beacon(Req q) {
        Row st = store(q.p("headcode"), q.p("storecode"));
        if (st == null) return err(1, "店舗が見つかりません。");
        return ok(body().leaf("beacon", "title", st.g("beacon_title"), "content", st.g("beacon_content"),
                "url", st.g("beacon_url"), "btntext", st.g("beacon_btntext")));
    }

    // ---------------------------------------------------------------------------------------------- home tab data

    private Reply banners(Req q) {
        Row m = who(q);
        List<String> hs = headScope(m, q.p("headcode"));
        X x = body().open("banner");
        for (Row c : coupons)
            if (c.on("banner") && active(c) && hs.contains(c.g("headcode")) && !has(c, "usedby", id(m)))
                x.leaf("item", "headcode", c.g("headcode"), "id", c.g("couponid"), "type", 3, "title", c.g("title"),
                        "image_url", image(c.g("image")), "remaining", daysLeft(c), "icon", 0);
        for (Row n : notices)
            if (n.on("banner") && active(n) && hs.contains(n.g("headcode")) && storeVisible(m, n))
                x.leaf("item", "headcode", n.g("headcode"), "id", n.g("infoid"), "type", 2, "title", n.g("title"),
                        "image_url", image(n.g("image")), "remaining", "", "icon", n.n("icon"));
        x.close("banner").open("popup");
        for (Row n : notices)
            if (n.on("popup") && active(n) && hs.contains(n.g("headcode")) && storeVisible(m, n))
                x.leaf("item", "headcode", n.g("headcode"), "id", n.g("infoid"), "type", 2, "title", n.g("title"),
                        "image_url", image(n.g("image")), "remaining", "", "icon", n.n("icon"));
        return ok(x.close("popup"));
    }

    /** Push tickets: the items a push was sent for that the member has not opened yet. */
    private Reply pushTickets(Req q) {
        Row m = who(q);
        List<String> hs = headScope(m, q.p("headcode"));
        int term = app.n("validterm") > 0 ? app.n("validterm") : 30;
        X x = body().text("validterm", term);
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        if (m != null)
            for (Row s : slipsOf(m)) {
                String exp = ymd(day(s.g("takedate")).plusDays(term)) + "235959";
                if (s.on("push") && !s.on("ref") && hs.contains(s.g("headcode")) && exp.compareTo(now) >= 0)
                    x.leaf("push", "type", 1, "id", s.g("slipno"), "headcode", s.g("headcode"), "storecode", s.g("storecode"),
                            "expiration", exp, "busidate", s.g("busidate"), "seqno", s.g("seqno"), "slipseqno", s.g("slipseqno"));
            }
        for (Row n : notices)
            if (n.on("push") && active(n) && hs.contains(n.g("headcode")) && storeVisible(m, n) && !has(n, "readby", id(m)))
                x.leaf("push", "type", 2, "id", n.g("infoid"), "headcode", n.g("headcode"), "storecode", "", "expiration", expiry(n));
        for (Row c : coupons)
            if (c.on("push") && active(c) && hs.contains(c.g("headcode")) && !has(c, "readby", id(m)) && !has(c, "usedby", id(m)))
                x.leaf("push", "type", 3, "id", c.g("couponid"), "headcode", c.g("headcode"), "storecode", "", "expiration", expiry(c));
        for (Row qn : questionnaires)
            if (qn.on("push") && active(qn) && hs.contains(qn.g("headcode")) && !has(qn, "readby", id(m)) && !has(qn, "answeredby", id(m)))
                x.leaf("push", "type", 4, "id", qn.g("questionid"), "headcode", qn.g("headcode"), "storecode", "", "expiration", expiry(qn));
        return ok(x);
    }

    // ---------------------------------------------------------------------------------------------- history

    /** Sales slips of the member, newest first, filtered by head, store and status, one page from start_number. */
    private Reply history(Req q) {
        Row m = who(q);
        X x = body();
        List<Row> list = new ArrayList<>();
        if (m != null)
            for (Row s : slipsOf(m)) {
                int filter = q.p("status_filter").matches("-?\\d+") ? Integer.parseInt(q.p("status_filter")) : -1;
                boolean statusOk = filter == -1 || (filter == 1001 ? s.on("keep") : s.n("status") == filter);
                if (statusOk && (head(q.p("headcode")) == null || s.g("headcode").equals(q.p("headcode")))
                        && (q.p("storecode").isEmpty() || s.g("storecode").equals(q.p("storecode"))))
                    list.add(s);
            }
        list.sort(Comparator.comparing((Row s) -> s.g("takedate") + s.g("taketime")).reversed());
        int size = app.n("pagesize") > 0 ? app.n("pagesize") : 10;
        int from = Math.max(1, q.p("start_number").matches("\\d+") ? Integer.parseInt(q.p("start_number")) : 1) - 1;
        int to = Math.min(list.size(), from + size);
        for (int i = from; i < to; i++) {
            Row s = list.get(i), st = store(s.g("headcode"), s.g("storecode"));
            x.leaf("sale_header", "headcode", s.g("headcode"), "storecode", s.g("storecode"),
                    "head_name", head(s.g("headcode")).g("name"), "store_name", st.g("storename"), "slipno", s.g("slipno"),
                    "takedate", s.g("takedate"), "taketime", s.g("taketime"), "finishdate", s.g("finishdate"),
                    "finishtime", s.g("finishtime"), "status", s.n("status"), "busidate", s.g("busidate"),
                    "seqno", s.g("seqno"), "slipseqno", s.g("slipseqno"), "ref", s.on("ref") ? 1 : 0,
                    "reserveflag", s.on("reserveflag") ? 1 : 0, "paymentflag", payable(s) ? 1 : 0,
                    "deliveryflag", s.on("delivery") ? 1 : 0, "lockercheck", lockerOpen(s) ? 1 : 0, "lockerflag", s.n("lockerflag"));
        }
        return ok(x.text("eod", to >= list.size() ? 1 : 0));
    }

    /** One receipt; totals, taxes and points are computed from its items. Opening it marks it read. */
    private Reply receipt(Req q) {
        Row s = slip(q);
        if (s == null) return err(1, "伝票が見つかりません。");
        Row st = store(s.g("headcode"), s.g("storecode")), c = card(s.g("incorporateid"));
        s.set("ref", 1);
        int[] t = totals(s);
        int subtotal = t[0], discount = t[1], total = t[2], count = t[3], tax = total * 10 / 110;
        int acquired = s.n("status") == 6 ? 0 : total / 100, given = 0;
        if (s.n("status") == 3 && !s.on("pointgiven")) {
            given = acquired;
            s.set("pointgiven", 1);
            if (c != null) c.set("point", c.n("point") + given).set("use_point", c.n("use_point") + given);
        }
        boolean unpaid = !s.on("paid") && s.n("status") != 6;
        X x = body("invoice", st.g("invoice"), "store_phone", st.g("store_phone"),
                "barcode", s.g("busidate") + String.format("%06d", Long.parseLong(digits("0" + s.g("slipno")))));
        x.text("getpoint", given).text("acquiredpoint", acquired).text("receivableiconflag", unpaid ? 1 : 0)
                .text("outordericonflag", 0).text("onaccounticonflag", 0).text("paymenticonflag", payable(s) ? 1 : 0);
        String method = s.g("paymethod").isEmpty() ? "現金" : s.g("paymethod");
        int used = s.n("pointused"), cash = 0;
        if (!unpaid && method.equals("現金") && total > used) cash = ((total - used + 999) / 1000) * 1000;
        x.open("total", "subtotalsum", subtotal, "detailcounts", count, "discsum", discount, "intaxsum", tax, "extaxsum", 0,
                "oddsdiscsum", 0, "onaccountsum1", 0, "totalsum", total, "cashsum", cash, "change", cash > 0 ? cash - (total - used) : 0,
                "cashticket1", 0, "cashticket2", 0, "cashticket3", 0, "cashticket4", 0, "cashticket5", 0, "cashticketname1", "",
                "cashticketname2", "", "cashticketname3", "", "cashticketname4", "", "cashticketname5", "",
                "message", s.n("status") == 6 ? "この伝票は取り消されました。" : "");
        if (!unpaid && s.n("status") != 6) {
            if (total > used) x.leaf("accountsum", "sumvalue", total - used, "sumname", method);
            if (used > 0) x.leaf("accountsum", "sumvalue", used, "sumname", "ポイント");
        }
        x.close("total");
        if (unpaid) x.leaf("receivable", "receivablerest", total, "onaccountrest", 0, "message", "お受け取りの際にお支払いください。");
        else x.leaf("receivable", "message", "");
        boolean reserveOpen = st.on("reserve") && s.n("status") == 1;
        x.open("reserve", "visibleflag", reserveOpen ? 1 : 0, "reserveflag", s.on("reserveflag") ? 1 : 0, "buffertime", st.n("reserve_buffer"));
        if (reserveOpen)
            for (Map.Entry<String, List<String>> d : reserveSlots(st, s).entrySet()) {
                x.open("reserve_date", "requestdate", d.getKey(), "starttime", st.g("reserve_start"), "endtime", st.g("reserve_end"));
                for (String time : d.getValue()) x.leaf("reserve_time", "value", time);
                x.close("reserve_date");
            }
        x.close("reserve");
        x.open("taxinfo", "message", "※表示価格はすべて税込です。")
                .leaf("taxitem", "taxdivi", 1, "taxrate", 10, "taxsum", tax, "salesum", total).close("taxinfo");
        if (payable(s)) {
            int points = c == null ? 0 : Math.min(c.n("use_point"), total);
            x.open("payment", "pointpaymentflag", points > 0 ? 1 : 0, "pointdefaultflag", 0, "creditkind", "クレジットカード");
            for (String k : new String[]{"headcode", "storecode", "slipno", "busidate", "seqno", "slipseqno", "incorporateid"})
                x.leaf("params", "name", k, "value", s.g(k));
            x.leaf("params", "name", "id", "value", total);           // the amount to pay (PointUseFragment)
            if (points > 0) x.leaf("params", "name", "point", "value", points);
            x.close("payment");
        }
        x.open("locker", "visibleflag", lockerOpen(s) ? 1 : 0, "endtime", st.g("locker_endtime"),
                "maxitemqty", st.g("locker_maxitemqty"), "message", st.g("locker_message"));
        if (lockerOpen(s))
            for (Map.Entry<String, Integer> d : lockerDates(st).entrySet())
                x.leaf("date", "requestdate", d.getKey(), "count", d.getValue());
        x.close("locker");
        for (Row it : s.kids("item")) saleBody(x, s, st, it);
        return ok(x);
    }

    private void saleBody(X x, Row s, Row st, Row it) {
        List<Object> kv = new ArrayList<>(Arrays.asList("lineno", it.n("lineno"),
                "status", it.a.containsKey("status") ? it.n("status") : s.n("status"),
                "itemtypeflag", it.a.containsKey("itemtypeflag") ? it.n("itemtypeflag") : 1,
                "itemtagcount", Math.max(1, it.n("tagcount")), "originalprice", it.n("price"), "outordersum", 0,
                "lockerflag", it.n("lockerflag"), "tagno", it.g("tagno"), "multicharname", it.g("name"),
                "pricestring", it.a.get("pricestring"),
                "finishdate", it.a.containsKey("finishdate") ? it.g("finishdate") : s.g("finishdate"),
                "finishtime", it.a.containsKey("finishtime") ? it.g("finishtime") : s.g("finishtime"),
                "returndate", it.g("returndate"), "canceldate", it.g("canceldate"), "lockerdate", it.g("lockerdate"),
                "deliveryflag", it.on("deliveryflag") ? 1 : 0, "lockercheck", lockerOpen(s) && it.n("lockerflag") == 0 ? 1 : 0,
                "outorderflag", 0, "outorderfix", 0, "reserveflag", it.on("reserveflag") ? 1 : 0, "returnflag", 0,
                "returngoodsflag", 0));
        int i = 1;
        for (String add : it.g("add").split("\\|"))
            if (!add.isEmpty() && i <= 9) kv.addAll(Arrays.asList("addfunctionname" + i++, add));
        x.open("sale_body", kv.toArray());
        x.leaf("discount", "bargainname", it.g("bargain"), "discountname", it.n("discount") > 0 ? it.n("discount") + "円引き" : "",
                "reductionname", "");
        if (!it.g("info").isEmpty()) {
            x.open("bodyinfo", "ok_button_name", "お願いする", "cancel_button_name", "今回はしない",
                    "info_button_name", "ご確認ください", "info_button_type", 0, "info_price", it.g("info_price"));
            x.text("message", it.g("info_message"));
            for (String img : words(it, "info_images")) x.leaf("bodyimage", "url", image(img));
            x.close("bodyinfo");
        }
        x.close("sale_body");
    }

    /** {subtotal, discount, total, item count} of the items that are not canceled. */
    private static int[] totals(Row s) {
        int sub = 0, disc = 0, count = 0;
        for (Row it : s.kids("item"))
            if ((it.a.containsKey("status") ? it.n("status") : s.n("status")) != 6) {
                sub += it.n("price");
                disc += it.n("discount");
                count++;
            }
        return new int[]{sub, disc, sub - disc, count};
    }

    /** Return reservation: lines lineno[i] of the slip, for a date and time the receipt offered. */
    private Reply reserve(Req q) {
        Row s = slip(q);
        if (s == null) return err(1, "伝票が見つかりません。");
        Row st = store(s.g("headcode"), s.g("storecode"));
        if (!st.on("reserve") || s.n("status") != 1) return err(1, "この伝票はお渡し予約ができません。");
        List<String> times = reserveSlots(st, s).get(q.p("reservedate"));
        if (times == null || !times.contains(q.p("reservetime"))) return err(1, "選択された日時は予約できません。");
        List<Row> lines = lines(q, s);
        if (lines.isEmpty()) return err(1, "予約するお預かり品を選んでください。");
        for (Row it : s.kids("item")) it.set("reserveflag", 0).set("returndate", "");
        for (Row it : lines) it.set("reserveflag", 1).set("returndate", q.p("reservedate"));
        s.set("reserveflag", 1).set("reservedate", q.p("reservedate")).set("reservetime", q.p("reservetime"));
        return done();
    }

    /** Locker pickup: register (cancelflag 0) or cancel (1) the lines lineno[i] for requestdate. */
    private Reply locker(Req q) {
        Row s = slip(q);
        if (s == null) return result(9, "伝票が見つかりません。");
        Row st = store(s.g("headcode"), s.g("storecode"));
        if (!lockerOpen(s)) return result(9, "この伝票はロッカーでのお受け取りができません。");
        List<Row> lines = lines(q, s);
        if (q.p("cancelflag").equals("1")) {
            if (lines.isEmpty()) for (Row it : s.kids("item")) if (it.n("lockerflag") == 1) lines.add(it);
            for (Row it : lines) if (it.n("lockerflag") == 2) return result(9, "ロッカーに入っているお預かり品は取り消せません。");
            if (lines.isEmpty()) return result(9, "取り消すお受け取りがありません。");
            for (Row it : lines) it.set("lockerflag", 0).set("lockerdate", "");
            boolean left = false;
            for (Row it : s.kids("item")) left |= it.n("lockerflag") > 0;
            s.set("lockerflag", left ? 1 : 0);
            if (!left) s.set("lockerdate", "");
            return result(0, "ロッカーでのお受け取りを取り消しました。");
        }
        if (lines.isEmpty()) return result(9, "お受け取りするお預かり品を選んでください。");
        String date = q.p("requestdate");
        Integer free = lockerDates(st).get(date);
        if (free == null || (free <= 0 && !date.equals(s.g("lockerdate")))) return result(9, "選択された日はロッカーに空きがありません。");
        int tags = 0;
        for (Row it : lines) tags += Math.max(1, it.n("tagcount"));
        if (tags > st.n("locker_maxitemqty")) return result(9, "一度にお受け取りできるのは" + st.n("locker_maxitemqty") + "点までです。");
        for (Row it : lines) it.set("lockerflag", 1).set("lockerdate", date);
        s.set("lockerflag", 1).set("lockerdate", date);
        String end = st.g("locker_endtime");
        return result(0, "ロッカーでのお受け取りを受け付けました。\n受取日：" + jp(day(date))
                + (end.length() >= 4 ? "　" + Integer.parseInt(end.substring(0, 2)) + ":" + end.substring(2, 4) + "以降" : ""));
    }

    /** Answer to a line's question (bodyinfo): status 1 accepts the extra work at info_price, 2 declines it. */
    private Reply priceAnswer(Req q) {
        Row s = slip(q);
        Row it = s == null ? null : line(s, q.p("lineno"));
        if (it == null || it.g("info").isEmpty()) return err(1, "確認中のお預かり品が見つかりません。");
        String work = it.g("info").equals("stain") ? "シミ抜き" : "追加加工";
        if (q.p("status").equals("1")) {
            int price = digits(q.p("info_price")).isEmpty() ? it.n("info_price") : Integer.parseInt(digits(q.p("info_price")));
            it.set("price", it.n("price") + price).set("add", (it.g("add").isEmpty() ? "" : it.g("add") + "|") + work);
        } else if (q.p("status").equals("2")) {
            it.set("add", (it.g("add").isEmpty() ? "" : it.g("add") + "|") + work + "なし");
        } else {
            return err(1, "ご回答の内容が正しくありません。");
        }
        it.set("info", "").set("info_answer", q.p("status"));
        return done();
    }

    // ---------------------------------------------------------------------------------------------- cargo, delivery

    private Reply cargo(Req q) {
        Row st = store(q.p("headcode"), q.p("storecode"));
        if (st == null) return err(1, "店舗が見つかりません。");
        if (st.n("cargobookingflag") != 1) return err(1, "この店舗では集荷予約を承っておりません。");
        if (card(q.p("incorporateid")) == null) return err(3, "会員情報が確認できません。");
        Row b = find(bookings, q);
        X x = body().text("requestflag", b != null ? 1 : 0);
        if (b != null) {
            x.open("cargobooking", "requestdate", b.g("requestdate"));
            for (Row slot : st.kids("cargoslot"))
                if (slot.g("code").equals(b.g("timezone"))) x.leaf("timezone", "code", slot.g("code"), "name", slot.g("name"));
            x.close("cargobooking");
        } else {
            for (String d : openDays(st, 1, 7)) {
                x.open("cargobooking", "requestdate", d);
                for (Row slot : st.kids("cargoslot")) x.leaf("timezone", "code", slot.g("code"), "name", slot.g("name"));
                x.close("cargobooking");
            }
        }
        return ok(x);
    }

    private Reply cargoRegister(Req q) {
        Row st = store(q.p("headcode"), q.p("storecode"));
        if (st == null || st.n("cargobookingflag") != 1) return err(1, "この店舗では集荷予約を承っておりません。");
        if (card(q.p("incorporateid")) == null) return err(3, "会員情報が確認できません。");
        Row b = find(bookings, q);
        if (q.p("cancelflag").equals("1")) {
            if (b == null) return err(1, "取り消す集荷予約がありません。");
            bookings.remove(b);
            return done();
        }
        if (b != null) return err(1, "既に集荷予約があります。");
        if (!openDays(st, 1, 7).contains(q.p("requestdate")) || slot(st, "cargoslot", q.p("timezone")) == null)
            return err(1, "選択された日時は予約できません。");
        bookings.add(keyed(q, "booking").set("requestdate", q.p("requestdate")).set("timezone", q.p("timezone")));
        return done();
    }

    private Reply delivery(Req q) {
        Row st = store(q.p("headcode"), q.p("storecode"));
        if (st == null) return err(1, "店舗が見つかりません。");
        if (st.n("deliveryflag") != 1) return err(1, "この店舗では配達を承っておりません。");
        Row c = card(q.p("incorporateid"));
        if (c == null) return err(3, "会員情報が確認できません。");
        Row r = find(deliveries, q);
        X x = body();
        if (r != null) {
            Row slot = slot(st, "deliveryslot", r.g("timezone"));
            x.text("requestflag", 1).open("date", "requestdate", r.g("requestdate"))
                    .leaf("timezone", "code", slot.g("code"), "name", slot.g("name"), "starttime", slot.g("starttime"), "endtime", slot.g("endtime"))
                    .close("date").open("delivery_item");
            List<String> names = new ArrayList<>();
            for (Row k : r.kids) {
                Row s = slipOf(st, k), it = s == null ? null : line(s, k.g("lineno"));
                if (it != null) {
                    slipItem(x, s, it);
                    names.add(it.g("name"));
                }
            }
            x.close("delivery_item").text("delivery_item_text", "配達日時：" + jp(day(r.g("requestdate"))) + "　" + slot.g("name")
                    + "\n配達するお預かり品：" + String.join("、", names) + "（" + names.size() + "点）");
            return ok(x);
        }
        List<Row[]> items = deliverable(c, st);
        if (items.isEmpty()) return ok(x.text("requestflag", 2).text("delivery_item_text", "配達できるお預かり品はありません。"));
        x.text("requestflag", 0);
        for (String d : openDays(st, 1, 5)) {
            x.open("date", "requestdate", d);
            for (Row slot : st.kids("deliveryslot"))
                x.leaf("timezone", "code", slot.g("code"), "name", slot.g("name"), "starttime", slot.g("starttime"), "endtime", slot.g("endtime"));
            x.close("date");
        }
        x.open("delivery_item");
        for (Row[] si : items) slipItem(x, si[0], si[1]);
        return ok(x.close("delivery_item").text("delivery_item_text", ""));
    }

    private void slipItem(X x, Row s, Row it) {
        String time = it.a.containsKey("finishtime") ? it.g("finishtime") : s.g("finishtime");
        x.leaf("item", "busidate", s.g("busidate"), "slipno", s.g("slipno"), "seqno", s.g("seqno"), "slipseqno", s.g("slipseqno"),
                "tagno", it.g("tagno"), "lineno", it.g("lineno"), "multicharname", it.g("name"),
                "pluraltag", it.n("tagcount") > 1 ? it.n("tagcount") + "点" : "",
                "deliverydate", it.a.containsKey("finishdate") ? it.g("finishdate") : s.g("finishdate"),
                "deliverytime", time.length() >= 4 ? time.substring(0, 4) : "0000");
    }

    /** Items of the card owner's slips at this store that can be delivered: received, not requested yet. */
    private List<Row[]> deliverable(Row c, Row st) {
        List<Row[]> out = new ArrayList<>();
        Row m = member(c.g("owner"), null);
        for (Row s : m != null ? slipsOf(m) : slipsOfCard(c))
            if (s.g("headcode").equals(st.g("headcode")) && s.g("storecode").equals(st.g("storecode"))
                    && s.n("status") == 1 && !s.on("delivery"))
                for (Row it : s.kids("item"))
                    if (it.on("deliveryflag") && (it.a.containsKey("status") ? it.n("status") : 1) == 1)
                        out.add(new Row[]{s, it});
        return out;
    }

    private Reply deliveryRegister(Req q) {
        Row st = store(q.p("headcode"), q.p("storecode"));
        if (st == null || st.n("deliveryflag") != 1) return err(1, "この店舗では配達を承っておりません。");
        Row c = card(q.p("incorporateid"));
        if (c == null) return err(3, "会員情報が確認できません。");
        Row r = find(deliveries, q);
        if (q.p("cancelflag").equals("1")) {
            if (r == null) return err(1, "取り消す配達依頼がありません。");
            for (Row k : r.kids) {
                Row s = slipOf(st, k);
                if (s != null) s.set("delivery", 0);
            }
            deliveries.remove(r);
            return done();
        }
        if (r != null) return err(1, "既に配達依頼があります。");
        if (!openDays(st, 1, 5).contains(q.p("requestdate")) || slot(st, "deliveryslot", q.p("timezone")) == null)
            return err(1, "選択された日時は配達できません。");
        List<Row[]> allowed = deliverable(c, st);
        r = keyed(q, "delivery").set("requestdate", q.p("requestdate")).set("timezone", q.p("timezone"));
        for (int i = 0; q.params.containsKey("item[" + i + "][slipno]"); i++) {
            String p = "item[" + i + "]";
            Row k = new Row("item").set("slipno", q.p(p + "[slipno]")).set("busidate", q.p(p + "[busidate]"))
                    .set("seqno", q.p(p + "[seqno]")).set("slipseqno", q.p(p + "[slipseqno]")).set("lineno", q.p(p + "[lineno]"));
            Row s = slipOf(st, k), it = s == null ? null : line(s, k.g("lineno"));
            boolean ok = false;
            for (Row[] a : allowed) ok |= a[0] == s && a[1] == it;
            if (!ok) return err(1, "配達できないお預かり品が含まれています。");
            r.kids.add(k);
        }
        if (r.kids.isEmpty()) return err(1, "配達するお預かり品を選んでください。");
        for (Row k : r.kids) slipOf(st, k).set("delivery", 1);
        deliveries.add(r);
        return done();
    }

    // ---------------------------------------------------------------------------------------------- notices, coupons, questionnaires

    private Reply noticeList(Req q) {
        Row m = who(q);
        List<String> hs = headScope(m, q.p("headcode"));
        List<Row> list = new ArrayList<>();
        for (Row n : notices) if (active(n) && hs.contains(n.g("headcode")) && storeVisible(m, n)) list.add(n);
        list.sort(Comparator.comparing((Row n) -> n.g("start_date")).reversed());
        X x = body();
        for (Row n : list) {
            Row st = noticeStore(n);
            x.leaf("notice", "infoid", n.g("infoid"), "headcode", n.g("headcode"), "head_name", head(n.g("headcode")).g("name"),
                    "icon", n.n("icon"), "ref", has(n, "readby", id(m)) ? 1 : 0, "start_date", n.g("start_date"),
                    "end_date", n.g("end_date"), "title", n.g("title"), "store_name", n.g("storecode").isEmpty() ? "" : st.g("storename"),
                    "store_phone", st.g("store_phone"));
        }
        return ok(x);
    }

    private Reply noticeDetail(Req q) {
        Row n = null;
        for (Row x : notices) if (x.g("infoid").equals(q.p("infoid")) && x.g("headcode").equals(q.p("headcode"))) n = x;
        if (n == null) return err(1, "お知らせが見つかりません。");
        Row m = who(q), st = noticeStore(n);
        int given = 0;
        if (m != null && !has(n, "readby", id(m))) {
            addWord(n, "readby", id(m));
            given = n.n("readpoint");
            addPoints(m, n.g("headcode"), given);
        }
        return ok(body("store_phone", st.g("store_phone")).text("title", n.g("title")).text("text", n.g("text"))
                .text("html", n.text).text("head_name", head(n.g("headcode")).g("name"))
                .text("store_name", n.g("storecode").isEmpty() ? "" : st.g("storename"))
                .text("getpoint", given).text("acquiredpoint", n.n("point")));
    }

    private Reply couponList(Req q) {
        Row m = who(q);
        List<String> hs = headScope(m, q.p("headcode"));
        X x = body();
        for (Row c : coupons)
            if (active(c) && hs.contains(c.g("headcode")))
                x.leaf("coupon", "headcode", c.g("headcode"), "couponid", c.g("couponid"), "start_date", c.g("start_date"),
                        "end_date", c.g("end_date"), "head_name", head(c.g("headcode")).g("name"), "title", c.g("title"),
                        "image_url", image(c.g("image")), "used_flag", has(c, "usedby", id(m)) ? 1 : 0,
                        "ref", has(c, "readby", id(m)) ? 1 : 0, "count", c.n("count"), "remaining", c.n("remaining"));
        return ok(x);
    }

    private Reply couponDetail(Req q) {
        Row c = null;
        for (Row x : coupons) if (x.g("couponid").equals(q.p("couponid")) && x.g("headcode").equals(q.p("headcode"))) c = x;
        if (c == null) return err(1, "クーポンが見つかりません。");
        Row m = who(q);
        int given = 0;
        if (m != null && !has(c, "readby", id(m))) {
            addWord(c, "readby", id(m));
            given = c.n("readpoint");
            addPoints(m, c.g("headcode"), given);
        }
        return ok(body().text("getpoint", given).text("acquiredpoint", c.n("point")).text("count", c.n("count"))
                .text("head_name", head(c.g("headcode")).g("name")).text("store_name", c.g("store"))
                .text("start_date", c.g("start_date")).text("end_date", c.g("end_date")).text("title", c.g("title"))
                .text("text", c.g("text")).text("html", c.text).text("image_url", image(c.g("image")))
                .text("couponbarcode", c.g("barcode")));
    }

    private Reply questionnaireList(Req q) {
        Row m = who(q);
        List<String> hs = headScope(m, q.p("headcode"));
        X x = body();
        for (Row qn : questionnaires)
            if (active(qn) && hs.contains(qn.g("headcode")))
                x.leaf("questionnaire", "questionid", qn.g("questionid"), "headcode", qn.g("headcode"),
                        "head_name", head(qn.g("headcode")).g("name"), "storecode", qn.g("storecode"), "title", qn.g("title"),
                        "incentive", qn.n("incentive"), "answer", has(qn, "answeredby", id(m)) ? 1 : 0,
                        "ref", has(qn, "readby", id(m)) ? 1 : 0, "start_date", qn.g("start_date"), "end_date", qn.g("end_date"));
        return ok(x);
    }

    /**
     * The questionnaire form (WebView POST). The app sends its company code as accountid, so the answer goes to the
     * member named by accountid if that is an account, else to the member of the last identified request.
     */
    private Reply questionPage(Req q) {
        Row qn = null;
        for (Row x : questionnaires) if (x.g("questionid").equals(q.p("questionid"))) qn = x;
        if (qn == null) return html("アンケート", "<p>このアンケートは見つかりません。</p>");
        Row m = member(q.p("accountid"), null);
        if (m == null && lastMember != null && headScope(lastMember, "").contains(qn.g("headcode"))) m = lastMember;
        String title = qn.g("title");
        if (q.p("answer").equals("1")) {
            Row a = new Row("answer").set("accountid", id(m));
            for (Map.Entry<String, String> e : q.params.entrySet()) if (e.getKey().matches("q\\d+")) a.set(e.getKey(), e.getValue());
            qn.kids.add(a);
            String extra = "";
            if (m != null && !has(qn, "answeredby", id(m))) {
                addWord(qn, "answeredby", id(m));
                addWord(qn, "readby", id(m));
                addPoints(m, qn.g("headcode"), qn.n("incentive"));
                if (qn.n("incentive") > 0) extra = "<p>" + qn.n("incentive") + "ポイントを進呈しました。</p>";
            }
            return html(title, "<p>ご回答ありがとうございました。</p>" + extra + "<p>アプリの画面に戻ってください。</p>");
        }
        if (m != null) addWord(qn, "readby", id(m));
        if (m != null && has(qn, "answeredby", id(m))) return html(title, "<p>このアンケートには回答済みです。ご協力ありがとうございました。</p>");
        StringBuilder f = new StringBuilder("<form method=\"post\" action=\"smt_web_questionnaire.php\" accept-charset=\"UTF-8\">");
        for (String k : new String[]{"accountid", "headcode", "questionid", "storecode"})
            f.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(q.p(k))).append("\">");
        f.append("<input type=\"hidden\" name=\"answer\" value=\"1\">");
        for (Row item : qn.kids("q")) {
            f.append("<fieldset><legend>").append(esc(item.g("text"))).append("</legend>");
            if (item.g("type").equals("text")) {
                f.append("<textarea name=\"").append(item.g("name")).append("\" rows=\"3\" style=\"width:95%\"></textarea>");
            } else {
                String type = item.g("type").equals("check") ? "checkbox" : "radio";
                for (String o : item.g("options").split("\\|"))
                    f.append("<label><input type=\"").append(type).append("\" name=\"").append(item.g("name")).append("\" value=\"")
                            .append(esc(o)).append("\">").append(esc(o)).append("</label><br>");
            }
            f.append("</fieldset>");
        }
        f.append("<p><input type=\"submit\" value=\"回答する\"></p></form>");
        if (qn.n("incentive") > 0) f.insert(0, "<p>ご回答いただくと" + qn.n("incentive") + "ポイントを進呈します。</p>");
        return html(title, f.toString());
    }

    // ---------------------------------------------------------------------------------------------- web pages

    private Reply storeMap(Req q) {
        Row h = head(q.p("headcode"));
        double lat = parse(q.p("latitude")), lon = parse(q.p("longitude"));
        List<Row> list = new ArrayList<>();
        for (Row hh : heads)
            if (h == null || hh == h)
                for (Row st : hh.kids("store")) if (!st.on("web")) list.add(st);
        if (lat > 0 && lon > 0) list.sort(Comparator.comparingDouble(st -> distance(st, lat, lon)));
        StringBuilder b = new StringBuilder();
        for (Row st : list) {
            b.append("<div class=\"box\"><h3>").append(esc(head(st.g("headcode")).g("name"))).append("　").append(esc(st.g("storename")))
                    .append("</h3><p>").append(esc(st.g("address"))).append("<br>営業時間：").append(esc(st.g("hours")));
            if (st.n("closed") > 0) b.append("<br>定休日：").append("月火水木金土日".charAt(st.n("closed") - 1)).append("曜日");
            b.append("<br>電話：<a href=\"tel:").append(esc(st.g("store_phone"))).append("\">").append(esc(st.g("store_phone"))).append("</a>");
            if (lat > 0 && lon > 0 && !st.g("lat").isEmpty())
                b.append("<br>現在地から約").append(String.format("%.1f", distance(st, lat, lon))).append("km");
            b.append("</p></div>");
        }
        return html("店舗一覧", list.isEmpty() ? "<p>店舗が見つかりません。</p>" : b.toString());
    }

    private Reply takeoverPage(Req q) {
        Row h = head(q.p("head"));
        String name = h == null ? "" : esc(h.g("name")) + "の";
        return html("機種変更の方へ", "<p>" + name + "会員情報は、新しいスマートフォンにアプリをインストールしたあと、"
                + "アカウントIDとパスワードでログインすると引き継げます。</p>"
                + "<p>アカウントIDをお忘れの場合は、ログイン画面の「IDをお忘れの方」から電話番号とメールアドレスで確認できます。</p>");
    }

    /** baseUrl?<payment params>: the page the receipt's payment button opens; its form marks the slip paid. */
    private Reply paymentPage(Req q) {
        if (q.p("slipno").isEmpty())
            return html("スタブサーバー", "<p>このサーバーはアプリの動作確認用の代替サーバーです（stubs/StubServer.java）。</p><ul>"
                    + routes.keySet().stream().filter(k -> !k.isEmpty()).sorted().map(k -> "<li>" + k + "</li>").reduce("", String::concat) + "</ul>");
        Row s = slip(q);
        if (s == null) return html("お支払い", "<p>伝票が見つかりません。</p>");
        if (!payable(s)) return html("お支払い", "<p>この伝票はお支払い済みです。</p>");
        Row c = card(s.g("incorporateid"));
        int total = totals(s)[2], max = c == null ? 0 : Math.min(c.n("use_point"), total);
        int point = Math.max(0, Math.min(max, (int) parse(q.p("point"))));
        if (q.p("pay").equals("1")) {
            s.set("paid", 1).set("paymethod", "クレジットカード").set("pointused", point);
            if (c != null && point > 0) c.set("use_point", c.n("use_point") - point).set("point", Math.max(0, c.n("point") - point));
            return html("お支払い", "<p>お支払いが完了しました（" + (total - point) + "円"
                    + (point > 0 ? "、ポイント" + point + "ポイント利用" : "") + "）。</p><p>アプリに戻り、利用履歴を更新してください。</p>");
        }
        StringBuilder f = new StringBuilder("<p>伝票番号：" + esc(s.g("slipno")) + "<br>受付日：" + jp(day(s.g("takedate")))
                + "<br>ご請求額：" + total + "円");
        if (point > 0) f.append("<br>ポイント利用：").append(point).append("ポイント<br>お支払額：").append(total - point).append("円");
        f.append("</p><form method=\"post\" action=\"./\" accept-charset=\"UTF-8\">");
        for (String k : new String[]{"headcode", "storecode", "slipno", "busidate", "seqno", "slipseqno"})
            f.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(s.g(k))).append("\">");
        f.append("<input type=\"hidden\" name=\"point\" value=\"").append(point).append("\"><input type=\"hidden\" name=\"pay\" value=\"1\">")
                .append("<p><input type=\"submit\" value=\"クレジットカードで支払う\"></p></form>");
        return html("お支払い", f.toString());
    }

    // ---------------------------------------------------------------------------------------------- model helpers

    private Row head(String headCode) {
        for (Row h : heads) if (h.g("headcode").equals(headCode)) return h;
        return null;
    }

    private Row store(String headCode, String storeCode) {
        Row h = head(headCode);
        if (h != null) for (Row st : h.kids("store")) if (st.g("storecode").equals(storeCode)) return st;
        return null;
    }

    private Row card(String incorporateId) {
        for (Row c : cards) if (!incorporateId.isEmpty() && c.g("incorporateid").equals(incorporateId)) return c;
        return null;
    }

    private List<Row> cardsOf(Row m) {
        List<Row> out = new ArrayList<>();
        for (Row c : cards) if (m != null && c.g("owner").equals(m.g("accountid"))) out.add(c);
        return out;
    }

    private List<Row> slipsOf(Row m) {
        List<Row> out = new ArrayList<>();
        for (Row c : cardsOf(m)) out.addAll(slipsOfCard(c));
        return out;
    }

    private List<Row> slipsOfCard(Row c) {
        List<Row> out = new ArrayList<>();
        for (Row s : slips) if (s.g("incorporateid").equals(c.g("incorporateid"))) out.add(s);
        return out;
    }

    /**
     * The member an account id names: as stored, as the app sent it before (aliases), or typed id + another
     * suffix (the app appends its company code, which may differ from the seed's appcode).
     */
    private Row member(String id, String suffix) {
        if (id == null || id.isEmpty()) return null;
        if (aliases.containsKey(id) && members.contains(aliases.get(id))) return aliases.get(id);
        for (Row m : members) if (m.g("accountid").equals(id)) return m;
        if (suffix != null && !suffix.isEmpty() && id.endsWith(suffix) && id.length() > suffix.length()) {
            String typed = id.substring(0, id.length() - suffix.length()), code = app.g("appcode");
            for (Row m : members) {
                String own = m.g("accountid");
                if (own.equals(typed) || (own.endsWith(code) && own.substring(0, own.length() - code.length()).equals(typed))) return m;
            }
        }
        return null;
    }

    /**
     * The member a tab request is for: accountid when sent, else the owner of incorporateid. A request that
     * names nobody at all is taken as coming from the member who logged in last (one device, one user).
     */
    private Row who(Req q) {
        if (q.p("accountid").isEmpty() && q.p("incorporateid").isEmpty()) return lastMember;
        Row m = member(q.p("accountid"), q.p("headcode"));
        if (m == null) {
            Row c = card(q.p("incorporateid"));
            if (c != null) m = member(c.g("owner"), null);
        }
        if (m != null) lastMember = m;
        return m;
    }

    private static String id(Row m) {
        return m == null ? "" : m.g("accountid");
    }

    /** The companies a reply covers: the member's (all when unknown), narrowed to headcode when it names one. */
    private List<String> headScope(Row m, String headCode) {
        List<String> hs = new ArrayList<>();
        if (m != null) {
            for (Row c : cardsOf(m)) if (!hs.contains(c.g("headcode"))) hs.add(c.g("headcode"));
        } else {
            for (Row h : heads) hs.add(h.g("headcode"));
        }
        if (head(headCode) != null) hs.retainAll(List.of(headCode));
        return hs;
    }

    /** A store notice is for the members of that store (and for everyone when the member is unknown). */
    private boolean storeVisible(Row m, Row n) {
        if (m == null || n.g("storecode").isEmpty()) return true;
        for (Row c : cardsOf(m))
            if (c.g("headcode").equals(n.g("headcode")) && words(c, "stores").contains(n.g("storecode"))) return true;
        return false;
    }

    private Row noticeStore(Row n) {
        Row st = store(n.g("headcode"), n.g("storecode"));
        return st != null ? st : head(n.g("headcode")).kids("store").get(0);
    }

    private void addPoints(Row m, String headCode, int points) {
        if (points <= 0) return;
        for (Row c : cardsOf(m))
            if (c.g("headcode").equals(headCode)) {
                c.set("point", c.n("point") + points).set("use_point", c.n("use_point") + points);
                return;
            }
    }

    private Row slip(Req q) {
        for (Row s : slips)
            if (s.g("headcode").equals(q.p("headcode")) && s.g("storecode").equals(q.p("storecode"))
                    && s.g("slipno").equals(q.p("slipno")) && s.g("busidate").equals(q.p("busidate"))
                    && s.g("seqno").equals(q.p("seqno")) && s.g("slipseqno").equals(q.p("slipseqno")))
                return s;
        return null;
    }

    private Row slipOf(Row st, Row key) {
        for (Row s : slips)
            if (s.g("headcode").equals(st.g("headcode")) && s.g("storecode").equals(st.g("storecode"))
                    && s.g("slipno").equals(key.g("slipno")) && s.g("busidate").equals(key.g("busidate"))
                    && s.g("seqno").equals(key.g("seqno")) && s.g("slipseqno").equals(key.g("slipseqno")))
                return s;
        return null;
    }

    private static Row line(Row s, String lineNo) {
        for (Row it : s.kids("item")) if (it.g("lineno").equals(lineNo)) return it;
        return null;
    }

    /** The lines lineno[0], lineno[1]... of the request. */
    private static List<Row> lines(Req q, Row s) {
        List<Row> out = new ArrayList<>();
        for (int i = 0; q.params.containsKey("lineno[" + i + "]"); i++) {
            Row it = line(s, q.p("lineno[" + i + "]"));
            if (it != null && !out.contains(it)) out.add(it);
        }
        return out;
    }

    private boolean payable(Row s) {
        Row st = store(s.g("headcode"), s.g("storecode"));
        return !s.on("paid") && s.n("status") != 6 && st != null && st.on("payment") && totals(s)[2] > 0;
    }

    private boolean lockerOpen(Row s) {
        Row st = store(s.g("headcode"), s.g("storecode"));
        return st != null && st.on("locker") && s.n("status") == 1;
    }

    /** Locker days from tomorrow with their free lockers (capacity minus the slips booked for that day). */
    private Map<String, Integer> lockerDates(Row st) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String d : openDays(st, 1, Math.max(1, st.n("locker_days")))) {
            int used = 0;
            for (Row s : slips)
                if (s.g("headcode").equals(st.g("headcode")) && s.g("storecode").equals(st.g("storecode"))
                        && s.n("lockerflag") > 0 && s.g("lockerdate").equals(d)) used++;
            out.put(d, Math.max(0, st.n("locker_capacity") - used));
        }
        return out;
    }

    /** Reservation dates (from the finish date, 7 open days) with their half-hour times, past the buffer today. */
    private Map<String, List<String>> reserveSlots(Row st, Row s) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        LocalDate from = day(s.g("finishdate"));
        if (from == null || from.isBefore(today())) from = today();
        LocalTime start = hm(st.g("reserve_start")), end = hm(st.g("reserve_end"));
        if (start == null || end == null) return out;
        LocalDateTime earliest = LocalDateTime.now().plusMinutes(st.n("reserve_buffer"));
        for (int i = 0; i < 21 && out.size() < 7; i++) {
            LocalDate d = from.plusDays(i);
            if (closed(st, d)) continue;
            List<String> times = new ArrayList<>();
            for (LocalTime t = start; t.isBefore(end) && t.isAfter(start.minusMinutes(1)); t = t.plusMinutes(30))
                if (LocalDateTime.of(d, t).isAfter(earliest)) times.add(t.format(DateTimeFormatter.ofPattern("HHmm")));
            if (!times.isEmpty()) out.put(ymd(d), times);
        }
        return out;
    }

    /** count open days of the store, starting `from` days after today. */
    private List<String> openDays(Row st, int from, int count) {
        List<String> out = new ArrayList<>();
        for (int i = from; out.size() < count && i < from + count + 7; i++) {
            LocalDate d = today().plusDays(i);
            if (!closed(st, d)) out.add(ymd(d));
        }
        return out;
    }

    private static boolean closed(Row st, LocalDate d) {
        return st.n("closed") == d.getDayOfWeek().getValue();
    }

    private static Row slot(Row st, String kind, String code) {
        for (Row slot : st.kids(kind)) if (slot.g("code").equals(code)) return slot;
        return null;
    }

    /** A booking or delivery request of this member card at this store. */
    private static Row find(List<Row> list, Req q) {
        for (Row r : list)
            if (r.g("incorporateid").equals(q.p("incorporateid")) && r.g("headcode").equals(q.p("headcode"))
                    && r.g("storecode").equals(q.p("storecode")))
                return r;
        return null;
    }

    private static Row keyed(Req q, String tag) {
        return new Row(tag).set("incorporateid", q.p("incorporateid")).set("headcode", q.p("headcode")).set("storecode", q.p("storecode"));
    }

    private Row signup(String phone) {
        for (Row su : signups) if (!phone.isEmpty() && su.g("phone").equals(phone)) return su;
        return null;
    }

    private boolean phoneTaken(String phone) {
        if (phone.isEmpty()) return false;
        for (Row m : members) if (digits(m.g("phone")).equals(phone)) return true;
        for (Row c : cards) if (c.g("owner").isEmpty() && digits(c.g("phone")).equals(phone)) return true;
        return false;
    }

    private boolean mailTaken(String mail) {
        for (Row m : members) if (m.g("mail").equalsIgnoreCase(mail)) return true;
        return false;
    }

    /** "Mails" a new 6-digit code: stores it on the row and logs it (tests read it with confirmCode). */
    private void mailCode(Row r, String phone, String mail) {
        String code = String.format("%06d", 100000 + random.nextInt(900000));
        r.set("code", code).set("issued", System.currentTimeMillis());
        lastCodes.put(digits(phone), code);
        System.out.println("mail to " + mail + ": confirmation code " + code);
    }

    private boolean expired(Row r) {
        String issued = r.g("issued");
        long at = issued.length() == 8 && day(issued) != null
                ? day(issued).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
                : Long.parseLong("0" + digits(issued));
        int minutes = app.n("codeminutes") > 0 ? app.n("codeminutes") : 30;
        return System.currentTimeMillis() > at + minutes * 60_000L;
    }

    private void membership(X x, Row c) {
        Row h = head(c.g("headcode")), m = member(c.g("owner"), null);
        String phone = digits(m != null ? m.g("phone") : c.g("phone"));
        List<Object> kv = new ArrayList<>(Arrays.asList("headcode", c.g("headcode"), "incorporateid", c.g("incorporateid")));
        for (String k : CARD_ATTRS) kv.addAll(Arrays.asList(k, c.g(k)));
        kv.addAll(Arrays.asList("smart_name_caption", h.g("caption"), "takeover", h.g("takeover"), "takeover_url", h.g("takeover_url"),
                "phone_last_four_digits", phone.length() >= 4 ? phone.substring(phone.length() - 4) : phone));
        x.open("heads", kv.toArray());
        for (String sc : words(c, "stores")) {
            Row st = store(c.g("headcode"), sc);
            if (st == null) continue;
            List<Object> skv = new ArrayList<>(Arrays.asList("head_name", h.g("name")));
            for (String k : STORE_ATTRS)
                if (st.a.containsKey(k) || k.matches("storecode|storename|flag|store_phone|uuid|beacon_flag|deliverymsg"))
                    skv.addAll(Arrays.asList(k, st.g(k)));
            String barcode = "", when = "", count = "";
            if (st.n("lockerbarcodeflag") != 0) {
                barcode = ean13("29" + String.format("%010d", Long.parseLong("0" + digits(c.g("incorporateid")))));
                int items = 0;
                String last = "";
                for (Row s : slipsOfCard(c))
                    if (s.g("storecode").equals(sc) && s.n("lockerflag") > 0) {
                        for (Row it : s.kids("item")) if (it.n("lockerflag") > 0) items++;
                        if (s.g("lockerdate").compareTo(last) > 0) last = s.g("lockerdate");
                    }
                if (items > 0) {
                    when = jp(day(last));
                    count = String.valueOf(items);
                }
            }
            skv.addAll(Arrays.asList("lockerbarcode", barcode, "lockerbarcode_text", barcode.isEmpty() ? "" : "ロッカー解錠用バーコード",
                    "locker_datetime", when, "locker_usecount", count));
            x.leaf("stores", skv.toArray());
        }
        x.close("heads");
    }

    private static final String[] CARD_ATTRS = {"rank", "nc_rank", "point", "nc_amount", "use_point", "next_rank", "nc_next_rank",
            "next_point", "nc_next_amount", "point_disappear_flag", "updatedate", "nc_checknextdate", "notice"};
    private static final String[] STORE_ATTRS;

    static {
        List<String> names = new ArrayList<>(Arrays.asList("storecode", "storename", "flag", "store_phone", "customercode", "uuid",
                "beacon_flag", "cargobookingflag", "deliveryflag", "lockerbarcodeflag", "deliverymsg", "btncount", "menucount"));
        for (int i = 0; i < 4; i++) names.addAll(Arrays.asList("btntype_" + i, "btnname_" + i, "btnlink_" + i));
        for (int i = 0; i < 8; i++) names.addAll(Arrays.asList("menutype_" + i, "menuname_" + i, "menulink_" + i));
        STORE_ATTRS = names.toArray(new String[0]);
    }

    private Reply presence(boolean present, String accountId, Row h, Row st) {
        X x = body().text("presence", present ? 1 : 0);
        if (accountId != null) x.text("accountid", accountId);
        if (h != null) x.text("headcode", h.g("headcode")).text("head_name", h.g("name"));
        if (st != null) x.text("store_name", st.g("storename"));
        return ok(x);
    }

    private Reply result(int presence, String text) {
        return ok(body().text("presence", presence).text("result", text));
    }

    // ---------------------------------------------------------------------------------------------- values

    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

    private static LocalDate today() {
        return LocalDate.now();
    }

    private static LocalDate day(String s) {
        try {
            return LocalDate.parse(s.substring(0, 8), YMD);
        } catch (Exception e) {
            return null;
        }
    }

    private static LocalTime hm(String s) {
        try {
            return LocalTime.of(Integer.parseInt(s.substring(0, 2)), Integer.parseInt(s.substring(2, 4)));
        } catch (Exception e) {
            return null;
        }
    }

    private static String ymd(LocalDate d) {
        return d.format(YMD);
    }

    private static String jp(LocalDate d) {
        if (d == null) return "";
        return d.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + "（" + "月火水木金土日".charAt(d.getDayOfWeek().getValue() - 1) + "）";
    }

    private static boolean active(Row r) {
        LocalDate s = day(r.g("start_date")), e = day(r.g("end_date")), t = today();
        return (s == null || !t.isBefore(s)) && (e == null || !t.isAfter(e));
    }

    private static String expiry(Row r) {
        return (r.g("end_date").isEmpty() ? ymd(today().plusDays(30)) : r.g("end_date")) + "235959";
    }

    private static String daysLeft(Row r) {
        LocalDate e = day(r.g("end_date"));
        return e == null ? "" : String.valueOf(Math.max(0, e.toEpochDay() - today().toEpochDay()));
    }

    private String image(String name) {
        return name.isEmpty() ? "" : base + "images/" + name;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static boolean validPassword(String p) {
        return p.matches("[0-9A-Za-z]{8,12}") && p.matches(".*[0-9].*") && p.matches(".*[A-Za-z].*");
    }

    private static boolean validMail(String m) {
        return m.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static double distance(Row st, double lat, double lon) {
        double dy = (parse(st.g("lat")) - lat) * 111.0, dx = (parse(st.g("lon")) - lon) * 91.0;
        return Math.sqrt(dx * dx + dy * dy);
    }

    private static String ean13(String twelve) {
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (twelve.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return twelve + (10 - sum % 10) % 10;
    }

    private static Set<String> words(Row r, String k) {
        Set<String> out = new LinkedHashSet<>();
        for (String w : r.g(k).trim().split("\\s+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    private static boolean has(Row r, String k, String word) {
        return !word.isEmpty() && words(r, k).contains(word);
    }

    private static void addWord(Row r, String k, String word) {
        Set<String> w = words(r, k);
        w.add(word);
        r.set(k, String.join(" ", w));
    }

    // ---------------------------------------------------------------------------------------------- seed

    private static final Pattern RELATIVE = Pattern.compile("today([+-]\\d+)?");

    private void load() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setCoalescing(true);
        f.setIgnoringComments(true);
        Element root = f.newDocumentBuilder().parse(seedFile.toFile()).getDocumentElement();
        for (Row r : row(root).kids) {
            switch (r.tag) {
                case "app": app = r; break;
                case "agreement": agreement = r; break;
                case "head": heads.add(r); break;
                case "member":
                    members.add(r);
                    for (Row c : r.kids("card")) cards.add(c.set("owner", r.g("accountid")));
                    r.kids.clear();
                    break;
                case "card": cards.add(r.set("owner", "")); break;
                case "signup": r.set("phone", digits(r.g("phone"))); signups.add(r); break;
                case "token": tokens.add(r); break;
                case "coupon": coupons.add(r); break;
                case "notice": notices.add(r); break;
                case "questionnaire": questionnaires.add(r); break;
                case "page": pages.add(r); break;
                case "slip": slips.add(r); break;
                default: throw new IllegalArgumentException("unknown seed element <" + r.tag + ">");
            }
        }
        for (Row h : heads) for (Row st : h.kids("store")) st.set("headcode", h.g("headcode"));
        for (Row su : signups) if (!su.g("code").isEmpty()) lastCodes.put(su.g("phone"), su.g("code"));
        if (app == null) app = new Row("app");
        if (agreement == null) agreement = new Row("agreement");
    }

    private static Row row(Element e) {
        Row r = new Row(e.getTagName());
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            String v = a.getNodeValue();
            Matcher m = RELATIVE.matcher(v);
            if (m.matches()) v = ymd(today().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""))));
            r.a.put(a.getNodeName(), v);
        }
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) r.kids.add(row((Element) n));
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) text.append(n.getNodeValue());
        }
        r.text = text.toString().trim();
        return r;
    }

    /** One element of the seed or of the state: attributes, child rows and text. */
    static final class Row {
        final String tag;
        final Map<String, String> a = new LinkedHashMap<>();
        final List<Row> kids = new ArrayList<>();
        String text = "";

        Row(String tag) {
            this.tag = tag;
        }

        String g(String k) {
            String v = a.get(k);
            return v == null ? "" : v;
        }

        int n(String k) {
            try {
                return Integer.parseInt(g(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        boolean on(String k) {
            return "1".equals(g(k));
        }

        Row set(String k, Object v) {
            a.put(k, String.valueOf(v));
            return this;
        }

        List<Row> kids(String t) {
            List<Row> out = new ArrayList<>();
            for (Row k : kids) if (k.tag.equals(t)) out.add(k);
            return out;
        }
    }

    // ---------------------------------------------------------------------------------------------- wire format

    /** A parsed request: form body (and query), UTF-8 percent-encoded; a repeated key keeps both values. */
    static final class Req {
        final String method, path, base;
        final Map<String, String> params = new LinkedHashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
            parse(ex.getRequestURI().getRawQuery());
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
        }

        private void parse(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                String k = decode(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : decode(kv.substring(i + 1));
                params.merge(k, v, (a, b) -> a + "," + b);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        /** The value, trimmed; "" when missing or sent as the text "null" (how the app sends a null). */
        String p(String k) {
            String v = params.get(k);
            return v == null || v.equals("null") ? "" : v.trim();
        }

        String summary() {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                String k = e.getKey();
                if (k.equals("apikey") || k.equals("GeneralPurpose") || k.equals("device_type") || k.equals("app_ver")) continue;
                String v = k.startsWith("pass") ? "***" : e.getValue();
                b.append(b.length() == 0 ? "" : "&").append(k).append('=').append(v.length() > 40 ? v.substring(0, 40) + "..." : v);
            }
            return b.toString();
        }
    }

    static final class Reply {
        int code;
        String message = "";
        X body;
        String html;
        byte[] file;
    }

    private static Reply ok(X body) {
        Reply r = new Reply();
        r.body = body;
        return r;
    }

    /** Code 0 and no body, for the requests that have no responseType. */
    private static Reply done() {
        return new Reply();
    }

    private static Reply err(int code, String message) {
        Reply r = new Reply();
        r.code = code;
        r.message = message;
        return r;
    }

    private static Reply html(String title, String content) {
        Reply r = new Reply();
        r.html = "<!DOCTYPE html><html><head><meta charset=\"Shift_JIS\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:12px;line-height:1.6}.box{border-bottom:1px solid #ccc;padding:4px 0}"
                + "fieldset{margin:8px 0}</style></head><body><h2>" + esc(title) + "</h2>" + content + "</body></html>";
        return r;
    }

    private X body(Object... attrs) {
        return new X().open("body", attrs);
    }

    /** The envelope of section 7.2; no body element at all when the request expects none. */
    private static String envelope(Reply r) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?><response><status><code>")
                .append(r.code).append("</code><status_message>").append(esc(r.message)).append("</status_message></status>");
        if (r.body != null) b.append(r.body.sb).append("</body>");
        return b.append("</response>").toString();
    }

    /**
     * XML text, written without whitespace between elements and with explicit end tags (the app's binder reads
     * stray text and the attributes of self-closed children). "{base}" in a value becomes the base URL.
     */
    final class X {
        final StringBuilder sb = new StringBuilder();

        X open(String tag, Object... kv) {
            sb.append('<').append(tag);
            for (int i = 0; i + 1 < kv.length; i += 2)
                if (kv[i + 1] != null)
                    sb.append(' ').append(kv[i]).append("=\"").append(esc(String.valueOf(kv[i + 1]).replace("{base}", base))).append('"');
            sb.append('>');
            return this;
        }

        X close(String tag) {
            sb.append("</").append(tag).append('>');
            return this;
        }

        X leaf(String tag, Object... kv) {
            return open(tag, kv).close(tag);
        }

        X text(String tag, Object value) {
            sb.append('<').append(tag).append('>').append(esc(String.valueOf(value).replace("{base}", base))).append("</").append(tag).append('>');
            return this;
        }
    }

    /** Characters sent as Shift_JIS bytes; every other one goes as a numeric character reference. */
    private static final boolean[] RAW = new boolean[0x10000];

    static {
        CharsetEncoder enc = Charset.forName("Shift_JIS").newEncoder();
        // Mapped differently by the Shift_JIS tables of Java and Android (or lost): always sent as references.
        String differ = "\\\u00a2\u00a3\u00a5\u00ac\u203e\u2014\u2015\u2016\u2212\u2225\u301c\uff0d\uff5e\uffe0\uffe1\uffe2";
        for (int c = 0; c < 0x10000; c++) {
            char ch = (char) c;
            if (c < 0x20) RAW[c] = c == '\n' || c == '\t';
            else if (c < 0x80) RAW[c] = true;
            else if (Character.isSurrogate(ch)) RAW[c] = false;
            else RAW[c] = enc.canEncode(ch) && new String(String.valueOf(ch).getBytes(Charset.forName("Shift_JIS")),
                    Charset.forName("Shift_JIS")).equals(String.valueOf(ch));
            if (differ.indexOf(ch) >= 0) RAW[c] = false;
        }
    }

    /** Escapes XML markup characters and turns what Shift_JIS can't carry safely into references. */
    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        s.codePoints().forEach(c -> {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                case '\n': b.append("&#10;"); break;
                default:
                    if (c < 0x10000 && RAW[c]) b.appendCodePoint(c);
                    else b.append("&#").append(c).append(';');
            }
        });
        return b.toString();
    }

    /** Shift_JIS bytes of a page or reply whose unsafe characters are turned into references first. */
    private static byte[] sjis(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        s.codePoints().forEach(c -> {
            if (c < 0x10000 && RAW[c] || c == '\r') b.appendCodePoint(c);
            else b.append("&#").append(c).append(';');
        });
        return b.toString().getBytes(Charset.forName("Shift_JIS"));
    }
}
