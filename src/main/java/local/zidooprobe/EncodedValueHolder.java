/*
 * Returns one constant string through a static accessor; the private constructor keeps the class
 * from being instantiated.
 */
package local.zidooprobe;

/**
 * Holds the TMDB read token that a release build supplies. None is in this repository, so the
 * value is empty and requests go out without a valid token.
 */
final class EncodedValueHolder {
    private static final String VALUE = "";

    private EncodedValueHolder() {}

    static String encodedValue() { return VALUE; }
}
