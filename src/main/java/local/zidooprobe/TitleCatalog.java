/*
 * Parses a category listing page into unique cleaned titles and a next-page path. parse walks
 * every anchor; the next-page link is kept only when it and currentPath are both listing paths of
 * the same category. Detail links yield a title from the first name in 《》 brackets, read from the
 * label or from a longer title attribute. A page with no titles throws.
 */
package local.zidooprobe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TitleCatalog {
    static final String[] CATEGORIES = {"dy", "dlz", "rj", "mj",
            "zydy", "gq", "jddy", "gydy"};
    static final int STORED_LIMIT = 12000;

    static final class Page {
        final List<String> titles;
        final String next;

        Page(List<String> titles, String next) {
            this.titles = titles;
            this.next = next;
        }
    }

    static Page parse(String html, String currentPath) throws IOException {
        SourcePage.requireContent(html);
        // LinkedHashSet drops duplicates while keeping page order.
        Set<String> titles = new LinkedHashSet<>();
        String next = "";
        Matcher links = Pattern.compile("(?is)<a\\b([^>]*)>(.*?)</a>").matcher(html);
        while (links.find()) {
            String path = HaoSource.path(HaoSource.attr(links.group(1), "href"));
            String label = HaoSource.text(links.group(2));
            if (label.equals("下一页") && path(path) && path(currentPath)
                    && path.split("/")[1].equals(currentPath.split("/")[1])) next = path;
            if (!HaoSource.detailPath(path)) continue;
            String longTitle = HaoSource.attr(links.group(1), "title");
            if (longTitle.length() > label.length()) label = longTitle;
            Matcher name = Pattern.compile("《([^》]+)》").matcher(label);
            if (name.find()) {
                String title = MovieLexicon.clean(name.group(1));
                if (!title.isEmpty()) titles.add(title);
            }
        }
        if (titles.isEmpty()) throw new IOException("片名目录未返回");
        return new Page(new ArrayList<>(titles), next);
    }

    /**
     * Accepts a category root such as "/dy/" or an index page with a 1–3 digit suffix such as
     * "/mj/index_12.html"; "/dy/index_1234.html" fails.
     */
    static boolean path(String value) {
        return value != null && value.matches(
                "/(?:dy|dlz|rj|mj|zydy|gq|jddy|gydy)/(?:index(?:_[0-9]{1,3})?\\.html)?");
    }
}
