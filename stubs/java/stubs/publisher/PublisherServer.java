/*
 * Stand-in for the publisher's web service (www.publisher.example: the XML gateway, the JSON account calls,
 * social login, the privacy page), its image and thumbnail hosts, the SoundCloud resolve and Vimeo metadata
 * calls and Twitter's OAuth and verify-credentials calls, all on one local HTTP server.
 */
package stubs.publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A small publisher web service on 127.0.0.1: answers every call of the app from its catalogue and its
 * in-memory state (accounts, guests, sessions, purchases, notification settings, Twitter tokens).
 */
public final class PublisherServer {

    /** JCSIP statuses (the values of com.jaltetix.constants.JCSIPConsts). */
    static final int OK = 0, NO_MAGAZINE = 2201, MAGAZINE_DOES_NOT_EXIST = 1012, ACCESS_UNAUTHORIZED = 1013,
            SET_NOT_FOUND = 1015;
    private static final String FACEBOOK_SECRET = "<facebook-login-secret>";
    private static final String TWITTER_SECRET = "<twitter-login-secret>";
    private static final String GENERIC_SINGLE = "com.jaltetix.jaltetix.single.";
    private static final String GENERIC_SUBSCRIPTION = "com.jaltetix.jaltetix.subscription.";
    private static final Pattern PAGE_FILE = Pattern.compile("(page|pagem)_(-?\\d+)_(\\d+)\\.(\\w+)");
    private static final Pattern TILE_FILE = Pattern.compile("tile_(-?\\d+)_(\\d+)_(\\d+)\\.(\\w+)");
    private static final Pattern ACCOUNT_ID = Pattern.compile("\"account_id\"\\s*:\\s*\"([^\"]*)\"");

    /** An account: a user (e-mail or social) or a guest; a bound guest acts as its user. */
    static final class Account {
        String mName, mEmail, mPasswordMd5;
        Account mBoundTo;
        final Set<String> mBought = new LinkedHashSet<>();
        /** Subscribed set id to the end of the subscription (ms). */
        final Map<String, Long> mSubscriptions = new LinkedHashMap<>();
    }

    private final Catalogue mCatalogue = Catalogue.load();
    private final SecureRandom mRandom = new SecureRandom();
    private final String mSecStr = randomHex(8);
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Account> mSessions = new HashMap<>();
    private final Map<String, Account> mGuests = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> mNotificationSettings = new LinkedHashMap<>();
    /** Twitter request token to {secret, callback, verifier, user id}. */
    private final Map<String, String[]> mTwitterRequests = new HashMap<>();
    /** Twitter access token to the catalogue's Twitter user. */
    private final Map<String, String[]> mTwitterAccess = new HashMap<>();
    private int mNextGuest = 5001;
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mBaseUrl;
    /** What the publisher says of the app's version (X-Update-State): null, "available" or "required". */
    private volatile String mUpdateState;

    private PublisherServer() {
        for (Catalogue.User user : mCatalogue.mUsers) {
            Account account = new Account();
            account.mName = user.mName;
            account.mEmail = user.mEmail;
            account.mPasswordMd5 = md5(user.mPassword);
            mAccounts.put(user.mEmail.toLowerCase(Locale.ROOT), account);
        }
    }

    /** Starts a server on 127.0.0.1 on a free port. */
    public static PublisherServer start() throws IOException {
        return start(0);
    }

    static PublisherServer start(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        PublisherServer server = new PublisherServer();
        server.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.mExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "publisher-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.mServer.setExecutor(server.mExecutor);
        server.mServer.createContext("/", server::handle);
        server.mServer.start();
        server.mBaseUrl = "http://127.0.0.1:" + server.mServer.getAddress().getPort();
        return server;
    }

    /** e.g. http://127.0.0.1:PORT (no trailing slash). */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /** Announces a newer app version on every answer from now on (null: none). */
    public void setUpdateState(String updateState) {
        mUpdateState = updateState;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Runs the server alone on the port given as the first argument (0 or none: a free one). */
    public static void main(String[] args) throws IOException {
        PublisherServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getBaseUrl());
    }

    // ------------------------------------------------------------------ dispatch

    /** One request: the answer, its content type and status. */
    private static final class Reply {
        int mCode;
        String mType;
        byte[] mBody;
        final Map<String, String> mHeaders = new LinkedHashMap<>();

        Reply(int code, String type, byte[] body) {
            mCode = code;
            mType = type;
            mBody = body;
        }

        static Reply text(int code, String type, String body) {
            return new Reply(code, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (Exception e) {
            reply = Reply.text(500, "text/plain; charset=UTF-8", "Stand-in error: " + e);
        }
        if (reply == null) {
            reply = Reply.text(404, "text/plain; charset=UTF-8", "Not found: " + exchange.getRequestURI());
        }
        for (Map.Entry<String, String> header : reply.mHeaders.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        if (mUpdateState != null) {
            exchange.getResponseHeaders().set("X-Update-State", mUpdateState);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.mType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.mCode, head || reply.mBody.length == 0 ? -1 : reply.mBody.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(reply.mBody);
            }
        }
    }

    private Reply route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        path = URLDecoder.decode(path, "UTF-8");
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String bodyText = new String(body, StandardCharsets.UTF_8);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parseForm(bodyText));
        }
        String lower = path.toLowerCase(Locale.ROOT);
        String last = lower.substring(lower.lastIndexOf('/') + 1).replaceFirst("\\.php$", "");

        if (lower.endsWith("/pagethumbnaillist.php")) {
            return thumbnail(params);
        } else if (lower.endsWith("/videothumbnail.php")) {
            return mediaThumbnail(params.get("uID"), 480, 270);
        } else if (lower.endsWith("/getyoutubethumbnail.php")) {
            return mediaThumbnail(params.get("f"), 480, 360);
        } else if (lower.startsWith("/cover/") || lower.startsWith("/setcover/") || lower.startsWith("/pages/")
                || lower.startsWith("/media/") || lower.startsWith("/banner/") || lower.startsWith("/catimg/")
                || lower.startsWith("/vimeo/")) {
            return file(path);
        } else if (lower.startsWith("/api/v2/video/")) {
            return vimeo(path);
        } else if (lower.equals("/resolve.json") || lower.equals("/resolve")) {
            return soundCloudResolve(params);
        } else if (lower.matches("/tracks/\\d+/stream")) {
            return soundCloudStream(path, params);
        } else if (lower.startsWith("/oauth/") || lower.endsWith("/account/verify_credentials.json")) {
            return twitter(exchange, last, params);
        } else if (lower.startsWith("/auth/")) {
            return socialLogin(last, params, exchange);
        } else if (lower.matches("/[a-z]{2}/[^/]*privacy[^/]*")) {
            return Reply.text(200, "text/html; charset=UTF-8", mCatalogue.mPrivacyHtml);
        }
        String xml = firstOf(params, "xml", "query", "request");
        if (xml == null && bodyText.trim().startsWith("<")) {
            xml = bodyText;
        }
        if (xml != null) {
            return gateway(xml, exchange);
        }
        switch (last) {
            case "login":
                return login(params);
            case "createaccount":
                return createAccount(params);
            case "changepassword":
                return changePassword(params, exchange);
            case "forgotpassword":
                return forgotPassword(params);
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ JSON account calls

    private Reply login(Map<String, String> params) {
        synchronized (this) {
            Account account = mAccounts.get(lowerOrEmpty(params.get("email")));
            String hash = params.get("password");
            if (account == null || account.mPasswordMd5 == null || hash == null
                    || !hash.equalsIgnoreCase(md5(account.mPasswordMd5 + mSecStr))) {
                return json("{\"error\":1,\"msg\":\"Wrong e-mail or password\",\"user_full_name\":\"\"}");
            }
            return session(account);
        }
    }

    private Reply socialLogin(String provider, Map<String, String> params, HttpExchange exchange) {
        String secret = "facebook".equals(provider) ? FACEBOOK_SECRET : "twitter".equals(provider) ? TWITTER_SECRET : null;
        String id = params.get("id");
        if (secret == null) {
            return null;
        }
        if (id == null || id.isEmpty() || !md5(secret + id).equalsIgnoreCase(String.valueOf(params.get("password")))) {
            return json("{\"error\":1,\"msg\":\"The " + provider + " sign-in could not be verified\",\"user_full_name\":\"\"}");
        }
        synchronized (this) {
            String key = provider + ":" + id;
            Account account = mAccounts.get(key);
            if (account == null) {
                account = new Account();
                mAccounts.put(key, account);
            }
            String name = params.get("name");
            account.mName = name == null || name.isEmpty() ? provider + " user " + id : name;
            return session(account);
        }
    }

    /** A new session for the account, answered as the login JSON with its cookie. */
    private Reply session(Account account) {
        String sid = randomHex(16);
        mSessions.put(sid, account);
        Reply reply = json("{\"error\":0,\"msg\":\"\",\"user_full_name\":" + jsonString(account.mName) + "}");
        reply.mHeaders.put("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
        return reply;
    }

    private Reply createAccount(Map<String, String> params) {
        String name = trimOrEmpty(params.get("name"));
        String email = trimOrEmpty(params.get("email"));
        String password = params.get("password");
        if (name.isEmpty()) {
            return status(false, "Please enter your name");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return status(false, "Please enter a valid e-mail address");
        }
        if (password == null || password.isEmpty()) {
            return status(false, "Please enter a password");
        }
        synchronized (this) {
            String key = email.toLowerCase(Locale.ROOT);
            if (mAccounts.containsKey(key)) {
                return status(false, "This e-mail address is already registered");
            }
            Account account = new Account();
            account.mName = name;
            account.mEmail = email;
            account.mPasswordMd5 = md5(password);
            mAccounts.put(key, account);
        }
        return status(true, "Your account has been created");
    }

    private Reply changePassword(Map<String, String> params, HttpExchange exchange) {
        String old = params.get("old_password");
        String fresh = params.get("new_password");
        synchronized (this) {
            Account account = mSessions.get(cookie(exchange, "sid"));
            if (account == null) {
                return status(false, "Please log in first");
            }
            if (account.mPasswordMd5 == null || old == null || !account.mPasswordMd5.equals(md5(old))) {
                return status(false, "The old password is wrong");
            }
            if (fresh == null || fresh.isEmpty()) {
                return status(false, "Please enter a new password");
            }
            if (!fresh.equals(params.get("confirm_password"))) {
                return status(false, "The new passwords don't match");
            }
            account.mPasswordMd5 = md5(fresh);
        }
        return status(true, "Your password has been changed");
    }

    private synchronized Reply forgotPassword(Map<String, String> params) {
        Account account = mAccounts.get(lowerOrEmpty(params.get("email")));
        return account == null || account.mEmail == null
                ? status(false, "No account with this e-mail address")
                : status(true, "We sent you an e-mail to reset your password");
    }

    private static Reply status(boolean success, String message) {
        return json("{\"success\":" + success + ",\"message\":" + jsonString(message) + "}");
    }

    // ------------------------------------------------------------------ XML gateway

    private Reply gateway(String xml, HttpExchange exchange) throws Exception {
        Element envelope = parseXml(xml);
        Element header = child(envelope, "Header");
        Element request = child(envelope, "Request");
        List<Element> commands = request == null ? new ArrayList<>() : Catalogue.children(request, null);
        if (commands.isEmpty()) {
            return Reply.text(400, "text/plain; charset=UTF-8", "No command in <Request>");
        }
        Element command = commands.get(0);
        String token = header == null ? null : text(header, "TOKEN");
        StringBuilder out = new StringBuilder();
        int status;
        synchronized (this) {
            Account account = identify(exchange, token);
            switch (command.getNodeName().toUpperCase(Locale.ROOT)) {
                case "GETLOGINSECSTR":
                    out.append("<GetLoginSecStr>");
                    el(out, "SECSTR", mSecStr);
                    out.append("</GetLoginSecStr>");
                    status = OK;
                    break;
                case "GETBOUGHTMAGAZINES":
                    status = bought(account, out);
                    break;
                case "GETSUBSCRIPTIONS":
                    status = subscriptions(account, out);
                    break;
                case "GETMAGAZINEMOBILEFULL":
                    status = magazineMobileFull(text(command, "ID"), out);
                    break;
                case "GETMAGAZINELIST":
                    status = magazineList(command, account, out);
                    break;
                case "GETMAGAZINELISTCOUNT":
                    status = magazineListCount(text(command, "set_Id"), out);
                    break;
                case "GETIPADTABS":
                    status = tabs(text(command, "type_ID"), out);
                    break;
                case "GETTYPESWITHTRANSLATEDCATEGORIES":
                    status = types(out);
                    break;
                case "REGINAPPPURCHASEBULK":
                    status = registerPurchases(command, account, out);
                    break;
                case "RESTOREPURCHASES":
                    status = restorePurchases(command, account, out);
                    break;
                case "CREATEGUESTACCOUNT":
                    status = createGuest(out);
                    break;
                case "BINDGUESTACCOUNT":
                    status = bindGuest(text(command, "GUEST_ID"), mSessions.get(cookie(exchange, "sid")));
                    break;
                case "CHECKMAGAZINEPASSWORD":
                    status = checkPassword(text(command, "ID"), text(command, "MPASSWORD"), out);
                    break;
                case "SETNOTIFICATIONSETTINGS":
                    status = notificationSettings(command);
                    break;
                case "CREATEIOSUSER":
                    status = notificationToken(text(command, "APPLE_ID"));
                    break;
                case "GETMAGAZINEMETADATA":
                    status = metadata(text(command, "ID"), out);
                    break;
                case "GETBANNERS":
                    out.append("<GETBANNERS>");
                    el(out, "URL", mBaseUrl + "/banner/" + enc(text(command, "APP")) + "/"
                            + enc(text(command, "DEVICE_TYPE")) + "/" + enc(text(command, "SIZE")) + ".png");
                    out.append("</GETBANNERS>");
                    status = OK;
                    break;
                case "GETMAGAZINESETLISTFORMOBILE":
                    status = setList(out);
                    break;
                default:
                    return Reply.text(400, "text/plain; charset=UTF-8", "Unknown command " + command.getNodeName());
            }
        }
        String envelopeOut = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope><Response><Status>" + status
                + "</Status>" + out + "</Response></Envelope>";
        return Reply.text(200, "text/xml; charset=UTF-8", envelopeOut);
    }

    /**
     * The caller: a session cookie's user, else the guest (or its bound user) named by the JWT's
     * account_id, else null. The app's guest tokens are unsigned, so no signature is checked.
     */
    private Account identify(HttpExchange exchange, String token) {
        Account account = mSessions.get(cookie(exchange, "sid"));
        if (account == null && token != null) {
            String[] parts = token.trim().split("\\.", -1);
            if (parts.length == 3) {
                try {
                    Matcher m = ACCOUNT_ID.matcher(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                    account = m.find() ? mGuests.get(m.group(1)) : null;
                } catch (IllegalArgumentException e) {
                    account = null;
                }
            }
        }
        while (account != null && account.mBoundTo != null) {
            account = account.mBoundTo;
        }
        return account;
    }

    private int bought(Account account, StringBuilder out) {
        out.append("<GETBOUGHTMAGAZINES><Status>0</Status><magazine_IDs>");
        for (String id : owned(account)) {
            el(out, "ID", id);
        }
        out.append("</magazine_IDs></GETBOUGHTMAGAZINES>");
        return OK;
    }

    /** The issues the account bought and those of the sets it is actively subscribed to; none without an account. */
    private Set<String> owned(Account account) {
        Set<String> ids = new LinkedHashSet<>();
        if (account != null) {
            ids.addAll(account.mBought);
            Map<String, Long> subscribed = activeSubscriptions(account);
            for (Catalogue.Issue issue : mCatalogue.mIssues.values()) {
                if (subscribed.containsKey(issue.mSetId)) {
                    ids.add(issue.mId);
                }
            }
        }
        return ids;
    }

    private int subscriptions(Account account, StringBuilder out) {
        out.append("<GETSUBSCRIPTIONS><Status>0</Status><subscriptions>");
        for (Map.Entry<String, Long> sub : activeSubscriptions(account).entrySet()) {
            out.append("<subscription>");
            el(out, "set_ID", sub.getKey());
            el(out, "expire_date", java.time.Instant.ofEpochMilli(sub.getValue()).atZone(ZoneOffset.UTC).toLocalDate().toString());
            out.append("</subscription>");
        }
        out.append("</subscriptions></GETSUBSCRIPTIONS>");
        return OK;
    }

    private static Map<String, Long> activeSubscriptions(Account account) {
        Map<String, Long> active = new LinkedHashMap<>();
        if (account != null) {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Long> sub : account.mSubscriptions.entrySet()) {
                if (sub.getValue() > now) {
                    active.put(sub.getKey(), sub.getValue());
                }
            }
        }
        return active;
    }

    private int magazineMobileFull(String id, StringBuilder out) {
        Catalogue.Issue issue = mCatalogue.mIssues.get(trimOrEmpty(id));
        int status = issue == null ? MAGAZINE_DOES_NOT_EXIST : OK;
        out.append("<GetMagazineMobileFull>");
        el(out, "Status", status);
        if (issue != null) {
            magazine(issue, out);
            out.append("<pages>");
            for (int i = 0; i < issue.mPages.size(); i++) {
                page(issue, i, out);
            }
            out.append("</pages>");
        }
        out.append("</GetMagazineMobileFull>");
        return status;
    }

    private int magazineList(Element command, Account account, StringBuilder out) {
        Map<String, String> q = new HashMap<>();
        for (Element e : Catalogue.children(command, null)) {
            q.put(e.getNodeName().toLowerCase(Locale.ROOT), e.getTextContent().trim());
        }
        List<Catalogue.Issue> issues = new ArrayList<>();
        boolean library = "bought".equalsIgnoreCase(q.get("list_type"));
        if (library) {
            Set<String> owned = owned(account);
            for (Catalogue.Issue issue : mCatalogue.mIssues.values()) {
                if (owned.contains(issue.mId)) {
                    issues.add(issue);
                }
            }
        } else if (q.containsKey("set_id")) {
            if (!mCatalogue.mSets.containsKey(q.get("set_id"))) {
                return SET_NOT_FOUND;
            }
            for (Catalogue.Issue issue : mCatalogue.mIssues.values()) {
                if (issue.mSetId.equals(q.get("set_id"))) {
                    issues.add(issue);
                }
            }
        } else if (q.containsKey("featured")) {
            for (Catalogue.Issue issue : mCatalogue.mIssues.values()) {
                if (issue.mFeatured) {
                    issues.add(issue);
                }
            }
        } else if (q.containsKey("keywords")) {
            List<String> words = new ArrayList<>();
            for (String word : q.get("keywords").toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
            for (Catalogue.Issue issue : mCatalogue.mIssues.values()) {
                String text = (issue.mTitle + " " + issue.mDescription + " " + setTitle(issue)).toLowerCase(Locale.ROOT);
                boolean all = !words.isEmpty();
                for (String word : words) {
                    all &= text.contains(word);
                }
                if (all) {
                    issues.add(issue);
                }
            }
        } else if (q.containsKey("cat_id")) {
            Set<String> categories = categoryIds(q.get("cat_id"));
            Catalogue.TopCategory within = mCatalogue.topCategory(q.get("cat_type_id"));
            Set<String> allowed = within == null ? null : categoryIds(within.mId);
            for (Catalogue.Issue issue : mCatalogue.mIssues.values()) {
                boolean match = false;
                for (String category : issue.mCategories) {
                    match |= categories.contains(category) && (allowed == null || allowed.contains(category));
                }
                if (match) {
                    issues.add(issue);
                }
            }
        } else {
            issues.addAll(mCatalogue.mIssues.values());
        }
        issues.sort(Comparator.comparing((Catalogue.Issue i) -> i.mDate).reversed());
        int offset = Math.max(0, parseInt(q.get("offset"), 0));
        int count = parseInt(q.get("count"), 0);
        int end = count <= 0 ? issues.size() : Math.min(issues.size(), offset + count);
        List<Catalogue.Issue> page = offset >= end ? new ArrayList<>() : issues.subList(offset, end);
        if (page.isEmpty() && !library) {
            return NO_MAGAZINE;
        }
        out.append("<GetMagazineList>");
        for (Catalogue.Issue issue : page) {
            magazine(issue, out);
        }
        out.append("</GetMagazineList>");
        return OK;
    }

    /** The category id itself, or a top category's id with all of its sub-categories. */
    private Set<String> categoryIds(String id) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(id);
        Catalogue.TopCategory top = mCatalogue.topCategory(id);
        if (top != null) {
            for (String[] category : top.mCategories) {
                ids.add(category[0]);
            }
        }
        return ids;
    }

    private int magazineListCount(String setId, StringBuilder out) {
        if (!mCatalogue.mSets.containsKey(trimOrEmpty(setId))) {
            return SET_NOT_FOUND;
        }
        int count = 0;
        for (Catalogue.Issue issue : mCatalogue.mIssues.values()) {
            count += issue.mSetId.equals(setId.trim()) ? 1 : 0;
        }
        out.append("<GetMagazineList>");
        el(out, "COUNT", count);
        out.append("</GetMagazineList>");
        return OK;
    }

    private int tabs(String typeId, StringBuilder out) {
        boolean known = false;
        for (Catalogue.Type type : mCatalogue.mTypes) {
            known |= type.mId.equals(trimOrEmpty(typeId));
        }
        if (!known || mCatalogue.mTabs.isEmpty()) {
            return NO_MAGAZINE;
        }
        out.append("<GetIpadTabs>");
        for (Catalogue.Tab tab : mCatalogue.mTabs) {
            out.append("<tab>");
            el(out, "ID", tab.mId);
            el(out, "title", tab.mTitle);
            out.append("<magazines>");
            for (String id : tab.mIssueIds) {
                if (mCatalogue.mIssues.containsKey(id)) {
                    magazine(mCatalogue.mIssues.get(id), out);
                }
            }
            out.append("</magazines></tab>");
        }
        out.append("</GetIpadTabs>");
        return OK;
    }

    private int types(StringBuilder out) {
        out.append("<GetTypesWithTranslatedCategories>");
        for (Catalogue.Type type : mCatalogue.mTypes) {
            out.append("<type>");
            el(out, "ID", type.mId);
            el(out, "title", type.mTitle);
            out.append("<category_images>");
            el(out, "top_category", mBaseUrl + "/catimg/%top_key%_%type%_%size%.jpg");
            el(out, "sub_category", mBaseUrl + "/catimg/%top_key%/%sub_key%_%type%_%size%.jpg");
            out.append("</category_images><top_categories>");
            for (Catalogue.TopCategory top : type.mTops) {
                out.append("<top_category>");
                el(out, "ID", top.mId);
                el(out, "key", top.mKey);
                el(out, "name", top.mName);
                out.append("<categories>");
                for (String[] category : top.mCategories) {
                    out.append("<category>");
                    el(out, "ID", category[0]);
                    el(out, "key", category[1]);
                    el(out, "name", category[2]);
                    out.append("</category>");
                }
                out.append("</categories></top_category>");
            }
            out.append("</top_categories></type>");
        }
        out.append("</GetTypesWithTranslatedCategories>");
        return mCatalogue.mTypes.isEmpty() ? NO_MAGAZINE : OK;
    }

    /**
     * Grants every purchase that Play vouches for and that names a known item with its own product
     * id; one REGINAPPPURCHASE.
     */
    private int registerPurchases(Element command, Account account, StringBuilder out) {
        int status = account == null ? ACCESS_UNAUTHORIZED : OK;
        List<Element> purchases = Catalogue.children(command, "PURCHASE");
        for (int i = 0; i < purchases.size() && status == OK; i++) {
            Element purchase = purchases.get(i);
            Element order = child(purchase, "ORDER_DATA");
            String itemId = trimOrEmpty(text(purchase, "ITEM_ID"));
            String productId = order == null ? "" : trimOrEmpty(text(order, "PRODUCT_ID"));
            if (order == null || parseInt(text(order, "PURCHASE_STATE"), -1) != 0 || !vouched(order)) {
                status = ACCESS_UNAUTHORIZED;
            } else if ("magazineSet".equals(trimOrEmpty(text(purchase, "ITEM_TYPE")))) {
                Catalogue.Package pack = mCatalogue.mPackages.get(trimOrEmpty(text(purchase, "SUBSCRIPTION_PACKAGE")));
                if (!mCatalogue.mSets.containsKey(itemId)) {
                    status = SET_NOT_FOUND;
                } else if (pack == null || !pack.mSetId.equals(itemId) || !(productId.equals(pack.mProductId)
                        || productId.equals(GENERIC_SUBSCRIPTION + (int) Math.ceil(pack.mPrice)))) {
                    status = ACCESS_UNAUTHORIZED;
                } else {
                    subscribe(account, pack, parseLong(text(order, "PURCHASE_TIME")), "1".equals(trimOrEmpty(text(order, "AUTO_RENEWABLE"))));
                }
            } else {
                Catalogue.Issue issue = mCatalogue.mIssues.get(itemId);
                if (issue == null) {
                    status = MAGAZINE_DOES_NOT_EXIST;
                } else if (!(productId.equals(issue.mProductId) || productId.equals(GENERIC_SINGLE + (int) Math.ceil(issue.mPrice)))) {
                    status = ACCESS_UNAUTHORIZED;
                } else {
                    account.mBought.add(issue.mId);
                }
            }
        }
        out.append("<REGINAPPPURCHASEBULK><REGINAPPPURCHASE>");
        el(out, "Status", status);
        out.append("</REGINAPPPURCHASE></REGINAPPPURCHASEBULK>");
        return OK;
    }

    /** Grants each purchased product that Play vouches for and that names an issue or a package; "1" when one was granted. */
    private int restorePurchases(Element command, Account account, StringBuilder out) {
        boolean granted = false;
        if (account != null) {
            for (Element product : Catalogue.children(command, "PRODUCT")) {
                String productId = trimOrEmpty(text(product, "PRODUCT_ID"));
                if (parseInt(text(product, "PURCHASE_STATE"), -1) != 0 || !vouched(product)) {
                    continue;
                }
                for (Catalogue.Issue issue : mCatalogue.mIssues.values()) {
                    if (!issue.mProductId.isEmpty() && issue.mProductId.equals(productId)) {
                        account.mBought.add(issue.mId);
                        granted = true;
                    }
                }
                for (Catalogue.Package pack : mCatalogue.mPackages.values()) {
                    if (pack.mProductId.equals(productId)) {
                        subscribe(account, pack, parseLong(text(product, "PURCHASE_TIME")), "1".equals(trimOrEmpty(text(product, "AUTO_RENEWABLE"))));
                        granted = true;
                    }
                }
            }
        }
        el(out, "RESTOREPURCHASES", granted ? "1" : "0");
        return account == null ? ACCESS_UNAUTHORIZED : OK;
    }

    /**
     * Whether Play vouches for the order: its token is the signature (SHA1withRSA, base64) of its
     * order id, product id and purchase time that the app's billing key verifies, as the app checks
     * Play's purchase data.
     */
    private boolean vouched(Element order) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(mCatalogue.mBillingKey))));
            verifier.update((trimOrEmpty(text(order, "ORDER_ID")) + "|" + trimOrEmpty(text(order, "PRODUCT_ID")) + "|"
                    + trimOrEmpty(text(order, "PURCHASE_TIME"))).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(trimOrEmpty(text(order, "PURCHASE_TOKEN"))));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** One cycle of the package from the purchase time; an auto-renewing one runs on past now. */
    private static void subscribe(Account account, Catalogue.Package pack, long purchaseTime, boolean autoRenewing) {
        Matcher m = Pattern.compile("(\\d+)\\s*(year|month|week|day)").matcher(pack.mCycle.toLowerCase(Locale.ROOT));
        boolean found = m.find();
        int amount = found ? Integer.parseInt(m.group(1)) : 1;
        String unit = found ? m.group(2) : "month";
        ZonedDateTime end = java.time.Instant.ofEpochMilli(purchaseTime > 0 ? purchaseTime : System.currentTimeMillis()).atZone(ZoneOffset.UTC);
        do {
            end = unit.equals("year") ? end.plusYears(amount) : unit.equals("month") ? end.plusMonths(amount)
                    : unit.equals("week") ? end.plusWeeks(amount) : end.plusDays(amount);
        } while (autoRenewing && end.toInstant().toEpochMilli() <= System.currentTimeMillis());
        extend(account, pack.mSetId, end.toInstant().toEpochMilli());
    }

    /** The account's subscription of the set runs at least until then. */
    private static void extend(Account account, String setId, long until) {
        Long known = account.mSubscriptions.get(setId);
        account.mSubscriptions.put(setId, known == null ? until : Math.max(known, until));
    }

    private int createGuest(StringBuilder out) {
        String id = "G-" + mNextGuest++;
        mGuests.put(id, new Account());
        out.append("<CREATEGUESTACCOUNT>");
        el(out, "ACCOUNT_ID", id);
        out.append("</CREATEGUESTACCOUNT>");
        return OK;
    }

    /** Moves the guest's purchases to the logged-in user; the guest then acts as that user. */
    private int bindGuest(String guestId, Account user) {
        Account guest = mGuests.get(trimOrEmpty(guestId));
        if (user == null || guest == null) {
            return ACCESS_UNAUTHORIZED;
        }
        if (guest != user && guest.mBoundTo == null) {
            user.mBought.addAll(guest.mBought);
            for (Map.Entry<String, Long> sub : guest.mSubscriptions.entrySet()) {
                extend(user, sub.getKey(), sub.getValue());
            }
            guest.mBought.clear();
            guest.mSubscriptions.clear();
            guest.mBoundTo = user;
        }
        return OK;
    }

    private int checkPassword(String id, String password, StringBuilder out) {
        Catalogue.Issue issue = mCatalogue.mIssues.get(trimOrEmpty(id));
        boolean access = issue != null && (issue.mPassword.isEmpty() || issue.mPassword.equals(password));
        out.append("<CHECKMAGAZINEPASSWORD>");
        el(out, "ACCESS", access ? "1" : "0");
        out.append("</CHECKMAGAZINEPASSWORD>");
        return issue == null ? MAGAZINE_DOES_NOT_EXIST : OK;
    }

    private int notificationSettings(Element command) {
        String token = trimOrEmpty(text(command, "APPLE_ID"));
        if (token.isEmpty()) {
            return ACCESS_UNAUTHORIZED;
        }
        Map<String, String> settings = new LinkedHashMap<>();
        for (String key : new String[]{"NEW_ISSUE", "SUBSCRIPTION_EXPIRE", "APP_UPDATE"}) {
            settings.put(key, "1".equals(trimOrEmpty(text(command, key))) ? "1" : "0");
        }
        mNotificationSettings.put(token, settings);
        return OK;
    }

    private int notificationToken(String token) {
        String key = trimOrEmpty(token);
        if (key.isEmpty()) {
            return ACCESS_UNAUTHORIZED;
        }
        if (!mNotificationSettings.containsKey(key)) {
            Map<String, String> settings = new LinkedHashMap<>();
            settings.put("NEW_ISSUE", "1");
            settings.put("SUBSCRIPTION_EXPIRE", "1");
            settings.put("APP_UPDATE", "1");
            mNotificationSettings.put(key, settings);
        }
        return OK;
    }

    private int metadata(String id, StringBuilder out) {
        Catalogue.Issue issue = mCatalogue.mIssues.get(trimOrEmpty(id));
        int status = issue == null ? MAGAZINE_DOES_NOT_EXIST : OK;
        out.append("<GETMAGAZINEMETADATA>");
        el(out, "Status", status);
        if (issue != null) {
            magazine(issue, out);
        }
        out.append("</GETMAGAZINEMETADATA>");
        return status;
    }

    private int setList(StringBuilder out) {
        out.append("<GetMagazineSetListForMobile>");
        for (Catalogue.MagazineSet set : mCatalogue.mSets.values()) {
            out.append("<mag>");
            el(out, "ID", set.mId);
            el(out, "title", set.mTitle);
            el(out, "description", set.mDescription);
            el(out, "cover", mBaseUrl + "/setcover/" + set.mId + "/large.jpg");
            el(out, "small_cover", mBaseUrl + "/setcover/" + set.mId + "/small.jpg");
            out.append("</mag>");
        }
        out.append("</GetMagazineSetListForMobile>");
        return mCatalogue.mSets.isEmpty() ? NO_MAGAZINE : OK;
    }

    // ------------------------------------------------------------------ magazine and page XML

    private String setTitle(Catalogue.Issue issue) {
        Catalogue.MagazineSet set = mCatalogue.mSets.get(issue.mSetId);
        return set == null ? "" : set.mTitle;
    }

    private void magazine(Catalogue.Issue issue, StringBuilder out) {
        String id = issue.mId;
        out.append("<magazine>");
        el(out, "ID", id);
        el(out, "set_ID", issue.mSetId);
        el(out, "set_title", setTitle(issue));
        el(out, "title", issue.mTitle);
        el(out, "description", issue.mDescription);
        el(out, "date", issue.mDate);
        el(out, "volume", issue.mVolume);
        el(out, "first_page", mBaseUrl + "/cover/" + id + "/small.jpg");
        el(out, "first_page_mr", mBaseUrl + "/cover/" + id + "/large.jpg");
        el(out, "short_url", mBaseUrl + "/m/" + id);
        el(out, "layout_type", issue.mLayout);
        el(out, "page_count", issue.mPages.size());
        el(out, "width", issue.mWidth);
        el(out, "height", issue.mHeight);
        el(out, "img_w_z1", issue.mZ1Width);
        el(out, "img_h_z1", issue.z1Height());
        el(out, "img_w_z2", issue.mL2Width);
        el(out, "img_h_z2", issue.l2Height());
        el(out, "z2_tile_width", issue.mTile);
        el(out, "z2_tile_height", issue.mTile);
        el(out, "last_modified", issue.mModified);
        out.append("<hr_url>");
        el(out, "base", mBaseUrl + "/pages/" + id + "/");
        el(out, "page_suffix", "page_%PNUM%_%Y%.%TYPE%");
        el(out, "page_suffix_medium", "pagem_%PNUM%_%Y%.%TYPE%");
        el(out, "block_suffix_fixed", "tile_%PNUM%_%Y%_%X%.%TYPE%");
        out.append("</hr_url>");
        el(out, "price", decimal(issue.mPrice));
        el(out, "inapp_price", decimal(issue.mPrice));
        el(out, "iap_product_id", issue.mProductId);
        List<Catalogue.Package> packages = mCatalogue.packagesOf(issue.mSetId);
        el(out, "subscription_status", packages.isEmpty() ? "disabled" : "paid");
        el(out, "latest_issue_state", mCatalogue.isLatest(issue) ? 1 : 0);
        out.append("<iap_subscription_packages>");
        for (Catalogue.Package pack : packages) {
            out.append("<package>");
            el(out, "ID", pack.mId);
            el(out, "product_id", pack.mProductId);
            el(out, "cycle", pack.mCycle);
            el(out, "price", decimal(pack.mPrice));
            out.append("</package>");
        }
        out.append("</iap_subscription_packages>");
        el(out, "preview_pages", issue.mPreview);
        el(out, "password_protected", !issue.mPassword.isEmpty());
        out.append("</magazine>");
    }

    private void page(Catalogue.Issue issue, int index, StringBuilder out) {
        Element page = issue.mPages.get(index);
        String type = page.hasAttribute("type") ? page.getAttribute("type") : "jpg";
        out.append("<page>");
        el(out, "l1_type", type);
        el(out, "l2_type", type);
        el(out, "width", issue.pageWidth(index));
        el(out, "height", issue.pageHeight(index));
        el(out, "l2_width", issue.mL2Width);
        out.append("<active_data>");
        for (Element media : Catalogue.children(page, null)) {
            activeData(issue, media, out);
        }
        out.append("</active_data></page>");
    }

    /** One active-data entry: the catalogue box becomes mask and matrix, the UID an url element. */
    private void activeData(Catalogue.Issue issue, Element media, StringBuilder out) {
        String name = media.getNodeName();
        int x = Catalogue.intAttr(media, "x", 0), y = Catalogue.intAttr(media, "y", 0);
        int w = Catalogue.intAttr(media, "w", 100), h = Catalogue.intAttr(media, "h", 100);
        out.append('<').append(name).append('>');
        String link = media.getAttribute("link");
        if ("popupHTML".equals(link)) {
            String html = Base64.getEncoder().encodeToString(media.getAttribute("html").getBytes(StandardCharsets.UTF_8));
            link = "popupHTML{\"measureUnit\":\"px\",\"htmlWidth\":" + Catalogue.intAttr(media, "htmlWidth", w)
                    + ",\"htmlHeight\":" + Catalogue.intAttr(media, "htmlHeight", h) + ",\"contentType\":"
                    + jsonString(media.getAttribute("contentType")) + ",\"htmlString\":" + jsonString(html) + "}";
        } else if (name.equals("youtube") || name.equals("vimeo")) {
            link = media.getAttribute("id");
        }
        if (!link.isEmpty()) {
            el(out, "link", link);
        }
        el(out, "mask", -w / 2 + "," + -h / 2 + ",0,0," + w / 2 + "," + h / 2);
        el(out, "matrix", "1,1,0,0," + (x + w / 2) + "," + (y + h / 2));
        switch (name) {
            case "hotspot":
                el(out, "shape", "rect");
                mediaUrl(issue, media, out);
                break;
            case "video":
            case "sound_player":
                mediaUrl(issue, media, out);
                if (media.hasAttribute("artist")) {
                    el(out, "artist", media.getAttribute("artist"));
                }
                if (media.hasAttribute("title")) {
                    el(out, "title", media.getAttribute("title"));
                }
                break;
            case "gallery":
                el(out, "shape", "rect");
                el(out, "galleryID", media.getAttribute("id"));
                el(out, "time", media.getAttribute("time"));
                el(out, "mode", media.getAttribute("mode"));
                for (Element image : Catalogue.children(media, "image")) {
                    out.append("<image>");
                    el(out, "title", image.getAttribute("title"));
                    el(out, "description", image.getAttribute("description"));
                    mediaUrl(issue, image, out);
                    out.append("</image>");
                }
                break;
            case "fbShare":
                el(out, "ID", issue.mId);
                el(out, "pID", issue.mPages.indexOf((Element) media.getParentNode()));
                out.append("<plugin_data/>");
                break;
            default:
                break;
        }
        out.append("</").append(name).append('>');
    }

    private void mediaUrl(Catalogue.Issue issue, Element media, StringBuilder out) {
        if (media.hasAttribute("uid")) {
            out.append("<url>");
            el(out, "server_url", mBaseUrl + "/media/" + issue.mId + "/");
            el(out, "file_type", media.getAttribute("type").toUpperCase(Locale.ROOT));
            el(out, "server_ID", 1);
            el(out, "UID", media.getAttribute("uid"));
            out.append("</url>");
        }
    }

    // ------------------------------------------------------------------ files

    /** Covers, set covers, page images and tiles, media files, banners, category images, Vimeo thumbnails. */
    private Reply file(String path) throws IOException {
        String[] p = path.substring(1).split("/");
        String name = p[p.length - 1];
        int[] size = null;
        switch (p[0].toLowerCase(Locale.ROOT)) {
            case "cover": {
                Catalogue.Issue issue = p.length == 3 ? mCatalogue.mIssues.get(p[1]) : null;
                int width = name.startsWith("small") ? 200 : 600;
                size = issue == null ? null : new int[]{width, width * issue.mHeight / issue.mWidth};
                break;
            }
            case "setcover":
                size = p.length == 3 && mCatalogue.mSets.containsKey(p[1])
                        ? (name.startsWith("small") ? new int[]{200, 280} : new int[]{600, 840}) : null;
                break;
            case "pages":
                size = p.length == 3 && mCatalogue.mIssues.containsKey(p[1]) ? pageImageSize(mCatalogue.mIssues.get(p[1]), name) : null;
                break;
            case "media":
                return p.length == 6 && mCatalogue.mIssues.containsKey(p[1]) ? mediaFile(p[2], name) : null;
            case "banner": {
                int scale = Math.max(1, parseInt(name.replaceAll("[^0-9].*$", ""), 1));
                size = p.length == 4 ? ("iPad".equalsIgnoreCase(p[2]) ? new int[]{768 * scale, 90 * scale} : new int[]{320 * scale, 50 * scale}) : null;
                break;
            }
            case "catimg":
                size = categoryImageSize(p);
                break;
            case "vimeo":
                size = p.length == 3 && mediaWith("vimeo", "id", p[1]) != null
                        ? (name.startsWith("small") ? new int[]{100, 75} : name.startsWith("medium") ? new int[]{200, 150} : new int[]{640, 360}) : null;
                break;
            default:
                break;
        }
        return size == null ? null : picture(path, size[0], size[1]);
    }

    /** page_i_y / pagem_i_y: one level-1 (or medium) block; tile_i_y_x: one zoom tile, smaller at the edges. */
    private static int[] pageImageSize(Catalogue.Issue issue, String name) {
        Matcher page = PAGE_FILE.matcher(name);
        Matcher tile = TILE_FILE.matcher(name);
        if (page.matches()) {
            int index = Integer.parseInt(page.group(2));
            if (index < 0 || index >= issue.mPages.size()) {
                return null;
            }
            int width = page.group(1).equals("pagem") ? (issue.mZ1Width + issue.mL2Width) / 2 : issue.mZ1Width;
            int blockHeight = (int) Math.round((double) width * issue.mHeight / issue.mWidth);
            int pageHeight = (int) Math.round((double) width * issue.pageHeight(index) / issue.pageWidth(index));
            int top = Integer.parseInt(page.group(3)) * blockHeight;
            return top >= pageHeight ? null : new int[]{width, Math.min(blockHeight, pageHeight - top)};
        } else if (tile.matches()) {
            int index = Integer.parseInt(tile.group(1));
            if (index < 0 || index >= issue.mPages.size()) {
                return null;
            }
            int l2Width = issue.mL2Width;
            int l2Height = (int) (l2Width * ((double) (issue.isSingleSpread() ? issue.pageHeight(index) : issue.mHeight) / issue.pageWidth(index)));
            int left = Integer.parseInt(tile.group(3)) * issue.mTile;
            int top = Integer.parseInt(tile.group(2)) * issue.mTile;
            return left >= l2Width || top >= l2Height ? null
                    : new int[]{Math.min(issue.mTile, l2Width - left), Math.min(issue.mTile, l2Height - top)};
        }
        return null;
    }

    /** catimg/TOP_R_2.jpg or catimg/TOP/sub_R_2.jpg: a header picture, 360 x 200 times the size value. */
    private int[] categoryImageSize(String[] p) {
        String[] parts = p[p.length - 1].replaceFirst("\\.\\w+$", "").split("_");
        if (parts.length < 3 || (p.length != 2 && p.length != 3)) {
            return null;
        }
        String topKey = p.length == 2 ? String.join("_", java.util.Arrays.copyOf(parts, parts.length - 2)) : p[1];
        String subKey = p.length == 3 ? String.join("_", java.util.Arrays.copyOf(parts, parts.length - 2)) : null;
        for (Catalogue.Type type : mCatalogue.mTypes) {
            for (Catalogue.TopCategory top : type.mTops) {
                boolean match = top.mKey.equalsIgnoreCase(topKey) && subKey == null;
                for (String[] category : top.mCategories) {
                    match |= top.mKey.equalsIgnoreCase(topKey) && category[1].equalsIgnoreCase(subKey);
                }
                if (match) {
                    int scale = Math.max(1, parseInt(parts[parts.length - 1], 1));
                    return new int[]{360 * scale, 200 * scale};
                }
            }
        }
        return null;
    }

    /** media/ID/{image|sound|video|flash}/abc/def/UID.EXT: pictures and sounds of the catalogue's media. */
    private Reply mediaFile(String kind, String name) throws IOException {
        String uid = name.replaceFirst("\\.\\w+$", "");
        Element media = mCatalogue.mMediaByUid.get(uid);
        if (media == null) {
            return null;
        }
        if (kind.equals("sound")) {
            return new Reply(200, "audio/mpeg", Pictures.silentMp3());
        } else if (kind.equals("image")) {
            Element box = media.getNodeName().equals("image") ? (Element) media.getParentNode() : media;
            int w = Catalogue.intAttr(media, "imgW", 2 * Catalogue.intAttr(box, "w", 400));
            int h = Catalogue.intAttr(media, "imgH", 2 * Catalogue.intAttr(box, "h", 300));
            return picture(name, w, h);
        }
        return null;
    }

    private Reply thumbnail(Map<String, String> params) throws IOException {
        Catalogue.Issue issue = mCatalogue.mIssues.get(trimOrEmpty(params.get("mID")));
        int start = parseInt(params.get("start"), -1);
        int num = Math.max(1, parseInt(params.get("num"), 1));
        int height = parseInt(params.get("height"), 400);
        if (issue == null || start < 0 || start >= issue.mPages.size() || height <= 0) {
            return null;
        }
        int width = 0;
        for (int i = start; i < Math.min(issue.mPages.size(), start + num); i++) {
            width += height * issue.pageWidth(i) / issue.pageHeight(i);
        }
        return picture("thumb_" + issue.mId + "_" + start + ".jpg", width, height);
    }

    /** Video (by UID) and YouTube (by id) thumbnails of the catalogue's media. */
    private Reply mediaThumbnail(String id, int width, int height) throws IOException {
        String key = trimOrEmpty(id);
        boolean known = mCatalogue.mMediaByUid.containsKey(key);
        for (Element media : mCatalogue.media(null)) {
            known |= key.equals(media.getAttribute("id")) || ("youtube:" + key).equals(media.getAttribute("link"));
        }
        return known ? picture("thumb_" + key + ".jpg", width, height) : null;
    }

    private static Reply picture(String name, int width, int height) throws IOException {
        return new Reply(200, Pictures.isPng(name) ? "image/png" : "image/jpeg", Pictures.picture(name, width, height));
    }

    // ------------------------------------------------------------------ Vimeo, SoundCloud

    /** The catalogue's media entry of that element name whose attribute has that value, or null. */
    private Element mediaWith(String name, String attribute, String value) {
        for (Element media : mCatalogue.media(name)) {
            if (media.getAttribute(attribute).replaceFirst("#t.*$", "").equals(value)) {
                return media;
            }
        }
        return null;
    }

    private Reply vimeo(String path) {
        String id = path.substring("/api/v2/video/".length()).replaceFirst("\\.json$", "");
        Element video = mediaWith("vimeo", "id", id);
        if (video == null) {
            return Reply.text(404, "text/plain; charset=UTF-8", id + " not found.");
        }
        String thumbs = mBaseUrl + "/vimeo/" + id + "/";
        // Vimeo's own answer to this call also carries fields such as description, upload_date and
        // the uploader's details, and none of them are given here.
        return json("[{\"id\":" + id + ",\"title\":" + jsonString(video.getAttribute("title"))
                + ",\"url\":" + jsonString("https://vimeo.com/" + id)
                + ",\"thumbnail_small\":" + jsonString(thumbs + "small.jpg")
                + ",\"thumbnail_medium\":" + jsonString(thumbs + "medium.jpg")
                + ",\"thumbnail_large\":" + jsonString(thumbs + "large.jpg")
                + ",\"width\":" + Catalogue.intAttr(video, "videoWidth", 1280)
                + ",\"height\":" + Catalogue.intAttr(video, "videoHeight", 720)
                + ",\"duration\":" + Catalogue.intAttr(video, "duration", 60) + "}]");
    }

    private Reply soundCloudResolve(Map<String, String> params) {
        if (trimOrEmpty(params.get("client_id")).isEmpty()) {
            return Reply.text(401, "application/json; charset=UTF-8", "{\"errors\":[{\"error_message\":\"401 - Unauthorized\"}]}");
        }
        String url = trimOrEmpty(params.get("url"));
        Element media = mediaWith("sound_cloud", "link", url);
        if (media != null) {
            String track = media.getAttribute("track");
            return json("{\"kind\":\"track\",\"id\":" + track + ",\"title\":" + jsonString(media.getAttribute("title"))
                    + ",\"permalink_url\":" + jsonString(url)
                    + ",\"stream_url\":" + jsonString(mBaseUrl + "/tracks/" + track + "/stream")
                    + ",\"user\":{\"username\":" + jsonString(media.getAttribute("artist")) + "}}");
        }
        return Reply.text(404, "application/json; charset=UTF-8", "{\"errors\":[{\"error_message\":\"404 - Not Found\"}]}");
    }

    private Reply soundCloudStream(String path, Map<String, String> params) {
        String track = path.split("/")[2];
        if (trimOrEmpty(params.get("client_id")).isEmpty()) {
            return Reply.text(401, "text/plain; charset=UTF-8", "401 - Unauthorized");
        }
        return mediaWith("sound_cloud", "track", track) == null ? null : new Reply(200, "audio/mpeg", Pictures.silentMp3());
    }

    // ------------------------------------------------------------------ Twitter OAuth 1.0a

    /** OAuth parameters come in the Authorization header, or (callback, verifier) as query or form fields. */
    private Reply twitter(HttpExchange exchange, String last, Map<String, String> params) throws IOException {
        Map<String, String> oauth = new HashMap<>(params);
        oauth.putAll(oauthHeader(exchange.getRequestHeaders().getFirst("Authorization")));
        String form = "application/x-www-form-urlencoded";
        synchronized (this) {
            switch (last) {
                case "request_token": {
                    // Twitter checks the consumer key and the OAuth signature of every call. Here
                    // request_token checks only that a consumer key is present, access_token
                    // checks only the request token and verifier, and verify_credentials checks
                    // only the access token.
                    if (trimOrEmpty(oauth.get("oauth_consumer_key")).isEmpty()) {
                        return Reply.text(401, "text/plain", "Missing consumer key");
                    }
                    String token = "rt" + randomHex(8);
                    String secret = randomHex(12);
                    String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : "oob";
                    mTwitterRequests.put(token, new String[]{secret, callback, null, null});
                    return Reply.text(200, form, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
                }
                case "authorize":
                case "authenticate": {
                    String token = trimOrEmpty(params.get("oauth_token"));
                    String[] request = mTwitterRequests.get(token);
                    if (request == null || mCatalogue.mTwitterUsers.isEmpty()) {
                        return Reply.text(401, "text/html; charset=UTF-8", "<html><body>Invalid request token.</body></html>");
                    }
                    // Twitter asks the user to sign in and approve the app before it issues a
                    // verifier. Here any known request token is approved at once for the
                    // catalogue's first Twitter user, and a repeated authorize call replaces the
                    // earlier verifier.
                    request[2] = randomHex(8);
                    request[3] = mCatalogue.mTwitterUsers.get(0)[0];
                    if ("oob".equals(request[1])) {
                        return Reply.text(200, "text/html; charset=UTF-8", "<html><body>PIN: <code>" + request[2] + "</code></body></html>");
                    }
                    Reply reply = Reply.text(302, "text/html; charset=UTF-8", "");
                    reply.mHeaders.put("Location", request[1] + (request[1].contains("?") ? "&" : "?")
                            + "oauth_token=" + token + "&oauth_verifier=" + request[2]);
                    return reply;
                }
                case "access_token": {
                    String[] request = mTwitterRequests.get(trimOrEmpty(oauth.get("oauth_token")));
                    String verifier = oauth.get("oauth_verifier");
                    if (request == null || request[2] == null || !request[2].equals(verifier)) {
                        return Reply.text(401, "text/plain", "Invalid request token or verifier");
                    }
                    mTwitterRequests.remove(oauth.get("oauth_token"));
                    String[] user = twitterUser(request[3]);
                    String token = user[0] + "-" + randomHex(12);
                    mTwitterAccess.put(token, user);
                    return Reply.text(200, form, "oauth_token=" + token + "&oauth_token_secret=" + randomHex(12)
                            + "&user_id=" + user[0] + "&screen_name=" + enc(user[2]));
                }
                case "verify_credentials.json": {
                    String[] user = mTwitterAccess.get(trimOrEmpty(oauth.get("oauth_token")));
                    if (user == null) {
                        return Reply.text(401, "application/json; charset=UTF-8",
                                "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
                    }
                    // Twitter answers with the account's real creation time and many more user
                    // fields. Here created_at is always the same fixed value, and only id, name
                    // and screen name come from the catalogue.
                    return json("{\"id\":" + user[0] + ",\"id_str\":" + jsonString(user[0]) + ",\"name\":" + jsonString(user[1])
                            + ",\"screen_name\":" + jsonString(user[2]) + ",\"created_at\":\"Mon Jan 02 10:00:00 +0000 2017\"}");
                }
                default:
                    return null;
            }
        }
    }

    private String[] twitterUser(String id) {
        for (String[] user : mCatalogue.mTwitterUsers) {
            if (user[0].equals(id)) {
                return user;
            }
        }
        return mCatalogue.mTwitterUsers.get(0);
    }

    /** The parameters of an "OAuth k="v", ..." Authorization header, percent-decoded. */
    private static Map<String, String> oauthHeader(String header) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find()) {
                values.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        return values;
    }

    // ------------------------------------------------------------------ helpers

    private static Reply json(String body) {
        return Reply.text(200, "application/json; charset=UTF-8", body);
    }

    private static Element parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** First child element of that name, any case. */
    private static Element child(Element parent, String name) {
        for (Element e : Catalogue.children(parent, null)) {
            if (e.getNodeName().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }

    private static void el(StringBuilder out, String name, Object value) {
        out.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String jsonString(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(text).toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String firstOf(Map<String, String> params, String... keys) {
        for (String key : keys) {
            if (params.get(key) != null && !params.get(key).isEmpty()) {
                return params.get(key);
            }
        }
        return null;
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static String enc(String value) {
        try {
            return URLEncoder.encode(trimOrEmpty(value), "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private static String lowerOrEmpty(String value) {
        return trimOrEmpty(value).toLowerCase(Locale.ROOT);
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(trimOrEmpty(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(trimOrEmpty(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        mRandom.nextBytes(data);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, data));
    }

    /** MD5 as 32 lower-case hex digits (the app's password hash). */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
