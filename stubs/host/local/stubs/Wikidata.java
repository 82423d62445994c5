// Stand-in for the Wikidata query service (https://query.wikidata.org/sparql) that TitleHttp reads:
// it answers SELECT ?name queries in the SPARQL JSON results format with the Chinese names of
// films and series, from the names list stubs/data/titles.txt (labels, some in traditional script
// as Wikidata keeps them) and the shared data set's titles: the film query (wd:Q11424) names the
// data set's films, the detailed series query also the zh.wikipedia article names of its series,
// which carry a disambiguation suffix such as "繁花（2023年电视剧）".
package local.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Answers only name queries, choosing films or series by substrings of the query text.
 */
final class Wikidata {
    private Wikidata() {}

    static void register() { LocalServer.site(Wikidata::handle, "query.wikidata.org"); }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = LocalServer.query(exchange).getOrDefault("query", "");
        if (!exchange.getRequestURI().getPath().equals("/sparql") || !query.startsWith("SELECT DISTINCT ?name")) {
            LocalServer.send(exchange, 400, "text/plain", "MalformedQueryException");
            return;
        }
        // The rest of the SPARQL, such as filters or LIMIT, is ignored here, unlike the real
        // service, which evaluates the whole query.
        boolean series = query.contains("wd:Q5398426"), articles = query.contains("schema:about");
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(Paths.get("stubs/data/titles.txt"))) if (!line.isBlank()) names.add(line.trim());
        for (JSONObject film : Catalog.films()) {
            if (film.optString("type").equals("tv") != series) continue;
            names.add(film.optString("title"));
            if (articles) names.add(film.optString("title") + "（" + film.optInt("year") + "年电视剧）");
        }
        StringBuilder json = new StringBuilder("{\"head\":{\"vars\":[\"name\"]},\"results\":{\"bindings\":[");
        for (String name : names) json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"name\":{\"xml:lang\":\"zh\",\"type\":\"literal\",\"value\":").append(JSONObject.quote(name)).append("}}");
        LocalServer.send(exchange, 200, "application/sparql-results+json", json.append("]}}").toString());
    }
}
