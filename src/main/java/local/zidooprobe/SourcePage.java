/*
 * Rejects a fetched page body that is a browser-verification interstitial instead of content,
 * matching known markers in lower-cased text and throwing IOException.
 */
package local.zidooprobe;

import java.io.IOException;
import java.util.Locale;

final class SourcePage {
	static void requireContent(String body) throws IOException {
		String text = body.toLowerCase(Locale.ROOT);
		if (text.contains("challenge-platform") || text.contains("cf-chl") ||
				text.contains("just a moment") || text.contains("checking your browser") ||
				text.contains("bot challenge") || text.contains("enable javascript and cookies"))
			throw new IOException("SeedHub 要求站点验证，当前来源不可直接读取");
	}
}
