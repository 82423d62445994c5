/*
 * Provides a client for a cloud drive's HTTPS APIs: QR-code login, folder listing and lookup,
 * folder creation, renaming, deletion, offline magnet tasks and playback addresses. Most
 * operations build an address and form body and pass them to json(), which calls request() and
 * then checkState(); qrImage() calls request() directly and gets raw bytes. request() allows only
 * https to five fixed hosts, checks the session, waits at a gate shared by every instance and caps
 * responses. The one mutable state is the session cookie, which setCookie must fill (usually with
 * finishLogin's result) before any authenticated call succeeds. Create and rename calls re-read
 * the item with file() to confirm the change.
 */
package local.zidooprobe;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Cloud115Client implements OfflineFlow.Source, OfflineFlow.Submitter {
	/**
	 * Thrown by request() for any status other than 200, keeping the status in code; redirects are
	 * not followed, so a 3xx also ends here.
	 */
	static final class HttpFailure extends IOException {
		final int code;
		HttpFailure(int code) { super("接口 HTTP " + code); this.code = code; }
	}
	private static final String QR = "https://qrcodeapi.115.com";
	/**
	 * Static, so every client instance shares it; request() calls enter before connecting and
	 * leave in finally with the status and Retry-After header.
	 */
	private static final CloudRequestGate API_GATE = new CloudRequestGate(500L);
	/**
	 * Volatile so a cookie set on one thread is seen by request threads; an empty string means
	 * logged out, which loggedIn and request() both test.
	 */
	private volatile String cookie = "";

	void setCookie(String value) { cookie = value; }
	boolean loggedIn() { return !cookie.isEmpty(); }
	boolean sessionExpired() { return CloudSession.expired(cookie); }
	/**
	 * The key is built from both the current cookie and the source key, so the same source under
	 * another login can yield a different key.
	 */
	String resumeKey(String sourceKey) { return ResumePoint.key(cookie, sourceKey); }

	JSONObject token() throws Exception { return token(CloudLoginSlot.defaultFor("zidoo")); }

	JSONObject token(String slot) throws Exception {
		// The slot is checked by CloudLoginSlot.require before it goes into the path; the call is
		// unauthenticated and returns only the response's data object.
		JSONObject result = json(QR + "/api/1.0/" + CloudLoginSlot.require(slot) + "/1.0/token/", null, false).getJSONObject("data");
		// Tagging the token with its slot lets a caller pass the same slot on to finishLogin.
		result.put("deepcinema_login_slot", slot);
		return result;
	}

	byte[] qrImage(String uid) throws Exception { return request(QR + "/api/1.0/web/1.0/qrcode?uid=" + enc(uid), null, false); }

	int status(JSONObject token) throws Exception {
		// Polls with the uid, time and sign fields of a token() result; a token missing any of
		// them throws before any request is sent.
		return json(QR + "/get/status/?uid=" + enc(token.getString("uid")) + "&time=" + enc(token.getString("time")) + "&sign=" + enc(token.getString("sign")), null, false).getJSONObject("data").getInt("status");
	}

	String finishLogin(String uid) throws Exception { return finishLogin(uid, CloudLoginSlot.defaultFor("zidoo")); }

	String finishLogin(String uid, String slot) throws Exception {
		// Posts the scanned uid as the account form field and reads the login cookies from
		// data.cookie.
		JSONObject cookies = json(QR + "/app/1.0/" + CloudLoginSlot.require(slot) + "/1.0/login/qrcode/", "account=" + enc(uid), false).getJSONObject("data").getJSONObject("cookie");
		StringBuilder value = new StringBuilder();
		// Fixed order gives a header like "UID=a; CID=b; SEID=c" plus "; KID=d" only when KID is
		// present; the other three are required.
		for (String key : new String[] { "UID", "CID", "SEID", "KID" }) {
			String item = cookies.optString(key);
			if (item.isEmpty() && !key.equals("KID")) throw new IOException("登录凭据不完整");
			// Allowing only this character set keeps ';', spaces and line breaks out of the Cookie
			// header that request() later sends.
			if (!item.isEmpty() && !item.matches("[A-Za-z0-9_+./=%-]+")) throw new IOException("登录凭据格式异常");
			// The separator is added only once something is already written, so no leading "; "
			// appears.
			if (!item.isEmpty()) value.append(value.length() > 0 ? "; " : "").append(key).append('=').append(item);
		}
		return value.toString();
	}

	/**
	 * An entry with an empty or "0" fid is a directory identified by its cid; otherwise it is a
	 * file identified by fid. The hash prefers "sha" over "sha1" and the size prefers "s" over
	 * "file_size", defaulting to 0.
	 */
	static OfflineFlow.Item mediaItem(JSONObject entry) throws IOException {
		String fileId = entry.optString("fid");
		String directoryId = entry.optString("cid");
		boolean directory = fileId.isEmpty() || fileId.equals("0");
		String id = directory ? directoryId : fileId;
		if (!OfflineFlow.validId(id)) throw new IOException("云盘文件标识格式异常");
		return new OfflineFlow.Item(id, entry.optString("n", "未命名"), entry.optString("pc"), directory, entry.optString("sha", entry.optString("sha1", "")), entry.optLong("s", entry.optLong("file_size", 0)));
	}

	static String parentOf(JSONObject entry) {
		String parent = entry.optString("pid");
		// Prefers pid; a file entry without pid reports its containing folder in cid, while a
		// directory without pid yields an empty string.
		return parent.isEmpty() && !entry.optString("fid").isEmpty() ? entry.optString("cid") : parent;
	}

	static long[] requestStatistics() {
		return API_GATE.statistics();
	}

	static OfflineFlow.Page taskPage(JSONObject body, int requestedPage) throws Exception {
		// Records the JSON types of tasks and page_count and the raw counts (-1 when absent)
		// before parsing, so unexpected shapes show up in the run log.
		DeviceRun.code("tasksShape", CloudTaskPage.type(body.opt("tasks")));
		DeviceRun.code("taskPagesShape", CloudTaskPage.type(body.opt("page_count")));
		DeviceRun.number("taskCountReceipt", body.optInt("count", -1));
		DeviceRun.number("taskPagesReceipt", body.optInt("page_count", -1));
		return CloudTaskPage.parse(body, requestedPage);
	}

	@Override public OfflineFlow.Page tasks(int page) throws Exception {
		return taskPage(offlineTasks(page), page);
	}

	String createFolder(String parentId, String name) throws Exception {
		// Rejects a non-numeric parent, a blank name, more than 100 characters counted before
		// trimming, and any of < > " / \ or control characters.
		if (!parentId.matches("[0-9]+") || name.trim().isEmpty() || name.length() > 100 || name.matches("(?s).*[<>\"/\\\\\\p{Cntrl}].*"))
			throw new IOException("请使用有效的文件夹名称");
		// The folder host is derived by swapping the first label of QR, the same way the other
		// file endpoints do.
		JSONObject result = json(QR.replace("qrcodeapi", "webapi") + "/files/add", "pid=" + enc(parentId) + "&cname=" + enc(name.trim()), true);
		String id = result.optString("cid");
		JSONObject data = result.optJSONObject("data");
		// The new id may arrive either at the top level or under data, so both places are tried.
		if (!OfflineFlow.validId(id) && data != null) id = data.optString("cid");
		if (!OfflineFlow.validId(id)) throw new IOException("新建目录结果待确认，请刷新目录后查看");
		// Re-reading confirms the id is a directory and carries the trimmed name; any mismatch is
		// reported as unconfirmed rather than returned.
		OfflineFlow.Item created = file(id);
		if (!created.directory || !id.equals(created.id) || !name.trim().equals(created.name))
			throw new IOException("新建目录尚未核对完成，请刷新后查看");
		return id;
	}

	/**
	 * Returns one page (files() asks for 40 entries) plus the total count the server reports for
	 * the folder.
	 */
	@Override public OfflineFlow.Files children(String directoryId, int offset) throws Exception {
		JSONObject result = files(directoryId, offset);
		JSONArray entries = result.getJSONArray("data");
		List<OfflineFlow.Item> items = new ArrayList<>();
		for (int index = 0; index < entries.length(); index++) items.add(mediaItem(entries.getJSONObject(index)));
		return new OfflineFlow.Files(items, result.getInt("count"));
	}

	/**
	 * Pages through the folder and returns false as soon as the target id appears, true once every
	 * counted entry was seen without it.
	 */
	boolean absentFrom(String directoryId, String targetId) throws Exception {
		if (!directoryId.matches("[0-9]+") || !OfflineFlow.validId(targetId) || directoryId.equals(targetId)) throw new IOException("无法核对删除结果");
		Set<String> seen = new HashSet<>();
		int offset = 0;
		// At 40 entries per page, 50 rounds cover about 2000 entries before giving up as
		// unconfirmed.
		for (int round = 0; round < 50; round++) {
			OfflineFlow.Files parsed = children(directoryId, offset);
			// A count below what has been read, or an empty page while the count says more remain,
			// means the listing is inconsistent; e.g. offset 40, no items and count 45 throws.
			if (parsed.count < offset + parsed.items.size() || (parsed.items.isEmpty() && parsed.count > offset))
				throw new IOException("目录尚未完整刷新，请稍后检查");
			for (OfflineFlow.Item entry : parsed.items) {
				if (entry.id.equals(targetId)) return false;
				// An id repeated across pages means the listing shifted between requests, so an
				// absence could not be trusted.
				if (!seen.add(entry.id)) throw new IOException("目录发生变化，请稍后检查");
			}
			offset += parsed.items.size();
			if (offset >= parsed.count) return true;
		}
		throw new IOException("目录较大，删除结果仍待确认");
	}

	@Override public OfflineFlow.Item file(String fileId) throws Exception { return mediaItem(fileInfo(fileId)); }

	JSONObject fileInfo(String fileId) throws Exception {
		// Only decimal ids reach the address; anything else throws IllegalArgumentException rather
		// than IOException.
		if (!fileId.matches("[0-9]+")) throw new IllegalArgumentException();
		JSONArray result = json(QR.replace("qrcodeapi", "webapi") + "/files/get_info?file_id=" + fileId, null, true).getJSONArray("data");
		if (result.length() == 0) throw new OfflineFlow.NotReady("资源尚未出现在云盘");
		return result.getJSONObject(0);
	}

	boolean missing(String fileId) throws Exception {
		// Only API error 800001 counts as missing; every other failure is rethrown so it is not
		// mistaken for deletion.
		try { fileInfo(fileId); return false; }
		catch (ApiFailure failure) { if (failure.code == 800001) return true; throw failure; }
	}

	/**
	 * Best effort: any failure while marking the cookie expired is swallowed.
	 */
	void rememberExpired(Context context) { try { new AccountStore(context).markExpired(cookie); } catch (Exception ignored) { } }

	JSONObject offlineTasks(int page) throws Exception {
		// Pages are limited to 1..10000; the empty body still makes request() send a POST.
		if (page < 1 || page > 10000) throw new IllegalArgumentException();
		return json("https://lixian." + QR.substring(QR.indexOf('.') + 1) + "/lixian/?ct=lixian&ac=task_lists&page=" + page, "", true);
	}

	void deleteOfflineExact(String hash) throws Exception {
		if (!OfflineFlow.validHash(hash)) throw new IOException("无效云下载任务");
		// The task hash is lowercased before sending, under the encoded form key hash[0].
		JSONObject result = json("https://lixian." + QR.substring(QR.indexOf('.') + 1) + "/lixian/?ct=lixian&ac=task_del", enc("hash[0]") + "=" + enc(hash.toLowerCase(Locale.ROOT)) + "&flag=0", true);
		// checkState already rejects false states; a reply without any state field is also not
		// taken as success.
		if (!result.has("state")) throw new IOException("云下载记录删除结果待确认");
	}

	JSONObject files(String directoryId, int offset) throws Exception {
		if (!directoryId.matches("[0-9]+") || offset < 0) throw new IOException("无效目录");
		return json(QR.replace("qrcodeapi", "webapi") + "/files?aid=1&cid=" + directoryId + "&offset=" + offset + "&limit=40&show_dir=1&cur=1&record_open_time=0&o=file_name&asc=1", null, true);
	}

	/**
	 * The new name must keep the extension exactly, counted from the last dot; e.g. "a.mkv" to
	 * "b.mkv" passes, "b.mp4" fails. A name whose only dot is at index 0 is rejected.
	 */
	OfflineFlow.Item renameVideo(OfflineFlow.Item video, String requestedName) throws Exception {
		if (video == null || !video.video() || OfflineFlow.discStructure(video) || requestedName.isEmpty()
			|| requestedName.lastIndexOf('.') < 1 || requestedName.matches("(?s).*[<>:\"/\\\\|?*\\p{Cntrl}].*")
			|| !video.name.substring(video.name.lastIndexOf('.')).equals(requestedName.substring(requestedName.lastIndexOf('.'))))
			throw new IOException("影片名称无效");
		JSONObject result = json(QR.replace("qrcodeapi", "webapi") + "/files/batch_rename",
			enc("files_new_name[" + video.id + "]") + "=" + enc(requestedName), true);
		if (!result.has("state")) throw new IOException("影片名称更新待确认");
		// Re-reads the file and requires the same id, the requested name and still a video.
		OfflineFlow.Item renamed = file(video.id);
		if (!video.id.equals(renamed.id) || !requestedName.equals(renamed.name) || !renamed.video())
			throw new IOException("影片名称更新待确认");
		return renamed;
	}

	OfflineFlow.Item renameOutputDirectory(OfflineFlow.Item directory, String requestedName, String protectedSourceId) throws Exception {
		// The protected source directory and disc structures are refused so they are never
		// renamed.
		if (directory == null || !directory.directory || !OfflineFlow.validId(directory.id) || directory.id.equals(protectedSourceId) || OfflineFlow.discStructure(directory) || requestedName.isEmpty() || requestedName.matches("(?s).*[<>:\"/\\\\|?*\\p{Cntrl}].*"))
			throw new IOException("目录名称无效");
		JSONObject result = json(QR.replace("qrcodeapi", "webapi") + "/files/batch_rename",
			enc("files_new_name[" + directory.id + "]") + "=" + enc(requestedName), true);
		if (!result.has("state")) throw new IOException("目录名称更新待确认");
		OfflineFlow.Item renamed = file(directory.id);
		if (!renamed.directory || !requestedName.equals(renamed.name)) throw new IOException("目录名称更新待确认");
		return renamed;
	}

	void deleteExact(String fileId) throws Exception {
		if (!OfflineFlow.validId(fileId)) throw new IOException("没有可删除的影片文件");
		JSONObject result = json(QR.replace("qrcodeapi", "webapi") + "/rb/delete", "fid[0]=" + enc(fileId), true);
		if (!result.has("state")) throw new IOException("删除结果待确认，请稍后检查");
	}

	@Override public void addOffline(MagnetLink magnet, String rootId) throws Exception {
		// The cookie is captured before submission so an expiry found in the reply rejects the
		// login that sent it, even if setCookie runs meanwhile.
		String recognitionCookie = cookie;
		DeviceRun.step("ENCODE_SUBMISSION");
		if (!rootId.matches("[0-9]+")) throw new IllegalArgumentException();
		String uid = "";
		// UID is cut at its first underscore, e.g. "UID=123_A1_x" gives "123"; a non-numeric
		// result forces a new login.
		for (String part : cookie.split(";")) if (part.trim().startsWith("UID=")) uid = part.trim().substring(4).split("_", 2)[0];
		if (!uid.matches("[0-9]+")) throw new IOException("请重新登录");
		Cipher115 cipher = new Cipher115();
		JSONObject task = new JSONObject().put("ac", "add_task_urls").put("wp_path_id", rootId).put("uid", uid).put("app_ver", "36.2.28")
			.put("url[0]", magnet.uri);
		JSONObject result = json("https://clouddownload." + QR.substring(QR.indexOf('.') + 1) + "/lixianssp/", "data=" + enc(cipher.encode(task.toString())), true);
		DeviceRun.step("DECODE_SUBMISSION");
		Object encoded = result.opt("data");
		// The reply's data may already be an object or an encoded string, which is decoded with
		// the same cipher instance used to encode the request.
		JSONObject data = encoded instanceof JSONObject ? (JSONObject) encoded : new JSONObject(cipher.decode(result.getString("data")));
		checkState(data, recognitionCookie);
		JSONArray entries = data.optJSONArray("result");
		boolean matched = false;
		// Success requires a result entry whose info_hash matches the magnet's hash ignoring case,
		// and each such entry must pass its own state check.
		if (entries != null) for (int index = 0; index < entries.length(); index++) {
			JSONObject entry = entries.optJSONObject(index);
			if (entry != null && magnet.hash.equalsIgnoreCase(entry.optString("info_hash"))) {
				checkState(entry, recognitionCookie);
				matched = true;
			}
		}
		if (!matched) throw new IOException("提交结果待查询确认");
	}

	private JSONObject json(String address, String body, boolean authenticated) throws Exception {
		// Authenticated calls read the cookie once here so the same value is sent and later
		// rejected on expiry.
		String auth = authenticated ? cookie : null;
		byte[] bytes = request(address, body, auth);
		boolean offlineSubmit = address.contains("/lixianssp/");
		if (offlineSubmit) {
			DeviceRun.number("submitResponseBytes", bytes.length);
			// Logs the first byte as 0..255, or -1 for an empty reply, to tell apart non-JSON
			// submit answers.
			DeviceRun.number("submitFirstByte", bytes.length == 0 ? -1L : bytes[0] & 0xff);
		}
		Object parsed = new JSONTokener(new String(bytes, "UTF-8")).nextValue();
		if (!(parsed instanceof JSONObject)) {
			if (address.contains("/lixianssp/")) {
				DeviceRun.flag("submitJsonObject", false);
				DeviceRun.flag("submitJsonString", parsed instanceof String);
				DeviceRun.flag("submitJsonNull", parsed == JSONObject.NULL);
			}
			throw new IOException("115 接口没有返回有效回执，请查询任务确认结果");
		}
		JSONObject result = (JSONObject) parsed;
		if (address.contains("/lixianssp/")) DeviceRun.flag("submitJsonObject", true);
		// A false state raises ApiFailure, or rejects this cookie and throws Expired when its code
		// means the session ended.
		checkState(result, auth);
		return result;
	}

	private byte[] request(String address, String body, boolean authenticated) throws Exception { return request(address, body, authenticated ? cookie : null); }

	private byte[] request(String address, String body, String auth) throws Exception {
		boolean authenticated = auth != null;
		URL url = new URL(address);
		String host = url.getHost();
		// Only https to the five listed hosts is allowed, blocking requests built from unexpected
		// addresses.
		if (!"https".equals(url.getProtocol()) || (!host.equals("qrcodeapi.115.com") && !host.equals("webapi.115.com") && !host.equals("proapi.115.com")
			&& !host.equals("lixian.115.com") && !host.equals("clouddownload.115.com"))) throw new IOException("无效接口");
		// An empty cookie fails here before any network use or gate wait.
		if (authenticated && auth.isEmpty()) throw new IOException("请先扫码登录");
		if (authenticated) CloudSession.require(auth);
		HttpsURLConnection connection = null;
		API_GATE.enter();
		int responseCode = 0;
		String retryAfter = null;
		try {
			// The session is checked again after entering the gate, because it may have been
			// rejected while this request waited.
			if (authenticated) CloudSession.require(auth);
			connection = (HttpsURLConnection) url.openConnection();
			// Redirects are not followed, so the cookie is never sent on to another host.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(10_000);
			connection.setReadTimeout(15_000);
			connection.setUseCaches(false);
			connection.setRequestProperty("User-Agent", host.equals("clouddownload.115.com") ? "Mozilla/5.0 115disk/36.2.28 115Browser/36.2.28 115wangpan_android/36.2.28" : "");
			// Identity encoding keeps the body uncompressed, since the bytes are read and parsed
			// as-is.
			connection.setRequestProperty("Accept-Encoding", "identity");
			if (authenticated) connection.setRequestProperty("Cookie", auth);
			if (body != null) {
				byte[] payload = body.getBytes("UTF-8");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setFixedLengthStreamingMode(payload.length);
				try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
			}
			responseCode = connection.getResponseCode();
			// Retry-After is read before the status check so the gate also receives it for failed
			// responses.
			retryAfter = connection.getHeaderField("Retry-After");
			if (address.contains("/lixianssp/")) {
				DeviceRun.step("OFFLINE_ADD_HTTP");
				DeviceRun.number("submitHttpCode", responseCode);
			}
			if (responseCode != 200) throw new HttpFailure(responseCode);
			try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] chunk = new byte[8192];
				for (int read; (read = input.read(chunk)) != -1; ) {
					// The 2 MiB cap (2,097,152 bytes) is checked before each write, so an
					// oversized reply fails without buffering past the limit.
					if (output.size() + read > 2_097_152) throw new IOException("响应过大");
					output.write(chunk, 0, read);
				}
				return output.toByteArray();
			}
		} finally {
			if (connection != null) connection.disconnect();
			// leave always runs; responseCode stays 0 when the request failed before a status was
			// read.
			API_GATE.leave(responseCode, retryAfter);
		}
	}

	/**
	 * Missing state passes; accepted values are Boolean true, anything printing as "1", or "true"
	 * in any case. The error code prefers errno, then code, else -1.
	 */
	private static void checkState(JSONObject result, String auth) throws Exception {
		Object state = result.opt("state");
		if (result.has("state") && !Boolean.TRUE.equals(state) && !"1".equals(String.valueOf(state)) && !"true".equalsIgnoreCase(String.valueOf(state))) {
			int code = result.optInt("errno", result.optInt("code", -1));
			if (auth != null && CloudSession.expiredCode(code)) { CloudSession.reject(auth); throw new CloudSession.Expired(); }
			throw new ApiFailure(code);
		}
	}

	static final class ApiFailure extends IOException {
		final int code;
		ApiFailure(int code) { super("115 错误码 " + code); this.code = code; }
	}

	/**
	 * The pickcode must be alphanumeric; t is the current Unix time in seconds.
	 */
	String videoUrl(String pickcode) throws Exception {
		if (!pickcode.matches("[A-Za-z0-9]+")) throw new IOException("无效文件标识");
		Cipher115 cipher = new Cipher115();
		JSONObject response = json("https://proapi.115.com/app/chrome/downurl?t=" + (System.currentTimeMillis() / 1000), "data=" + enc(cipher.encode(new JSONObject().put("pickcode", pickcode).toString())), true);
		JSONObject files = new JSONObject(cipher.decode(response.getString("data")));
		Iterator<String> keys = files.keys();
		if (!keys.hasNext()) throw new IOException("未取得播放地址");
		// Only the first entry of the decoded object is used.
		JSONObject url = files.getJSONObject(keys.next()).optJSONObject("url");
		if (url == null) throw new IOException("此文件暂不可播放");
		String value = url.getString("url");
		URI uri = new URI(value);
		// Only http or https with a host and no user info is returned as a playback address.
		if (!(("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null && uri.getUserInfo() == null)) throw new IOException("无效播放地址");
		return value;
	}

	/**
	 * Form-encodes in UTF-8, so a space becomes '+'.
	 */
	static String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }
}
