/*
 * Downloads title strings from the Wikidata SPARQL endpoint and streams the JSON reply without
 * loading it whole. fetch accepts only a 200 response and collects each binding's name value of at
 * most 60 characters. It rejects more than 100,000 kept titles or fewer than 1000. close, possibly
 * from another thread, sets closed and disconnects the current connection, and the read wrapper
 * rechecks closed, interruption and a byte cap on every read.
 */
package local.zidooprobe;

import android.util.JsonReader;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class TitleHttp implements Closeable {
    /**
     * Both fields are volatile because close may run on another thread than fetch.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean closed;

    /**
     * The plain query takes zh labels of one class's instances; the detailed one unions subclass
     * instances and items with one property, naming them by labels in three zh tags or by their zh
     * Wikipedia article names.
     */
    static String query(boolean detailed) {
        if (!detailed) return "SELECT DISTINCT ?name WHERE { ?work wdt:P31 wd:Q11424; rdfs:label ?name. FILTER(LANG(?name) = \"zh\") }";
        return "SELECT DISTINCT ?name WHERE { { ?kind wdt:P279* wd:Q5398426. ?work wdt:P31 ?kind. }"
                + " UNION { ?work wdt:P4983 ?tvId. }"
                + " { ?work rdfs:label ?name. FILTER(LANG(?name) IN (\"zh\", \"zh-hans\", \"zh-cn\")) }"
                + " UNION { ?article schema:about ?work; schema:isPartOf <https://zh.wikipedia.org/>;"
                + " schema:name ?name. } }";
    }

    @Override
    public void close() {
        closed = true;
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
    }

    List<String> fetch(boolean detailed) throws IOException {
        URL url = new URL("https://query.wikidata.org/sparql?format=json&query="
                + URLEncoder.encode(query(detailed), "UTF-8"));
        // A close between this check and publishing the connection finds no connection to
        // disconnect, so closed is checked again before the response is used.
        if (closed) throw new IOException("cancelled");
        HttpURLConnection active = CronetTransport.open(url);
        connection = active;
        try {
            active.setConnectTimeout(6000);
            active.setReadTimeout(45000);
            // Redirects are not followed, so a redirect status is not 200 and fails.
            active.setInstanceFollowRedirects(false);
            active.setUseCaches(false);
            active.setRequestProperty("User-Agent",
                    "DeepCinema-TitleLexicon/0.8.6"
                            + " (weekly offline title dictionary update)");
            active.setRequestProperty("Accept", "application/sparql-results+json");
            active.setRequestProperty("Accept-Encoding", "identity");
            if (closed || active.getResponseCode() != 200) {
                throw new IOException("title source unavailable");
            }
            List<String> result = new ArrayList<>();
            try (JsonReader reader = new JsonReader(new InputStreamReader(new FilterInputStream(active.getInputStream()) {
                // count totals bytes over both read methods.
                long count;

                @Override
                public int read() throws IOException {
                    int value = in.read();
                    // A single-byte read counts 1, or 0 at end of stream, so the closed and
                    // interrupt checks still run at end of stream.
                    check(value < 0 ? 0 : 1);
                    return value;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    int read = in.read(buffer, offset, length);
                    check(read);
                    return read;
                }

                // Stops the download once it exceeds 12 MiB, is closed or the thread is interrupted.
                private void check(int read) throws IOException {
                    if (read > 0) count += read;
                    if (count > 12582912L || closed || Thread.currentThread().isInterrupted()) {
                        throw new IOException("title response stopped");
                    }
                }
            }, StandardCharsets.UTF_8))) {
                // Walks results.bindings[].name.value and skips every other key at each level; a
                // binding without name adds nothing.
                reader.beginObject();
                while (reader.hasNext()) {
                    if (!reader.nextName().equals("results")) {
                        reader.skipValue();
                        continue;
                    }
                    reader.beginObject();
                    while (reader.hasNext()) {
                        if (!reader.nextName().equals("bindings")) {
                            reader.skipValue();
                            continue;
                        }
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                if (!reader.nextName().equals("name")) {
                                    reader.skipValue();
                                    continue;
                                }
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    if (reader.nextName().equals("value")) {
                                        String title = reader.nextString();
                                        // Titles over 60 chars are dropped, and the 100,000 cap
                                        // counts only kept ones.
                                        if (title.length() <= 60) result.add(title);
                                        if (result.size() > 100000) {
                                            throw new IOException("title count limit");
                                        }
                                    } else reader.skipValue();
                                }
                                reader.endObject();
                            }
                            reader.endObject();
                        }
                        reader.endArray();
                    }
                    reader.endObject();
                }
                reader.endObject();
            }
            // Fewer than 1000 kept titles count as a cut-short result.
            if (result.size() < 1000) throw new IOException("incomplete title dataset");
            return result;
        } finally {
            // Cleared before disconnect so a later close does not touch a finished connection.
            connection = null;
            active.disconnect();
        }
    }
}
