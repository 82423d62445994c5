/*
 * Converts text by greedy longest-match replacement from a two-column tab-separated table. read
 * keeps lines with exactly two fields, later keys overwrite earlier ones, and longest tracks the
 * longest key. convert tries the longest candidate at each index, shrinking to one character, and
 * copies unmatched characters.
 */
package local.zidooprobe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class TitleNormalizer {
    private final Map<String, String> mappings = new HashMap<>();
    /**
     * Starts at 1 so convert always tries at least a single character.
     */
    private int longest = 1;

    static TitleNormalizer read(InputStream input) throws IOException {
        TitleNormalizer normalizer = new TitleNormalizer();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // split drops trailing empty fields, so a line like "a\t" has one field and is
                // skipped.
                String[] fields = line.split("\t");
                if (fields.length != 2) continue;
                normalizer.mappings.put(fields[0], fields[1]);
                normalizer.longest = Math.max(normalizer.longest, fields[0].length());
            }
        }
        return normalizer;
    }

    String convert(String value) {
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < value.length();) {
            String replacement = null;
            // E.g. longest 3 with 2 chars left tries width 2, then 1.
            int width = Math.min(longest, value.length() - index);
            while (width > 0) {
                replacement = mappings.get(value.substring(index, index + width));
                if (replacement != null) break;
                width--;
            }
            if (replacement != null) {
                output.append(replacement);
                index += width;
            } else {
                output.append(value.charAt(index));
                index++;
            }
        }
        return output.toString();
    }
}
