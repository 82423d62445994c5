/*
 * Computes the next focus key for a D-pad press from the current focus, a direction U, D, L or R,
 * and the screen state. route checks groups in a fixed order: side nav, search bar, settings list,
 * version and quality panel, episode buttons, pager, then poster grids. The first group containing
 * the focus decides the result, and an unmatched focus returns "". The shorter overloads default
 * versionPanel to false and historyColumns to 4.
 */
package local.zidooprobe;

final class TvFocus {
	static final String[] NAV = {"nav.home", "nav.history", "nav.settings"};
	static final String[] BAR = {"home.query", "home.search", "home.phone"};
	static final String[] SETTINGS = {"settings.account", "settings.folder", "settings.source",
		"settings.playback", "settings.chinese", "settings.font", "settings.keyboard",
		"settings.phone", "settings.license", "settings.update", "settings.about"};

	static String route(String focus, String dir, String section, String search, int recommendations,
		int firstEpisode, int episodeButtons, int selectedQuality, int qualityCount) {
		return route(focus, dir, section, search, recommendations, firstEpisode,
			episodeButtons, selectedQuality, qualityCount, false);
	}

	static String route(String focus, String dir, String section, String search, int recommendations,
		int firstEpisode, int episodeButtons, int selectedQuality, int qualityCount, boolean versionPanel) {
		return route(focus, dir, section, search, recommendations, firstEpisode, episodeButtons,
			selectedQuality, qualityCount, versionPanel, 4);
	}

	static String route(String focus, String dir, String section, String search, int recommendations,
		int firstEpisode, int episodeButtons, int selectedQuality, int qualityCount, boolean versionPanel,
		int historyColumns) {
		String target = focus;
		int nav = index(NAV, focus);
		// homeHeader is where a left press from a left-edge item lands.
		String homeHeader = section.equals("history") ? "nav.history" : section.equals("settings") ?
			"nav.settings" : "nav.home";
		// content is what a down press from the bar lands on: the first poster when any exist,
		// otherwise the query field. Screens other than home, films, history and settings go to
		// the version panel or the selected quality.
		String content = section.equals("home") ? recommendations > 0 ? "recommend.0" : "home.query" :
			section.equals("films") ? recommendations > 0 ? "film.0" : "home.query" :
			section.equals("history") ? recommendations > 0 ? "history.0" : "home.query" :
			section.equals("settings") ? SETTINGS[0] : versionPanel ? "versions.episodes" :
			"quality." + selectedQuality;
		if (nav >= 0) {
			// Up and down clamp within NAV; right goes to the remembered search key or the query
			// field; left stays put.
			if (dir.equals("U")) target = NAV[Math.max(0, nav - 1)];
			else if (dir.equals("D")) target = NAV[Math.min(NAV.length - 1, nav + 1)];
			else if (dir.equals("R")) target = search.isEmpty() ? "home.query" : search;
			return target;
		}
		int bar = index(BAR, focus);
		if (bar >= 0) {
			if (dir.equals("D")) target = content;
			else if (dir.equals("L")) target = bar == 0 ? homeHeader : BAR[bar - 1];
			else if (dir.equals("R")) target = BAR[Math.min(2, bar + 1)];
			return target;
		}
		int setting = index(SETTINGS, focus);
		if (setting >= 0) {
			if (dir.equals("U")) target = setting == 0 ? "home.query" : SETTINGS[setting - 1];
			else if (dir.equals("D")) target = SETTINGS[Math.min(SETTINGS.length - 1, setting + 1)];
			else if (dir.equals("L")) target = homeHeader;
			return target;
		}
		if (focus.equals("versions.episodes")) {
			if (dir.equals("U")) target = "home.query";
			else if (dir.equals("D")) target = "quality." + selectedQuality;
			else if (dir.equals("L")) target = homeHeader;
			return target;
		}
		if (focus.startsWith("quality.")) {
			int quality = number(focus);
			// Left from quality.0 leaves the row; right clamps at qualityCount - 1.
			if (dir.equals("L")) return quality == 0 ? homeHeader : "quality." + (quality - 1);
			if (dir.equals("R")) return "quality." + Math.min(qualityCount - 1, quality + 1);
			// Down goes to the first episode button only if one exists; for example, firstEpisode
			// 3 with episodeButtons 3 stays put.
			if (dir.equals("D")) return episodeButtons <= firstEpisode ? target : "play." + firstEpisode;
			return versionPanel ? "versions.episodes" : "home.query";
		}
		boolean play = focus.startsWith("play.");
		if (play || focus.startsWith("details.")) {
			int number = number(focus);
			String prefix = play ? "play." : "details.";
			// Up from the first episode returns to the selected quality; otherwise it moves to the
			// previous button in the same column.
			if (dir.equals("U")) return number == firstEpisode ? "quality." + selectedQuality : prefix + (number - 1);
			// Down past the last button lands on versions.next.
			if (dir.equals("D")) return number + 1 < episodeButtons ? prefix + (number + 1) : "versions.next";
			// Left moves from play to details in the same row, and from details out to the header;
			// right always returns to play.
			if (dir.equals("L")) return prefix.equals("play.") ? "details." + number : homeHeader;
			return "play." + number;
		}
		if (focus.equals("versions.next") || focus.equals("versions.prev")) {
			// Up from the pager goes to the last episode button, clamped to no lower than
			// firstEpisode.
			if (dir.equals("U")) target = "play." + Math.max(firstEpisode, episodeButtons - 1);
			else if (dir.equals("L")) target = "versions.prev";
			else if (dir.equals("R")) target = "versions.next";
			return target;
		}
		String prefix = focus.startsWith("recommend.") ? "recommend." :
			focus.startsWith("film.") ? "film." : focus.startsWith("history.") ? "history." : "";
		if (prefix.isEmpty()) return "";
		int number = number(focus);
		// Recommendations use 5 columns, films 4, and history historyColumns with a floor of 1.
		int columns = prefix.equals("recommend.") ? 5 : prefix.equals("history.") ? Math.max(1, historyColumns) : 4;
		// With 5 columns, up from 7 gives 2, while up from 3 gives the query field.
		if (dir.equals("U")) return number >= columns ? prefix + (number - columns) : "home.query";
		if (dir.equals("D")) return prefix + PosterGrid.down(number, recommendations, columns);
		// Left from column 0 leaves the grid for the header.
		if (dir.equals("L")) return number % columns == 0 ? homeHeader : prefix + (number - 1);
		// Right stays within the row and below the count; with 4 columns, item 3 keeps focus.
		return number % columns < columns - 1 && number + 1 < recommendations ? prefix + (number + 1) : target;
	}

	private static int index(String[] values, String value) {
		for (int i = 0; i < values.length; i += 1) if (values[i].equals(value)) return i;
		return -1;
	}

	private static int number(String value) {
		try {
			// Parses the text after the first dot; malformed input such as "play.x" gives 0.
			return Integer.parseInt(value.substring(value.indexOf('.') + 1));
		} catch (Exception ignored) {
			return 0;
		}
	}
}
