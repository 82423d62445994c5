/*
 * Holds at most one PhoneInput for the whole process; starting a new one first closes the old,
 * which frees the fixed port.
 */
package local.zidooprobe;

import java.io.IOException;

final class PhoneInputHub {
    private static PhoneInput active;
    static synchronized PhoneInput start(PhoneInput.Receiver receiver) throws IOException {
        if (active != null) active.close();
        active = new PhoneInput(receiver);
        return active;
    }
    static synchronized PhoneInput get() { return active; }
    /**
     * Only the caller's own server is closed, so a stale caller cannot stop a newer one.
     */
    static synchronized void close(PhoneInput expected) {
        if (active == expected) { active.close(); active = null; }
    }
}
