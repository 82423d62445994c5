/*
 * Names the one edition string this build answers to; accepts is an exact, case-sensitive
 * comparison that returns false for null.
 */
package local.zidooprobe;

/**
 * The edition this build is, as licence and update answers name it.
 */
final class AppEdition {
    static final String NAME = "zidoo";

    private AppEdition() {}

    static boolean accepts(String edition) { return NAME.equals(edition); }
}
