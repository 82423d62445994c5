/*
 * Collects a diagnostic report in shared static JSON: a flat report object plus a rolling list of
 * at most 24 phase events. Every method is synchronized on the class, so any thread can record
 * steps, codes, flags, numbers and errors. snapshot returns copies merged with relay and cloud
 * request counters. JSONException is swallowed throughout, so recording never throws it to
 * callers.
 */
package local.zidooprobe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceRun {
    private static JSONObject report = new JSONObject();
    private static JSONArray events = new JSONArray();

    static synchronized void step(String step) {
        try {
            // A new phase clears the error fields of the previous failure so they do not appear
            // attached to it. lastFailure is kept.
            report.remove("errorType");
            report.remove("apiCode");
            report.remove("httpCode");
            report.remove("frame");
            report.put("phase", step).put("updatedAt", System.currentTimeMillis());
            JSONObject event = new JSONObject()
                    .put("phase", step)
                    .put("time", System.currentTimeMillis());
            // Once 24 events are held, the oldest is dropped before appending, so the list never
            // exceeds 24.
            if (events.length() >= 24) {
                JSONArray kept = new JSONArray();
                for (int i = 1; i < events.length(); i++) kept.put(events.get(i));
                events = kept;
            }
            events.put(event);
        } catch (JSONException ignored) {
        }
    }
    static synchronized void code(String name, String value) {
        // Values longer than 48 characters or outside this character set are silently dropped
        // rather than stored.
        if (!value.matches("[A-Za-z0-9:._-]{0,48}")) return;
        try {
            report.put(name, value);
        } catch (JSONException ignored) {
        }
    }
    static synchronized void flag(String name, boolean value) {
        try {
            report.put(name, value);
        } catch (JSONException ignored) {
        }
    }
    static synchronized void number(String name, long value) {
        try {
            report.put(name, value);
        } catch (JSONException ignored) {
        }
    }

    static synchronized void state(String value) {
        try {
            report.put("state", value);
        } catch (JSONException ignored) {
        }
    }

    static synchronized void error(Throwable error) {
        try {
            report.put("state", "ERROR").put("errorType", error.getClass().getSimpleName());
            JSONObject last = new JSONObject().put("phase", report.optString("phase"))
                    .put("errorType", error.getClass().getSimpleName())
                    .put("time", System.currentTimeMillis());
            if (error instanceof Cloud115Client.ApiFailure) {
                report.put("apiCode", ((Cloud115Client.ApiFailure) error).code);
            }
            // An expired session is recorded with this fixed code and the loginRequired flag,
            // overwriting any apiCode set just above.
            if (error instanceof CloudSession.Expired) {
                report.put("apiCode", 990001).put("loginRequired", true);
            }
            if (error instanceof Cloud115Client.HttpFailure) {
                report.put("httpCode", ((Cloud115Client.HttpFailure) error).code);
            }
            if (error instanceof CloudTaskPage.Invalid) {
                report.put("invalidTaskField",
                        ((CloudTaskPage.Invalid) error).field);
                last.put("field", ((CloudTaskPage.Invalid) error).field);
            }
            // lastFailure copies whichever of these keys the report currently holds. This includes
            // values set earlier through code or number, since step clears only apiCode and
            // httpCode among them.
            for (String key : new String[]{"apiCode", "httpCode", "tasksShape",
                    "taskPagesShape", "taskCountReceipt", "taskPagesReceipt"}) {
                if (report.has(key)) last.put(key, report.opt(key));
            }
            // Only the first stack frame from this package is kept, as class.method:line, giving
            // the failing spot inside the app.
            for (StackTraceElement item : error.getStackTrace()) {
                if (item.getClassName().startsWith("local.zidooprobe.")) {
                    String frame = item.getClassName() + "."
                            + item.getMethodName() + ":" + item.getLineNumber();
                    report.put("frame", frame);
                    last.put("frame", frame);
                    break;
                }
            }
            report.put("lastFailure", last);
        } catch (JSONException ignored) {
        }
    }

    static synchronized JSONObject snapshot() {
        try {
            long[] relay = RelayService.statistics();
            long[] cloud = Cloud115Client.requestStatistics();
            // Rebuilding from toString yields independent copies, so callers cannot alter the
            // shared report or events.
            return new JSONObject(report.toString())
                    .put("events", new JSONArray(events.toString()))
                    .put("relayRequests", relay[0]).put("relayBytes", relay[1])
                    .put("relayHttp", relay[2]).put("relayErrors", relay[3])
                    .put("relayRetries", relay[4]).put("relayRecoveries", relay[5])
                    .put("relayRefreshes", relay[6])
                    .put("cloudApiRequests", cloud[0])
                    .put("cloudApiBlocked", cloud[1])
                    .put("cloudApiCooldownSeconds", cloud[2]);
        } catch (JSONException ignored) {
            // Any JSON failure yields an empty report instead of an exception.
            return new JSONObject();
        }
    }
}
