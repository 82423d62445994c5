/*
 * Keyboard navigation and paging for an episode grid of 6 columns and 24 cells per page, which is
 * four rows. numbers gives the sorted positive episode keys of one group, and page, pages and
 * pageFor slice that list into pages.
 */
package local.zidooprobe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class EpisodeGrid {
    static final int COLUMNS = 6, PAGE_SIZE = 24;

    static int move(int focused, int total, String direction) {
        // -1 means nothing to focus; "U" from the top row also returns -1, leaving the grid.
        if (total == 0) return -1;
        if (direction.equals("L")) return focused % COLUMNS != 0 ? focused - 1 : focused;
        if (direction.equals("R"))
            return focused % COLUMNS < COLUMNS - 1 ? Math.min(total - 1, focused + 1)
                    : focused;
        if (direction.equals("U")) return focused >= COLUMNS ? focused - COLUMNS : -1;
        // Any other direction moves down; end is the first index of the next row. Total 10: focus
        // 2 goes to 8, focus 5 goes to 6, and the last row stays.
        int end = (focused / COLUMNS + 1) * COLUMNS;
        return end < total ? (focused + COLUMNS < total ? focused + COLUMNS : end)
                : focused;
    }
    static List<Integer> numbers(EpisodeCatalog catalog, String group) {
        ArrayList<Integer> values = new ArrayList<Integer>();
        Map<Integer, ?> map = catalog.groups.get(group);
        // A missing group gives an empty list, and keys of 0 or below are dropped.
        if (map != null) { for (int value : map.keySet()) if (value > 0) values.add(value); }
        Collections.sort(values); return values;
    }
    static List<Integer> page(List<Integer> values, int page) {
        // A negative page counts as page 0; the slice is copied, so later changes to values do not
        // reach it.
        int first = Math.max(0, page) * PAGE_SIZE;
        return first >= values.size() ? Collections.<Integer>emptyList()
                : new ArrayList<Integer>(values.subList(first,
                Math.min(values.size(), first + PAGE_SIZE)));
    }
    static int pages(List<Integer> values) {
        // Ceiling division, e.g. 25 values give 2 pages.
        return (values.size() + PAGE_SIZE - 1) / PAGE_SIZE;
    }
    static int pageFor(List<Integer> values, int episode) {
        int index = values.indexOf(episode);
        // An episode that is not in the list maps to page 0.
        return index < 0 ? 0 : index / PAGE_SIZE;
    }
}
