/*
 * Maps screens and remote-control moves to keys in the top menu. Keys starting with "nav." are
 * menu items, and ALL orders them left to right starting at search.
 */
package local.zidooprobe;

final class TopNavigation {
	static final String[] NAV = {"nav.home", "nav.history", "nav.cloud", "nav.settings"};
	static final String[] ALL = {"nav.search", "nav.home", "nav.history", "nav.cloud", "nav.settings"};

	static String active(String screen) {
		if (screen.equals("history") || screen.equals("series-detail")) return "nav.history";
		if (screen.equals("cloud")) return "nav.cloud";
		if (screen.equals("settings")) return "nav.settings";
		if (screen.equals("search") || screen.equals("films")) return "nav.search";
		return "nav.home";
	}

	static boolean atMenu(String key) {
		return key.startsWith("nav.");
	}

	static String content(String focus, String dir, String target, String section) {
		// Left or right from content toward a menu item keeps focus where it is.
		if ((dir.equals("L") || dir.equals("R")) && target.startsWith("nav.")) return focus;
		// Up from the query field jumps to the current section's menu item, except on search and
		// films.
		if (dir.equals("U") && target.equals("home.query") &&
			!section.equals("search") && !section.equals("films")) return active(section);
		if (dir.equals("U") && focus.startsWith("discover.film.")) {
			try {
				// substring(14) takes the index after "discover.film."; items 0 to 4 go up to
				// nav.home, and a non-numeric index falls through to target.
				if (Integer.parseInt(focus.substring(14)) < 5) return "nav.home";
			} catch (NumberFormatException ignored) {}
		}
		return target;
	}

	static String header(String focus, String dir, String home) {
		// Left and right clamp at the ends of ALL; a focus that is not in ALL returns "".
		for (int i = 0; i < ALL.length; i += 1) {
			if (!ALL[i].equals(focus)) continue;
			if (dir.equals("L")) return ALL[Math.max(0, i - 1)];
			if (dir.equals("R")) return ALL[Math.min(ALL.length - 1, i + 1)];
			if (dir.equals("D")) return home;
			return focus;
		}
		return "";
	}
}
