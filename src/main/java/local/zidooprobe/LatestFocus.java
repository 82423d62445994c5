/*
 * Maps a D-pad key on the latest screen to the id of the element that should take focus next. Film
 * tiles use ids "latest.item.<row>.<col>", which the two item methods build and parse. route also
 * handles the two top action buttons and the refresh control. Callers pass the item count per row,
 * whether each row can load more, and the column last focused in each row; an empty result means
 * from was not recognized.
 */
package local.zidooprobe;

final class LatestFocus {
    static String item(int row,int col) { return "latest.item." + row + "." + col; }

    static int[] item(String id) {
        try {
            String[] p = id.split("\\.");
            // Returns null unless the id has exactly four dot-separated parts with numeric row and
            // column.
            if (p.length != 4 || !p[0].equals("latest") || !p[1].equals("item")) return null;
            return new int[]{Integer.parseInt(p[2]), Integer.parseInt(p[3])};
        } catch (NumberFormatException e) { return null; }
    }

    static String route(String from,String key,int[] counts,boolean[] more,int[] remembered) {
        String[] actions = {"latest.play","latest.quality"};
        int action = -1;
        for (int i=0;i<actions.length;i++) if (actions[i].equals(from)) action = i;
        if (action >= 0) {
            if (key.equals("U")) return "nav.home";
            // Down from either action enters the first non-empty row at its remembered column,
            // clamped to the last item; with every row empty, focus goes to refresh.
            if (key.equals("D")) { for(int i=0;i<counts.length;i++) if(counts[i]>0)return item(i,Math.min(remembered[i],counts[i]-1)); return "latest.refresh"; }
            return key.equals("R") ? actions[Math.min(actions.length-1,action+1)] : key.equals("L") ? actions[Math.max(0,action-1)] : from;
        }
        if (from.equals("latest.refresh")) {
            if (key.equals("U")) { for(int i=counts.length-1;i>=0;i--) if(counts[i]>0)return item(i,Math.min(remembered[i],counts[i]-1)); return "latest.play"; }
            return from;
        }
        int[] p = item(from); if (p == null) return "";
        int r=p[0],c=p[1];
        if (r<0||r>=counts.length) return "";
        if (key.equals("L")) return item(r,Math.max(0,c-1));
        // While a row has more to load, focus may go one column past the last item.
        if (key.equals("R")) return item(r,Math.min(counts[r]-(more[r]?0:1),c+1));
        // Any key other than U moves downward; empty rows are skipped, and past the edges focus
        // goes to play above or refresh below.
        int next = key.equals("U") ? -1 : 1;
        for (int row=r+next; row>=0&&row<counts.length; row+=next) if (counts[row]>0) return item(row,Math.min(remembered[row],counts[row]-1));
        return next>0 ? "latest.refresh" : "latest.play";
    }
}
