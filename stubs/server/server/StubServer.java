/*
 * StubServer: a small working replacement of the app's own HTTP server, for runs and tests on this
 * machine. It answers every call the app makes (net/ReqUrl, chapter files, covers, media, h5 pages,
 * and under sns/ WeChat's sign-in code exchange, setting book.wx.server)
 * from the data in stubs/server/data (read relative to the project directory) and keeps users,
 * tokens, coins, logs and likes in memory. SMS codes are printed to stdout instead of being sent.
 * Start: java -cp <fastjson jar>:<classes> server.StubServer <port>, then point the app's settings
 * book.server and book.server.h5 at http://127.0.0.1:<port>/.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {

    static final Path DATA = Paths.get("stubs", "server", "data");
    static final String SIGN_DIGITS = "~!@#$%^&*v";

    /** One account: the user JSON the app reads, plus what only the server keeps (onLog, the locked
     *  funds ledger, is filled only by the test hook credit). */
    static final class Account {
        final JSONObject u;
        final Map<String, Integer> today = new HashMap<>();
        final List<JSONObject> coinLog = new ArrayList<>(), cashLog = new ArrayList<>(),
                onLog = new ArrayList<>(), depositLog = new ArrayList<>(),
                cards = new ArrayList<>(), suggests = new ArrayList<>();

        Account(JSONObject u) {
            this.u = u;
        }

        int earnedToday(String label) {
            return today.getOrDefault(day(0) + label, 0);
        }
    }

    /** One request: normalised path, query, JSON body, token, its account and the server's own URL. */
    static final class Req {
        String path, host, token;
        Map<String, String> q = new HashMap<>();
        JSONObject body;
        Account acct;

        int page() {
            return Math.max(1, intOf(q.get("page"), 1));
        }
    }

    private final HttpServer http;
    private final JSONObject store;
    private final List<JSONObject> books = new ArrayList<>();
    private final Map<Integer, JSONArray> chapters = new HashMap<>();
    private final Map<String, Integer> hot = new LinkedHashMap<>();
    private final Map<String, Account> users = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    /** Tokens that ran out: calls answer 500 "登录已失效", the silent re-login still takes them. */
    private final Set<String> expired = new HashSet<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<String, String> wxTokens = new HashMap<>();
    private final Deque<JSONObject> news = new ArrayDeque<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUser = 1, nextRow = 1;

    private StubServer(int port) throws IOException {
        store = JSON.parseObject(Files.readString(DATA.resolve("store.json")));
        for (Object o : JSON.parseArray(Files.readString(DATA.resolve("books.json")))) {
            JSONObject b = ((JSONObject) o).clone();
            int snid = b.getIntValue("snid");
            JSONArray chs = (JSONArray) b.remove("chapters");
            chapters.put(snid, chs);
            int size = 0;
            for (Object c : chs) size += ((JSONObject) c).getString("text").length();
            String last = chs.getJSONObject(chs.size() - 1).getString("title");
            b.put("imgUrl", "file/" + snid + "/" + snid + ".jpg");
            b.put("start", 0);
            b.put("totsize", size);
            b.put("newestChapterUrl", String.valueOf(chs.size()));
            b.put("newestChapterTitle", last);
            b.put("chapterTitle", chs.getJSONObject(0).getString("title"));
            books.add(b);
        }
        for (Object w : store.getJSONArray("hot")) hot.put((String) w, 0);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The last code "sent" to a phone, for tests that play the user reading the SMS. */
    public String smsCode(String tel) {
        return smsCodes.get(tel);
    }

    /** For tests: grants a user what no call gives within a day's caps (locked funds, cash, coins), logged. */
    public void credit(String userId, String field, double amount) {
        Account a = users.get(userId);
        if (field.equals("totcount")) {
            award(a, (int) amount, "奖励");
            return;
        }
        a.u.put(field, round2(a.u.getDoubleValue(field) + amount));
        log(field.equals("onmoney") ? a.onLog : a.cashLog, "amount", amount, field.equals("onmoney") ? "待解锁奖励" : "奖励");
    }

    /** For tests: the user's tokens run out, as a server's tokens do after a while. */
    public void expireTokens(String userId) {
        tokens.forEach((t, a) -> {
            if (a == users.get(userId)) expired.add(t);
        });
    }

    /** The live data the answers come from, for tests that play a change on the server (a new version). */
    public JSONObject store() {
        return store;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(Integer.parseInt(args[0]));
        System.out.println("StubServer on http://127.0.0.1:" + s.port() + "/");
    }

    // ------------------------------------------------------------------ plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            r.host = "http://" + (hostHeader == null ? "127.0.0.1:" + port() : hostHeader) + "/";
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) r.q.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
            String text = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
            r.body = text.startsWith("{") ? JSON.parseObject(text) : new JSONObject();
            JSONObject out;
            if (r.path.startsWith("/userApi/")) {
                r.token = ex.getRequestHeaders().getFirst("X-AUTH-TOKEN");
                r.acct = expired.contains(r.token) ? null : tokens.get(r.token);
                out = userApi(r.path.substring(9), r);
            } else if (r.path.startsWith("/bookApi/")) {
                out = bookApi(r.path.substring(9), r);
            } else if (r.path.startsWith("/sns/")) {
                out = wx(r.path.substring(5), r);
            } else {
                files(ex, r);
                return;
            }
            if (out == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, "application/json;charset=utf-8", JSON.toJSONString(out).getBytes(UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    static JSONObject ok(Object result) {
        JSONObject o = new JSONObject();
        o.put("status", 0);
        o.put("message", "ok");
        o.put("result", result);
        return o;
    }

    /** Failures still carry an empty list: some lists are parsed without a status check. */
    static JSONObject fail(int status, String message) {
        JSONObject o = ok(new JSONArray());
        o.put("status", status);
        o.put("message", message);
        return o;
    }

    static int intOf(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    static String day(int offset) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.min(list.size(), (page - 1) * size);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    /** Copy of a data row whose relative paths under the given keys point back at this server. */
    static JSONObject abs(JSONObject row, String host, String... keys) {
        JSONObject c = row.clone();
        for (String k : keys) {
            String v = c.getString(k);
            if (v != null && !v.isEmpty() && !v.startsWith("http")) c.put(k, host + v);
        }
        return c;
    }

    private List<JSONObject> rows(String key, String host, String... urlKeys) {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : store.getJSONArray(key)) out.add(abs((JSONObject) o, host, urlKeys));
        return out;
    }

    private JSONObject log(List<JSONObject> list, String key, Object value, String label) {
        JSONObject w = new JSONObject();
        w.put("id", String.valueOf(nextRow++));
        w.put("countday", day(0));
        w.put("create_date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        w.put(key, value);
        w.put("ctype", label);
        list.add(0, w);
        return w;
    }

    // ------------------------------------------------------------------ userApi

    private JSONObject userApi(String p, Req r) {
        if (p.equals("auth/users/register")) return register(r.body, r.token);
        if (p.equals("sms/code/send")) return sendSms(r.q.get("tel"));
        Account a = r.acct;
        if (a == null) return fail(500, "登录已失效");
        switch (p) {
            case "auth/users/current":
                return ok(a.u);
            case "users/modifyUser": case "users/modifyParent": case "users/modifyPhone":
                return profile(p, a, r.body);
            case "money/signed": case "money/addBookCount": case "money/addVideoCount":
            case "money/addAdvCount": case "money/addDownCount": case "money/addTaskCount":
                return reward(p, a, r.body);
            case "money/countToMoney": case "money/withdraw": case "task/withdraw": case "task/taskDeposit":
                return money(p, a, r.body);
            case "bank/getBankCards":
                return ok(a.cards);
            case "bank/addBankCard": {
                JSONObject card = new JSONObject();
                for (String k : new String[]{"bankName", "bankCode", "userName"}) {
                    String v = r.body.getString(k);
                    if (v == null || v.trim().isEmpty()) return fail(1, "请填写完整的银行卡信息");
                    card.put(k, v.trim());
                }
                card.put("id", String.valueOf(nextRow++));
                a.cards.add(card);
                return ok(a.cards);
            }
            case "money/getCountLogs": return ok(page(a.coinLog, r.page(), 30));
            case "task/getMoneyList": return ok(page(a.cashLog, r.page(), 30));
            case "task/getOnMoneyList": return ok(page(a.onLog, r.page(), 30));
            case "task/getDepositList": return ok(page(a.depositLog, r.page(), 30));
            case "suggest/addSuggest": {
                String s = r.body.getString("suggest");
                if (s == null || s.trim().length() < 4) return fail(1, "建议内容过短");
                log(a.suggests, "suggest", s.trim(), "建议").put("tosuggest", "");
                return ok("");
            }
            case "suggest/getSuggests":
                return ok(a.suggests);
            default:
                return null;
        }
    }

    private JSONObject sendSms(String tel) {
        if (tel == null || !tel.matches("1\\d{10}")) return fail(1, "手机号码不正确");
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(tel, code);
        System.out.println("SMS code for " + tel + ": " + code);
        return ok("");
    }

    private boolean takeSmsCode(String phone, String code) {
        if (phone == null || code == null || !code.equals(smsCodes.get(phone))) return false;
        smsCodes.remove(phone);
        return true;
    }

    private Account findUser(String key, String value) {
        if (value == null || value.isEmpty()) return null;
        for (Account a : users.values()) if (value.equals(a.u.getString(key))) return a;
        return null;
    }

    /** Phone + SMS login, WeChat login (wxid) and the silent re-login, which shows the user's last token. */
    private JSONObject register(JSONObject b, String oldToken) {
        String wxid = b.getString("wxid"), phone = b.getString("phone"), code = b.getString("code");
        boolean byWx = wxid != null && !wxid.isEmpty();
        Account a = oldToken != null ? tokens.get(oldToken) : byWx ? findUser("wxid", wxid) : findUser("phone", phone);
        if (oldToken != null) {
            if (a == null) return fail(77, "账号不存在");
        } else if (!byWx) {
            if (phone == null || !phone.matches("1\\d{10}")) return fail(1, "手机号码不正确");
            if (!takeSmsCode(phone, code)) return fail(1, "验证码错误");
        }
        boolean isNew = a == null;
        if (isNew) {
            JSONObject u = new JSONObject();
            String id = String.valueOf(nextUser++);
            u.put("id", id);
            u.put("snid", newSnid());
            u.put("phone", byWx || phone == null ? "" : phone);
            u.put("wxid", byWx ? wxid : null);
            u.put("nickname", b.getString("nickname") != null ? b.getString("nickname") : "书友" + id);
            u.put("headurl", b.getString("headurl") != null ? b.getString("headurl") : "");
            u.put("sex", "1");
            u.put("parent", "");
            u.put("office_flag", "0");
            u.put("comefrom", b.getString("comefrom"));
            for (String k : new String[]{"signeddate", "bookdate", "videodate", "countday", "vipdate", "adress"}) u.put(k, "");
            for (String k : new String[]{"rmoney", "onmoney", "freezemoney", "availablemoney"}) u.put(k, 0.0);
            for (String k : new String[]{"totcount", "daycount", "bookcount", "books", "videos", "signeds", "viplevel", "vips", "videocount", "timeCount"}) u.put(k, 0);
            a = new Account(u);
            users.put(id, a);
            JSONObject rw = store.getJSONObject("rewards");
            award(a, rw.getIntValue("register"), "注册红包");
            u.put("adress", rw.getJSONArray("signed").getString(0));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        a.u.put("token", token);
        JSONObject out = a.u.clone();
        out.put("isNew", isNew ? "1" : "0");
        return ok(out);
    }

    private String newSnid() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 6; i++) s.append(abc.charAt(random.nextInt(abc.length())));
            if (findUser("snid", s.toString()) == null) return s.toString();
        }
    }

    private JSONObject profile(String p, Account a, JSONObject b) {
        JSONObject u = a.u;
        if (p.equals("users/modifyUser")) {
            for (String k : new String[]{"nickname", "sex", "headurl"})
                if (b.getString(k) != null && !b.getString(k).trim().isEmpty()) u.put(k, b.getString(k).trim());
        } else if (p.equals("users/modifyParent")) {
            String code = b.getString("parent") == null ? "" : b.getString("parent").trim().toUpperCase();
            Account inviter = findUser("snid", code);
            if (u.getString("parent").length() >= 4) return fail(1, "已填写过邀请码");
            if (inviter == null || inviter == a) return fail(1, "邀请码不存在");
            u.put("parent", code);
            int bonus = store.getJSONObject("rewards").getIntValue("invite");
            award(a, bonus, "填写邀请码");
            award(inviter, bonus, "邀请好友");
        } else {
            String phone = b.getString("phone");
            if (phone == null || !phone.matches("1\\d{10}")) return fail(1, "手机号码不正确");
            Account other = findUser("phone", phone);
            if (other != null && other != a) return fail(1, "该手机号已绑定其它账号");
            if (!takeSmsCode(phone, b.getString("code"))) return fail(1, "验证码错误");
            u.put("phone", phone);
        }
        return ok(u);
    }

    // ------------------------------------------------------------------ coins

    /** Credits (or, negative, debits) coins, keeps today's counters and logs the row. */
    private void award(Account a, int coins, String label) {
        JSONObject u = a.u;
        u.put("totcount", u.getIntValue("totcount") + coins);
        if (coins <= 0) {
            log(a.coinLog, "count", coins, label);
            return;
        }
        if (!day(0).equals(u.getString("countday"))) {
            u.put("countday", day(0));
            u.put("daycount", 0);
        }
        u.put("daycount", u.getIntValue("daycount") + coins);
        a.today.merge(day(0) + label, coins, Integer::sum);
        log(a.coinLog, "count", coins, label);
        String who = u.getString("phone").length() == 11
                ? u.getString("phone").substring(0, 3) + "****" + u.getString("phone").substring(7) : u.getString("nickname");
        String tail = coins + "金币";
        JSONObject m = new JSONObject();
        m.put("id", nextRow++);
        m.put("userid", u.getString("id"));
        m.put("smessage", "用户" + who + "刚刚" + label + "获得" + tail);
        m.put("colors", tail.length());
        news.addFirst(m);
        if (news.size() > 20) news.removeLast();
    }

    /** The remarks body of HttpClientManager.getTimeMd5: digits in symbols, prefix = last 3 + 100 + id. */
    static boolean remarksValid(String remarks, int userId) {
        if (remarks == null || remarks.length() < 8 || remarks.length() > 14) return false;
        StringBuilder s = new StringBuilder();
        for (char c : remarks.toCharArray()) {
            int d = SIGN_DIGITS.indexOf(c);
            if (d < 0) return false;
            s.append(d);
        }
        String b = s.substring(s.length() - 7);
        return Integer.parseInt(s.substring(0, s.length() - 7)) == Integer.parseInt(b.substring(4)) + 100 + userId;
    }

    private JSONObject reward(String p, Account a, JSONObject b) {
        JSONObject u = a.u, rw = store.getJSONObject("rewards"), cfg = store.getJSONObject("sysCfg");
        String today = day(0);
        if (p.equals("money/signed")) {
            if (today.equals(u.getString("signeddate"))) return fail(1, "今天已签到，明天再来");
            JSONArray days = rw.getJSONArray("signed");
            int streak = day(-1).equals(u.getString("signeddate")) && u.getIntValue("signeds") < days.size()
                    ? u.getIntValue("signeds") + 1 : 1;
            u.put("signeds", streak);
            u.put("signeddate", today);
            award(a, days.getIntValue(streak - 1), "签到");
            u.put("adress", rw.getString("adv"));
            return ok(u);
        }
        if (p.equals("money/addBookCount")) {
            int n = today.equals(u.getString("bookdate")) ? u.getIntValue("books") : 0;
            if (n >= rw.getIntValue("bookCap")) return fail(1, "今日阅读奖励已领完");
            u.put("books", n + 1);
            u.put("bookdate", today);
            u.put("bookcount", rw.getIntValue("book"));
            award(a, rw.getIntValue("book"), "阅读奖励");
            return ok(u);
        }
        if (!remarksValid(b.getString("remarks"), u.getIntValue("id"))) return fail(1, "校验失败");
        switch (p) {
            case "money/addVideoCount": {
                int n = today.equals(u.getString("videodate")) ? u.getIntValue("videos") : 0;
                if (n >= cfg.getIntValue("videoCount")) return fail(1, "今日视频奖励已领完");
                u.put("videos", n + 1);
                u.put("videodate", today);
                award(a, cfg.getIntValue("videoMoney"), "看小视频");
                return ok(u);
            }
            case "money/addAdvCount": case "money/addDownCount": {
                boolean adv = p.endsWith("AdvCount");
                String label = adv ? "看广告视频" : "下载应用";
                int earned = a.earnedToday(label);
                if (earned >= rw.getIntValue(adv ? "advCap" : "downCap")) return fail(earned, "今日" + label + "奖励已领完");
                award(a, rw.getIntValue(adv ? "adv" : "down"), label);
                return ok(u);
            }
            default: {
                String ctype = b.getString("ctype");
                JSONObject task = ctype == null ? null : rw.getJSONObject("tasks").getJSONObject(ctype);
                if (task == null) return fail(1, "没有这个任务");
                if (a.earnedToday(ctype) > 0) return fail(1, "今日" + ctype + "已完成");
                award(a, task.getIntValue("count"), ctype);
                JSONObject next = task.getString("next") == null ? null : rw.getJSONObject("tasks").getJSONObject(task.getString("next"));
                u.put("comefrom", task.getString("count"));
                u.put("adress", next == null ? "" : next.getString("count"));
                return ok(u);
            }
        }
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private JSONObject money(String p, Account a, JSONObject b) {
        JSONObject u = a.u;
        if (p.equals("money/countToMoney")) {
            int count = b.getIntValue("count");
            if (count < 1000 || count % 1000 != 0) return fail(1, "至少要1000金币才能兑换");
            if (count > u.getIntValue("totcount")) return fail(1, "金币不足");
            award(a, -count, "兑换现金");
            u.put("availablemoney", round2(u.getDoubleValue("availablemoney") + count / 10000.0));
            log(a.cashLog, "amount", round2(count / 10000.0), "金币兑换");
            return ok(u);
        }
        if (p.equals("task/taskDeposit")) {
            double amount = b.getDoubleValue("amount");
            String name = b.getString("userName");
            boolean known = false;
            for (Object o : store.getJSONArray("banks")) known |= ((JSONObject) o).getString("id").equals(b.getString("bankid"));
            if (!known) return fail(1, "无此收款账户");
            if (name == null || name.trim().length() < 2) return fail(1, "请输入转帐户名");
            if (amount < 0) return fail(1, "金额不正确");
            String vip = b.getString("viplevel");
            log(a.depositLog, "amount", round2(amount), vip == null || vip.isEmpty() ? "充值（待审核）" : "升级VIP" + vip + "（待审核）");
            return ok(u);
        }
        if (u.getString("phone").length() < 5) return fail(1, "请先认证手机号码");
        String cardId = p.equals("money/withdraw") ? b.getString("remarks") : b.getString("bankid");
        boolean mine = false;
        for (JSONObject c : a.cards) mine |= c.getString("id").equals(cardId);
        if (!mine) return fail(1, "请先绑定银行卡");
        if (p.equals("money/withdraw")) {
            int count = b.getIntValue("count");
            if (count <= 0 || count > u.getIntValue("totcount")) return fail(1, "金币不足");
            award(a, -count, "金币提现（审核中）");
            return ok(u);
        }
        double yuan = b.getDoubleValue("count");
        if (yuan < 50) return fail(1, "提现金额不得少于50元");
        if (yuan > u.getDoubleValue("availablemoney")) return fail(1, "可提现金额不足");
        u.put("availablemoney", round2(u.getDoubleValue("availablemoney") - yuan));
        u.put("freezemoney", round2(u.getDoubleValue("freezemoney") + yuan));
        log(a.cashLog, "amount", -yuan, "提现（审核中）");
        return ok(u);
    }

    // ------------------------------------------------------------------ bookApi

    private JSONObject bookApi(String p, Req r) {
        if (p.startsWith("bookGest/")) return bookGest(p.substring(9), r);
        switch (p) {
            case "menu/getUserMain": {
                Account a = users.get(r.q.get("id"));
                return a == null ? fail(1, "用户不存在") : ok(a.u);
            }
            case "file/uploadUserImg": {
                String name = r.body.getString("name");
                if (name == null || !name.matches("\\w+")) return fail(1, "文件名不正确");
                try {
                    avatars.put(name, Base64.getMimeDecoder().decode(r.body.getString("fileStr")));
                } catch (RuntimeException e) {
                    return fail(1, "图片数据不正确");
                }
                return ok(r.host + "file/head/" + name + ".jpg");
            }
            case "video/getVideoList": {
                List<JSONObject> all = rows("videos", r.host);
                List<JSONObject> rows = page(all, r.page(), 10), fresh = new ArrayList<>();
                Set<String> seen = new HashSet<>(List.of(r.q.getOrDefault("ids", "").split("a")));
                for (JSONObject v : rows) if (!seen.contains(v.getString("id"))) fresh.add(v);
                JSONObject o = ok(fresh.isEmpty() && r.page() == 1 ? rows : fresh);
                o.put("total", all.size());
                return o;
            }
            case "video/getAdvs":
                return ok(rows("advs", r.host, "advIcon", "gourl"));
            case "message/getVideoThumbs": case "message/addThumbs": case "message/deleteThumbs": {
                Set<String> set = likes.computeIfAbsent(String.valueOf(r.q.get("vidoId")), k -> new HashSet<>());
                String uid = r.q.get("userId");
                if (!p.endsWith("getVideoThumbs")) {
                    if (!users.containsKey(uid)) return fail(1, "请先登录");
                    if (p.endsWith("addThumbs")) set.add(uid);
                    else set.remove(uid);
                }
                JSONObject o = ok(set.contains(uid) ? 1 : 0);
                o.put("total", set.size());
                return o;
            }
            case "advert/getAdverts": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject ad : rows("adverts", r.host, "icon", "url"))
                    if (ad.getString("ctype").equals(r.q.get("ctype"))) out.add(ad);
                return ok(out);
            }
            case "appdown/getAppDowns":
                return ok(page(rows("appdowns", r.host, "advIcon", "gourl"), r.page(), 130));
            case "task/getBankList":
                return ok(store.getJSONArray("banks"));
            case "message/getAppMessage": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject m : news) if (!m.getString("userid").equals(r.q.get("userid")) && out.size() < 10) out.add(m);
                if (out.size() < 2) out.addAll(rows("messages", r.host));
                return ok(out);
            }
            default:
                return null;
        }
    }

    private JSONObject bookGest(String p, Req r) {
        switch (p) {
            case "getRecommend": return ok(byType("rec", null));
            case "getManBooks": return ok(page(byType("man", null), r.page(), 30));
            case "getWoManBooks": return ok(page(byType("woman", null), r.page(), 30));
            case "getTypeBooks": return ok(page(byType(null, r.q.get("type")), r.page(), 12));
            case "searchBooks": {
                String kw = r.q.getOrDefault("keyword", "").trim();
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject b : books)
                    if (!kw.isEmpty() && (b.getString("name").contains(kw) || b.getString("author").contains(kw))) out.add(b);
                if (!out.isEmpty()) hot.merge(kw, 1, Integer::sum);
                return ok(out);
            }
            case "getHotSearch": {
                List<Map.Entry<String, Integer>> es = new ArrayList<>(hot.entrySet());
                es.sort((x, y) -> y.getValue() - x.getValue());
                List<String> out = new ArrayList<>();
                for (Map.Entry<String, Integer> e : es) if (out.size() < 10) out.add(e.getKey());
                return ok(out);
            }
            case "getChapter": {
                int snid = intOf(r.q.get("bookId"), -1);
                JSONArray chs = chapters.get(snid);
                if (chs == null) return fail(1, "书籍不存在");
                List<String> titles = new ArrayList<>();
                for (Object c : chs) titles.add(((JSONObject) c).getString("title"));
                for (JSONObject b : books) if (b.getIntValue("snid") == snid) b.put("readCnt", b.getIntValue("readCnt") + 1);
                return ok(titles);
            }
            default:
                return null;
        }
    }

    /** Books of one list (or one type), in runs of the same type, types in order of first appearance. */
    private List<JSONObject> byType(String list, String type) {
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject b : books)
            if ((list == null || b.getJSONArray("lists").contains(list)) && (type == null || type.equals(b.getString("type"))))
                groups.computeIfAbsent(b.getString("type"), k -> new ArrayList<>()).add(b);
        List<JSONObject> out = new ArrayList<>();
        groups.values().forEach(out::addAll);
        return out;
    }

    // ------------------------------------------------------------------ WeChat sign-in

    /** Plain stand-in for WeChat's sign-in server: any non-empty code stands for the WeChat user
     *  "o<code>"; the access token it gives reads that user's profile. */
    private JSONObject wx(String p, Req r) {
        JSONObject o = new JSONObject();
        String code = r.q.get("code"), openid = wxTokens.get(r.q.get("access_token"));
        // WeChat's oauth2/access_token also wants appid, secret and grant_type, and answers
        // expires_in, refresh_token and scope besides; here only code is read, and the token it
        // gives never expires.
        if (p.equals("oauth2/access_token") && code != null && !code.isEmpty()) {
            String token = UUID.randomUUID().toString().replace("-", "");
            wxTokens.put(token, "o" + code);
            o.put("access_token", token);
            o.put("openid", "o" + code);
        } else if (p.equals("userinfo") && openid != null && openid.equals(r.q.get("openid"))) {
            // WeChat's userinfo answer also carries fields such as sex, country, privilege and
            // unionid; only these five are sent here.
            o.put("openid", openid);
            o.put("nickname", "微信用户" + openid.substring(1));
            o.put("headimgurl", r.host + "static/cover.png");
            o.put("province", "");
            o.put("city", "");
        } else {
            // Every failure answers 40029 here, even a bad access token or openid, for which
            // WeChat gives other codes such as 40001 or 40003.
            o.put("errcode", 40029);
            o.put("errmsg", "invalid code");
        }
        return o;
    }

    // ------------------------------------------------------------------ files and bare JSON

    private void files(HttpExchange ex, Req r) throws IOException {
        String[] seg = r.path.substring(1).split("/");
        String last = seg[seg.length - 1];
        if (r.path.equals("/androidver.txt")) {
            JSONObject v = abs(store.getJSONObject("version"), r.host, "AndroidUrl");
            send(ex, 200, "text/plain;charset=utf-8", v.toJSONString().getBytes(UTF_8));
        } else if (r.path.equals("/api/androidCfg")) {
            JSONObject c = abs(store.getJSONObject("sysCfg"), r.host, "aurl");
            c.put("domain", r.host.substring(7, r.host.length() - 1));
            send(ex, 200, "text/plain;charset=utf-8", c.toJSONString().getBytes(UTF_8));
        } else if (seg.length == 2 && seg[0].equals("h5") && last.matches("\\w+\\.html")) {
            sendFile(ex, DATA.resolve("h5").resolve(last), "text/html;charset=utf-8");
        } else if (seg.length == 2 && seg[0].equals("static") && last.matches("\\w+\\.\\w+")) {
            sendFile(ex, DATA.resolve("static").resolve(last), last.endsWith(".png") ? "image/png" : "application/octet-stream");
        } else if (seg.length == 2 && seg[0].equals("video")) {
            sendFile(ex, DATA.resolve("static/media.mp4"), "video/mp4");
        } else if (seg.length == 2 && seg[0].equals("img")) {
            sendFile(ex, DATA.resolve("static/video.png"), "image/png");
        } else if (seg.length == 3 && seg[0].equals("file") && seg[1].equals("head") && avatars.containsKey(last.replace(".jpg", ""))) {
            send(ex, 200, "image/jpeg", avatars.get(last.replace(".jpg", "")));
        } else if (seg.length == 3 && seg[0].equals("file") && chapters.containsKey(intOf(seg[1], -1))) {
            JSONArray chs = chapters.get(intOf(seg[1], -1));
            int n = intOf(last, -1);
            if (last.equals(seg[1] + ".jpg")) sendFile(ex, DATA.resolve("static/cover.png"), "image/png");
            else if (n >= 0 && n < chs.size())
                send(ex, 200, "text/plain;charset=utf-8", chs.getJSONObject(n).getString("text").getBytes(UTF_8));
            else send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static void sendFile(HttpExchange ex, Path f, String type) throws IOException {
        if (Files.isRegularFile(f)) send(ex, 200, type, Files.readAllBytes(f));
        else send(ex, 404, "text/plain", new byte[0]);
    }
}
