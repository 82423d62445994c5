// The one data set behind every site replacement (stubs/data/catalog.json): films and series with
// years, seasons and episodes, people, artwork paths, and magnets with dn names, sizes and hashes.
// Each site renders its own pages and answers from it, so one title can be searched, opened, sent
// to the cloud and played.
package local.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {
    private static JSONObject data;

    private Catalog() {}

    private static synchronized JSONObject data() {
        try {
            if (data == null) data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/catalog.json").toPath()), StandardCharsets.UTF_8));
            return data;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static List<JSONObject> films() { return list(data().optJSONArray("films")); }
    static List<JSONObject> people() { return list(data().optJSONArray("people")); }

    static JSONObject film(long id) { for (JSONObject film : films()) if (film.optLong("id") == id) return film; return null; }
    static JSONObject person(long id) { for (JSONObject person : people()) if (person.optLong("id") == id) return person; return null; }

    /** Every magnet of the data set with the film it belongs to under "film". */
    static List<JSONObject> magnets() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject film : films()) for (JSONObject magnet : list(film.optJSONArray("magnets"))) {
            try { out.add(new JSONObject(magnet.toString()).put("film", film.optLong("id"))); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        return out;
    }

    static String uri(JSONObject magnet) {
        return "magnet:?xt=urn:btih:" + magnet.optString("hash") + "&dn=" + java.net.URLEncoder.encode(magnet.optString("dn"), StandardCharsets.UTF_8);
    }

    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }
}
