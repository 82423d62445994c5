/*
 * Pure sizing helpers: column counts, per-card width after 10-unit gaps, a clamped shelf width and
 * a stepped font size.
 */
package local.zidooprobe;

final class MobileLayout {
  static int columns(int width) {
    // Example: width 400 gives 410/115 = 3 columns; the result is clamped to the range 2 to 5.
    return Math.max(2, Math.min(5, (width + 10) / 115));
  }

  static int cardWidth(int contentWidth) {
    int count = columns(contentWidth);
    return Math.max(1, (contentWidth - 10 * (count - 1)) / count);
  }

  static int shelfWidth(int contentWidth) {
    return Math.max(108, Math.min(156, Math.round(contentWidth / 2.7f)));
  }

  static float font(int smallestWidth) {
    return smallestWidth >= 36 ? 28.0f
        : smallestWidth >= 28 ? 22.0f
        : smallestWidth >= 24 ? 19.0f
        : smallestWidth >= 21 ? 16.0f
        : smallestWidth >= 18 ? 14.0f : 12.0f;
  }

  static int episodeColumns(int width) {
    return width < 480 ? 3 : 5;
  }
}
