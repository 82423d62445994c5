// Stand-in for the 115 cloud drive as Cloud115Client calls it. qrcodeapi.115.com: QR login (a plain
// sign-in stand-in: the "phone" scans on the second status poll and confirms on the third; login
// hands out UID/CID/SEID/KID, one session per login slot, so a newer login on a slot ends the older
// one with errno 990001). webapi.115.com: folder listing with count, file info, create folder,
// rename, delete to the recycle bin (gone ids answer errno 800001). lixian.115.com: offline task
// list and delete; clouddownload.115.com add_task_urls and proapi.115.com downurl carry bodies
// masked as Cipher115 does (the request's first 16 bytes are the key; the answer is masked with it,
// without the key). An added magnet becomes a task that advances on each task-list poll and then
// leaves its file (or, for a pack, a folder of its files) in the target folder. The video host is
// Cloud115Video. State lives in memory per run, seeded from stubs/data/catalog.json.
package local.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Cloud115 {
    static final String USER = "100001";
    private static final List<String> SLOTS = List.of("tv", "os_windows", "os_linux", "qandroid", "apple_tv", "os_mac");
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Node {
        final String id, parent, pc, sha; String name; final boolean dir; final long size, time;
        Node(String id, String parent, String name, boolean dir, long size) {
            this.id = id; this.parent = parent; this.name = name; this.dir = dir; this.size = size;
            pc = "pc" + Long.toString(Long.parseLong(id) * 7919, 36); sha = hex("SHA-1", id + "/" + name); time = 1_700_000_000L + Long.parseLong(id) % 100_000;
        }
        JSONObject json() throws Exception {
            JSONObject o = new JSONObject().put("n", name).put("pc", pc).put("t", String.valueOf(time));
            return dir ? o.put("cid", id).put("pid", parent) : o.put("fid", id).put("cid", parent).put("sha", sha).put("s", size);
        }
    }

    /** A QR login code: its time and sign, the status the phone gave it, and how often it was polled. */
    static final class Code { final String time = String.valueOf(System.currentTimeMillis() / 1000), sign = hex("SHA-1", time + RANDOM.nextLong()).substring(0, 32); int status, polls; }

    static final class Task {
        final String hash, name, target; final JSONObject magnet; String fileId = ""; int status, polls;
        Task(String hash, String name, String target, JSONObject magnet) { this.hash = hash; this.name = name; this.target = target; this.magnet = magnet; }
    }

    private static final Map<String, Node> files = new LinkedHashMap<>();
    private static final Map<String, String> links = new HashMap<>();
    private static final Map<String, Node> recycled = new HashMap<>();
    private static final Map<String, Task> tasks = new LinkedHashMap<>();
    private static final Map<String, String> slotSessions = new HashMap<>();
    private static final Map<String, Code> codes = new HashMap<>();
    private static long next;

    private Cloud115() {}

    static void register() {
        reset();
        LocalServer.site(exchange -> answer(exchange, true), "qrcodeapi.115.com");
        LocalServer.site(exchange -> answer(exchange, false), "webapi.115.com", "lixian.115.com", "clouddownload.115.com", "proapi.115.com");
        LocalServer.site(Cloud115Video::serve, "cdnfhnfile.115cdn.net");
    }

    /** Forgets every session, code, task and link and seeds the drive again from the data set. */
    public static synchronized void reset() {
        files.clear(); links.clear(); recycled.clear(); tasks.clear(); slotSessions.clear(); codes.clear(); next = 3_000_000_000_000L;
        String movies = add("0", "电影", true, 0).id, series = add("0", "剧集", true, 0).id;
        add("0", "云下载", true, 0);
        for (JSONObject film : Catalog.films()) {
            boolean tv = film.optString("type").equals("tv");
            String folder = tv ? add(series, film.optString("title"), true, 0).id : movies;
            for (JSONObject magnet : Catalog.list(film.optJSONArray("magnets"))) {
                JSONArray pack = magnet.optJSONArray("files");
                if (pack == null) add(folder, magnet.optString("dn"), false, magnet.optLong("size"));
                else for (int i = 0; i < pack.length(); i++) add(folder, pack.optString(i), false, magnet.optLong("size") / pack.length());
            }
        }
    }

    /** The file a downurl link names, or null for an unknown link or a file gone since. */
    static synchronized Node linked(String token, String id) { return id.equals(links.get(token)) ? files.get(id) : null; }

    /** The QR service's codes all run out, as when their time is up. */
    public static synchronized void expireQrCodes() { for (Code code : codes.values()) code.status = -2; }

    private static Node add(String parent, String name, boolean dir, long size) {
        Node node = new Node(String.valueOf(++next), parent, name, dir, size); files.put(node.id, node); return node;
    }

    private static void answer(HttpExchange exchange, boolean login) throws java.io.IOException {
        Object body;
        try { body = login ? qr(exchange) : api(exchange); } catch (Exception e) { throw new java.io.IOException(e); }
        if (body instanceof byte[]) LocalServer.send(exchange, 200, "image/png", (byte[]) body);
        else if (body == null) LocalServer.send(exchange, 404, "text/plain", "not found");
        else LocalServer.send(exchange, 200, "application/json", body.toString());
    }

    static JSONObject ok() throws Exception { return new JSONObject().put("state", true); }
    static JSONObject fail(int errno, String error) throws Exception { return new JSONObject().put("state", false).put("errno", errno).put("error", error); }

    private static synchronized Object qr(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = LocalServer.query(exchange), form = LocalServer.pairs(LocalServer.body(exchange), StandardCharsets.UTF_8);
        java.util.regex.Matcher slot = java.util.regex.Pattern.compile("/(?:api|app)/1\\.0/([a-z_]+)/1\\.0/(token|login/qrcode)/").matcher(path);
        if (slot.matches() && !SLOTS.contains(slot.group(1))) return fail(40101001, "登录位置无效");
        if (slot.matches() && slot.group(2).equals("token")) {
            String uid = hex("SHA-1", "uid" + RANDOM.nextLong()).substring(0, 32);
            Code code = new Code();
            codes.put(uid, code);
            return ok().put("data", new JSONObject().put("uid", uid).put("time", code.time).put("sign", code.sign).put("qrcode", "https://115.com/scan/dg-" + uid));
        }
        if (path.equals("/api/1.0/web/1.0/qrcode")) return codes.containsKey(query.get("uid")) ? png("https://115.com/scan/dg-" + query.get("uid")) : null;
        if (path.equals("/get/status/")) {
            Code code = codes.get(query.get("uid"));
            if (code == null || !code.time.equals(query.get("time")) || !code.sign.equals(query.get("sign"))) return fail(40101002, "二维码无效");
            // The phone stand-in scans on the second poll and confirms on the third.
            if (code.status != -2) code.status = Math.min(++code.polls - 1, 2);
            return ok().put("data", new JSONObject().put("status", code.status).put("msg", code.status == 1 ? "已扫码" : ""));
        }
        if (slot.matches()) {
            Code code = codes.get(form.get("account"));
            if (code == null || code.status != 2) return fail(40101017, "请先在手机确认登录");
            codes.remove(form.get("account"));
            String seid = hex("SHA-1", "seid" + RANDOM.nextLong()), time = String.valueOf(System.currentTimeMillis() / 1000);
            slotSessions.put(slot.group(1), seid);
            JSONObject cookie = new JSONObject().put("UID", USER + "_" + "A" + SLOTS.indexOf(slot.group(1)) + "_" + time)
                    .put("CID", hex("SHA-1", "cid" + seid).substring(0, 32)).put("SEID", seid).put("KID", hex("SHA-1", "kid" + seid).substring(0, 32));
            return ok().put("data", new JSONObject().put("user_id", USER).put("cookie", cookie));
        }
        return null;
    }

    private static byte[] png(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 232, 232);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static synchronized Object api(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath(), body = LocalServer.body(exchange);
        Map<String, String> query = LocalServer.query(exchange), form = LocalServer.pairs(body, StandardCharsets.UTF_8);
        String uid = session(exchange.getRequestHeaders().getFirst("Cookie"));
        if (uid == null) return fail(990001, "登录超时，请重新登录");
        if (host.startsWith("webapi.")) {
            if (path.equals("/files")) {
                if (!folder(query.get("cid"))) return fail(800001, "目录不存在");
                List<Node> children = children(query.get("cid"));
                int offset = Integer.parseInt(query.getOrDefault("offset", "0")), limit = Integer.parseInt(query.getOrDefault("limit", "40"));
                JSONArray data = new JSONArray();
                for (int i = offset; i < Math.min(children.size(), offset + limit); i++) data.put(children.get(i).json());
                return ok().put("count", children.size()).put("offset", offset).put("limit", limit).put("cid", query.get("cid")).put("data", data);
            }
            if (path.equals("/files/get_info")) {
                Node node = files.get(query.get("file_id"));
                return node == null ? fail(800001, "文件不存在或已删除") : ok().put("data", new JSONArray().put(node.json()));
            }
            if (path.equals("/files/add")) {
                String parent = form.get("pid"), name = form.getOrDefault("cname", "").trim();
                if (!folder(parent)) return fail(800001, "目录不存在");
                if (name.isEmpty()) return fail(20001, "名称不能为空");
                Node node = add(parent, name, true, 0);
                return ok().put("cid", node.id).put("cname", name).put("file_name", name);
            }
            if (path.equals("/files/batch_rename") || path.equals("/rb/delete")) {
                for (Map.Entry<String, String> pair : form.entrySet()) {
                    String id = path.equals("/rb/delete") ? pair.getValue() : pair.getKey().replaceAll("^files_new_name\\[|\\]$", "");
                    Node node = files.get(id);
                    if (node == null) return fail(800001, "文件不存在或已删除");
                    if (path.equals("/rb/delete")) recycle(node); else node.name = pair.getValue();
                }
                return ok();
            }
        }
        if (host.startsWith("lixian.") && "task_lists".equals(query.get("ac"))) return taskList(Math.max(1, Integer.parseInt(query.getOrDefault("page", "1"))));
        if (host.startsWith("lixian.") && "task_del".equals(query.get("ac"))) {
            for (Map.Entry<String, String> pair : form.entrySet()) if (pair.getKey().startsWith("hash[")) tasks.remove(pair.getValue().toLowerCase(Locale.ROOT));
            return ok();
        }
        if (host.startsWith("clouddownload.") && path.equals("/lixianssp/")) {
            byte[] key = key(form.get("data"));
            JSONObject request = new JSONObject(open(form.get("data")));
            JSONObject result = !"add_task_urls".equals(request.optString("ac")) ? fail(10001, "未知操作")
                    : !uid.equals(request.optString("uid")) ? fail(10004, "账号参数错误") : addTasks(request);
            return ok().put("data", Base64.getEncoder().encodeToString(mask(key, result.toString().getBytes(StandardCharsets.UTF_8))));
        }
        if (host.startsWith("proapi.") && path.equals("/app/chrome/downurl")) {
            byte[] key = key(form.get("data"));
            String pickcode = new JSONObject(open(form.get("data"))).optString("pickcode");
            Node node = null;
            for (Node item : files.values()) if (item.pc.equals(pickcode)) node = item;
            if (node == null) return fail(800001, "文件不存在或已删除");
            JSONObject entry = new JSONObject().put("file_name", node.name).put("file_size", node.size).put("pick_code", node.pc);
            if (!node.dir) {
                String token = hex("SHA-1", "link" + RANDOM.nextLong()).substring(0, 24);
                links.put(token, node.id);
                entry.put("url", new JSONObject().put("url", "https://cdnfhnfile.115cdn.net/" + token + "/" + node.id + "/" + java.net.URLEncoder.encode(node.name, "UTF-8").replace("+", "%20")).put("client", 1));
            }
            JSONObject data = new JSONObject().put(node.id, entry);
            return ok().put("data", Base64.getEncoder().encodeToString(mask(key, data.toString().getBytes(StandardCharsets.UTF_8))));
        }
        return null;
    }

    /** The account of a cookie whose SEID is still the session of its login slot, else null. */
    private static String session(String cookie) {
        Map<String, String> values = new HashMap<>();
        if (cookie != null) for (String part : cookie.split(";")) { String[] pair = part.trim().split("=", 2); if (pair.length == 2) values.put(pair[0], pair[1]); }
        String seid = values.get("SEID"), uid = values.getOrDefault("UID", "").split("_", 2)[0];
        return seid != null && slotSessions.containsValue(seid) && uid.equals(USER) ? uid : null;
    }

    private static boolean folder(String id) { return "0".equals(id) || files.containsKey(id) && files.get(id).dir; }

    private static List<Node> children(String parent) {
        List<Node> out = new ArrayList<>();
        for (Node node : files.values()) if (node.parent.equals(parent)) out.add(node);
        out.sort((a, b) -> a.dir != b.dir ? (a.dir ? -1 : 1) : a.name.compareTo(b.name));
        return out;
    }

    private static void recycle(Node node) {
        for (Node child : children(node.id)) recycle(child);
        recycled.put(node.id, files.remove(node.id));
    }

    private static JSONObject addTasks(JSONObject request) throws Exception {
        String target = request.optString("wp_path_id", "0");
        if (!folder(target)) return fail(800001, "目录不存在");
        JSONArray result = new JSONArray();
        for (int i = 0; request.has("url[" + i + "]"); i++) {
            Map<String, String> magnet = LocalServer.pairs(request.getString("url[" + i + "]").replaceFirst("^magnet:\\?", ""), StandardCharsets.UTF_8);
            String hash = magnet.getOrDefault("xt", "").replaceFirst("(?i)^urn:btih:", "").toLowerCase(Locale.ROOT);
            if (!hash.matches("[0-9a-f]{40}")) { result.put(fail(10003, "链接无效")); continue; }
            JSONObject known = null;
            for (JSONObject item : Catalog.magnets()) if (item.optString("hash").equalsIgnoreCase(hash)) known = item;
            String name = magnet.getOrDefault("dn", known == null ? hash : known.optString("dn"));
            if (tasks.containsKey(hash)) { result.put(fail(10008, "任务已存在").put("info_hash", hash).put("name", name)); continue; }
            tasks.put(hash, new Task(hash, name, target, known));
            result.put(ok().put("info_hash", hash).put("name", name));
        }
        return ok().put("result", result);
    }

    /** Each poll moves unfinished tasks on; the third one leaves the output in the target folder. */
    private static JSONObject taskList(int page) throws Exception {
        List<Task> all = new ArrayList<>(tasks.values());
        java.util.Collections.reverse(all);
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * 30; i < Math.min(all.size(), page * 30); i++) {
            Task task = all.get(i);
            if (task.status < 2 && ++task.polls >= 3) finish(task); else if (task.status < 2) task.status = 1;
            rows.put(new JSONObject().put("info_hash", task.hash).put("name", task.name).put("status", task.status)
                    .put("percentDone", task.status == 2 ? 100 : task.polls * 35).put("file_id", task.fileId).put("wp_path_id", task.target));
        }
        return ok().put("count", all.size()).put("page", page).put("page_count", Math.max(1, (all.size() + 29) / 30)).put("tasks", rows);
    }

    private static void finish(Task task) {
        JSONArray pack = task.magnet == null ? null : task.magnet.optJSONArray("files");
        long size = task.magnet == null ? 1_500_000_000L : task.magnet.optLong("size");
        if (pack == null) task.fileId = add(task.target, task.name, false, size).id;
        else {
            Node folder = add(task.target, task.name, true, 0);
            for (int i = 0; i < pack.length(); i++) add(folder.id, pack.optString(i), false, size / pack.length());
            task.fileId = folder.id;
        }
        task.status = 2;
    }

    private static byte[] key(String data) {
        byte[] raw = Base64.getDecoder().decode(data.trim());
        return java.util.Arrays.copyOf(raw, 16);
    }

    private static String open(String data) {
        byte[] raw = Base64.getDecoder().decode(data.trim());
        return new String(mask(key(data), java.util.Arrays.copyOfRange(raw, 16, raw.length)), StandardCharsets.UTF_8);
    }

    /** XOR with SHA-256(key, big-endian block number) blocks of 32 bytes, as the client masks. */
    private static byte[] mask(byte[] key, byte[] input) {
        try {
            byte[] out = input.clone(), block = null; MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (int i = 0; i < out.length; i++) {
                if (i % 32 == 0) { sha.update(key); sha.update(java.nio.ByteBuffer.allocate(4).putInt(i / 32).array()); block = sha.digest(); }
                out[i] ^= block[i % 32];
            }
            return out;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(String algorithm, String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
