/*
 * Maps a D-pad direction (U, D, L or R) and the current focus key to the next key on the discovery
 * screen, returning "" when no move applies. It covers the header fields, tabs 0 to 4, a topic
 * entry for type 1, a five-column film grid, the more and refresh buttons, and the detail rail.
 * The result depends only on its arguments.
 */
package local.zidooprobe;

import java.util.Arrays;

final class DiscoveryFocus {
    static String route(String current, String direction, int type, int films, boolean series) {
        // This is where up from the grid's top row lands; for type 1 the topic entry sits between
        // the tabs and the grid.
        String firstTab = type == 1 ? "discover.topic" : "discover.tab." + type;
        if (current.equals("home.query") || current.equals("home.search")
                || current.equals("home.phone")) {
            // From the header fields only down moves, to the current tab.
            return direction.equals("D") ? "discover.tab." + type : "";
        }
        if (current.startsWith("discover.tab.")) {
            // The number after the 13-character prefix; a non-numeric suffix throws
            // NumberFormatException.
            int tab = Integer.parseInt(current.substring(13));
            if (direction.equals("L")) {
                return tab == 0 ? "nav.home" : "discover.tab." + (tab - 1);
            }
            if (direction.equals("R")) {
                // Right stops at tab 4.
                return "discover.tab." + Math.min(4, tab + 1);
            }
            if (direction.equals("U")) return "home.query";
            return type == 1 ? "discover.topic"
                    : films > 0 ? "discover.film.0" : "discover.more";
        }
        if (current.equals("discover.topic")) {
            if (direction.equals("U")) return "discover.tab.1";
            if (direction.equals("D")) {
                return films > 0 ? "discover.film.0" : "discover.more";
            }
            return direction.equals("L") ? "nav.home" : current;
        }
        if (current.startsWith("discover.film.")) {
            int index = Integer.parseInt(current.substring(14));
            if (direction.equals("U")) {
                // Rows hold 5 films, so index 7 goes up to 2 while index 3 goes to firstTab.
                return index < 5 ? firstTab : "discover.film." + (index - 5);
            }
            if (direction.equals("D")) {
                int down = PosterGrid.down(index, films, 5);
                // When PosterGrid.down returns the same index, focus drops to the more button.
                return down == index ? "discover.more" : "discover.film." + down;
            }
            if (direction.equals("L")) {
                return index % 5 == 0 ? "nav.home" : "discover.film." + (index - 1);
            }
            // Right stays within the row and below the film count; with 7 films, index 6 keeps
            // focus.
            return index % 5 < 4 && index + 1 < films
                    ? "discover.film." + (index + 1) : current;
        }
        if (current.equals("discover.more")) {
            if (direction.equals("U")) {
                // Up from more goes to the last film, or to firstTab when there are none.
                return films > 0 ? "discover.film." + (films - 1) : firstTab;
            }
            if (direction.equals("L")) return "nav.home";
            return direction.equals("R") ? "discover.refresh" : current;
        }
        if (current.equals("discover.refresh")) {
            if (direction.equals("U")) {
                return films > 0 ? "discover.film." + (films - 1) : firstTab;
            }
            if (direction.equals("L")) return "discover.more";
            return current;
        }
        if (current.startsWith("discovery.")) {
            // The episodes button exists on the rail only for series.
            String[] rail = series
                    ? new String[]{"discovery.play", "discovery.versions",
                    "discovery.episodes"}
                    : new String[]{"discovery.play", "discovery.versions"};
            int position = Arrays.asList(rail).indexOf(current);
            // An unknown discovery key gives "", meaning no move.
            if (position < 0) return "";
            if (direction.equals("L")) {
                return position == 0 ? "nav.home" : rail[position - 1];
            }
            if (direction.equals("R")) {
                return rail[Math.min(rail.length - 1, position + 1)];
            }
            if (direction.equals("U")) return "home.query";
            return current;
        }
        return "";
    }
}
