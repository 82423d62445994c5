/*
 * Fallback callback: parses the magnet home page and saves its first 10 results; any error or
 * fetch failure ends the refresh through unavailable.
 */
package local.zidooprobe;

import java.util.List;

class RecommendationSearchResult implements SearchBrowser.Result {
    final RecommendationFeed feed;
    final RecommendationFeed.Result result;

    RecommendationSearchResult(RecommendationFeed feed, RecommendationFeed.Result result) {
        this.feed = feed;
        this.result = result;
    }

    @Override public void success(String currentHtml) {
        try {
            List<MagnetSearch.Result> results = MagnetSearch.parseResults(currentHtml);
            // fromExtra false keeps these out of the cache that load shows.
            feed.save(results.subList(0, Math.min(10, results.size())), false, result);
        } catch (Exception ignored) {
            feed.unavailable(result);
        }
    }

    @Override public void failure(String ignored) { feed.unavailable(result); }
}
