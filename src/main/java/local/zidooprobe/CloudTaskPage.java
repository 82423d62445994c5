/*
 * Validates one page of the offline-task list response and turns it into an OfflineFlow.Page. On
 * any inconsistency it throws Invalid, which names the failing field. parse() checks the state
 * flag and reads the counts through number(). It accepts tasks as an array or as an object keyed
 * by index, allows an empty result only in narrow first-page cases, checks pagination, and rejects
 * duplicate hashes. type() labels the kind of a JSON value.
 */
package local.zidooprobe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudTaskPage {
    static OfflineFlow.Page parse(JSONObject body, int requestedPage) throws Exception {
        // Accepted truthy forms are Boolean true, 1 or "1", and "true" in any case.
        Object state = body.opt("state");
        if (!Boolean.TRUE.equals(state) && !"1".equals(String.valueOf(state))
                && !"true".equalsIgnoreCase(String.valueOf(state))) {
            throw new Invalid("state");
        }
        // -1 marks an absent count or page total; page defaults to the requested page.
        int count = number(body, "count", -1);
        int pages = number(body, "page_count", -1);
        int page = number(body, "page", requestedPage);
        Object object = body.opt("tasks");
        JSONArray source = object instanceof JSONArray ? (JSONArray) object : null;
        if (source == null && object instanceof JSONObject) {
            // Tasks may arrive as an object keyed by row index; order them by that index.
            JSONObject keyed = (JSONObject) object;
            if (keyed.length() == 0) {
                source = new JSONArray();
            } else {
                TreeMap<Integer, JSONObject> rows = new TreeMap<>();
                Iterator<String> keys = keyed.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object row = keyed.opt(key);
                    // Keys must be 1 to 8 digits mapping to objects; "1" and "01" both parse to 1
                    // and are rejected as a duplicate index.
                    if (!key.matches("[0-9]{1,8}") || !(row instanceof JSONObject)) {
                        throw new Invalid("tasks");
                    }
                    if (rows.put(Integer.parseInt(key), (JSONObject) row) != null) {
                        throw new Invalid("task_index");
                    }
                }
                source = new JSONArray();
                for (JSONObject row : rows.values()) source.put(row);
            }
        }
        // Tasks count as missing when absent, JSON null, false or the empty string.
        boolean missing = object == null || object == JSONObject.NULL
                || Boolean.FALSE.equals(object) || "".equals(object);
        // Missing tasks become an empty list only when count is 0, page_count is 0, 1 or absent,
        // and page 1 was requested.
        if (source == null && missing && count == 0
                && (pages == 0 || pages == 1 || pages == -1) && requestedPage == 1) {
            source = new JSONArray();
        }
        if (source == null) throw new Invalid("tasks");
        if (source.length() == 0) {
            // An empty list is rejected past page 1 or when the totals claim rows. It is also
            // rejected when it came from an object or a missing value while count is nonzero (an
            // empty {} with no count fails), and when count is absent and page_count is not 0.
            if (requestedPage != 1 || count > 0 || pages > 1
                    || (source != object && count != 0)
                    || (count < 0 && pages != 0)) {
                throw new Invalid("empty_tasks");
            }
            return new OfflineFlow.Page(Collections.emptyList(), 1, 0);
        }
        // A non-empty page must echo the requested page, fit within page_count (an absent -1
        // fails) and not exceed a known count: count 3 with 5 rows fails.
        if (page != requestedPage || pages < page || count == 0
                || (count > 0 && count < source.length())) {
            throw new Invalid("pagination");
        }
        List<OfflineFlow.Task> tasks = new ArrayList<>();
        Set<String> hashes = new HashSet<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject row = source.optJSONObject(index);
            if (row == null) throw new Invalid("task_row");
            String hash = row.optString("info_hash", "");
            // Only valid hashes are checked for duplicates, compared in lower case; rows with an
            // invalid hash are kept.
            if (OfflineFlow.validHash(hash)
                    && !hashes.add(hash.toLowerCase(Locale.ROOT))) {
                throw new Invalid("duplicate_task");
            }
            tasks.add(new OfflineFlow.Task(hash,
                    row.optString("name", "未命名任务"), OfflineFlow.status(row.opt("status")),
                    row.optDouble("percentDone", 0),
                    row.optString("file_id", "")));
        }
        return new OfflineFlow.Page(tasks, page, pages);
    }

    static String type(Object value) {
        if (value == null) return "missing";
        if (value == JSONObject.NULL) return "null";
        if (value instanceof JSONArray) return "array";
        if (value instanceof JSONObject) return "object";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Number) return "number";
        return "string";
    }

    /**
     * Accepts a JSON number or string of 1 to 9 digits, which always fits in an int; negatives and
     * decimals such as 1.0 throw Invalid for that field.
     */
    static int number(JSONObject body, String field, int fallback) throws Invalid {
        Object value = body.opt(field);
        if (value == null || value == JSONObject.NULL) return fallback;
        String text = String.valueOf(value);
        if (!text.matches("[0-9]{1,9}")) throw new Invalid(field);
        return Integer.parseInt(text);
    }

    /**
     * Carries one fixed user-facing message; field records which check failed.
     */
    static final class Invalid extends IOException {
        final String field;

        Invalid(String field) {
            super("暂时无法核对云下载记录，请稍后重试；不会重复转存");
            this.field = field;
        }
    }
}
