/*
 * Shares one column rule between card sizing and down-key movement, with 15px gaps.
 */
package local.zidooprobe;

// 海报网格按可用宽度自适应整数列数。
final class PosterGrid {
    static final int GAP = 15;
    static final int RECOMMENDATION_COLUMNS = 6;
    static final int HISTORY_COLUMNS = 6;

    static int columns(int available, boolean compact) {
        int cell = (compact ? 120 : 160) + GAP;
        // n cards need n*cell - GAP, hence the added GAP: width 1000, not compact, gives 1015/175
        // = 5 columns, each 188 wide.
        return Math.max(1, Math.min(HISTORY_COLUMNS, (Math.max(0, available) + GAP) / cell));
    }

    static int cardWidth(int available, boolean compact) {
        int columns = columns(available, compact);
        return Math.max(1, (available - GAP * (columns - 1)) / columns);
    }

    static int posterHeight(int cardWidth) {
        // 去掉 10px 后按 1:1.5 的宽高比计算。
        return Math.max(1, Math.round((cardWidth - 10) * 1.5f));
    }

    /**
     * With count 8 and 5 columns: from 2 goes to 7, from 4 to 5, and 6 stays put.
     */
    static int down(int current, int count, int columns) {
        columns = Math.max(1, columns);
        int firstOnNextRow = (current / columns + 1) * columns;
        if (firstOnNextRow >= count) return current;

        int alignedNextRow = current + columns;
        return alignedNextRow < count ? alignedNextRow : firstOnNextRow;
    }
}
