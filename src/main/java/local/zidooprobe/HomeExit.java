/*
 * Counts presses less than two seconds apart; a longer gap or backwards clock restarts at one.
 */
package local.zidooprobe;

final class HomeExit {
    private int count;
    private long last;
    boolean pending() { return count > 0; }
    int press(long now) {
        if (count == 0 || now - last > 2000L || now < last) count = 0;
        last = now;
        return ++count;
    }
    void reset() { count = 0; last = 0L; }
}
