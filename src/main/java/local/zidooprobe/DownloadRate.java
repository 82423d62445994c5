/*
 * Computes transfer rates. averageBits gives bits per second over a whole transfer. sample gives
 * bytes per second since the previous call, and returns -1 on the first call, when the byte count
 * drops, or when time has not advanced.
 */
package local.zidooprobe;

final class DownloadRate {
    private long bytes = -1, time;
    static double averageBits(long bytes, long milliseconds) { return bytes > 0 && milliseconds > 0 ? bytes * 8000.0 / milliseconds : -1; }
    double sample(long bytes, long milliseconds) {
        double rate = this.bytes >= 0 && bytes >= this.bytes && milliseconds > time
                ? (bytes - this.bytes) * 1000.0 / (milliseconds - time)
                : -1;
        this.bytes = bytes;
        time = milliseconds;
        return rate;
    }
}
