/*
 * Maps a focused element id and a direction letter to the next id: the play and versions buttons
 * move between each other and down to the first cast entry, cast entries step sideways within the
 * row and go up to play, and unknown ids fall back to play.
 */
package local.zidooprobe;

/** Moves detail-page focus between the action buttons and the cast row. */
final class CinemaDetailFocus {
    static String route(String id, String direction, int castCount) {
        if (id.equals("discovery.play") || id.equals("discovery.versions")) {
            if (direction.equals("D") && castCount > 0) return "cast.0";
            if (direction.equals("L")) return "discovery.play";
            if (direction.equals("R")) return "discovery.versions";
            return id;
        }
        if (!id.startsWith("cast.")) return "discovery.play";
        try {
            int index = Integer.parseInt(id.substring("cast.".length()));
            if (direction.equals("U")) return "discovery.play";
            if (direction.equals("L")) return "cast." + Math.max(0, index - 1);
            // Clamped to the last entry; with castCount 4, "cast.3" and R stays "cast.3".
            if (direction.equals("R")) return "cast." + Math.min(castCount - 1, index + 1);
            return id;
        } catch (NumberFormatException malformed) {
            return "discovery.play";
        }
    }
}
