/*
 * Holds two constants read elsewhere: the base address of the server and a Base64-encoded public
 * key.
 */
package local.zidooprobe;

final class ServerConfig {
    static final String baseUrl = "https://server.example";

    /**
     * Base64-encoded public key.
     */
    static final String publicKey =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA" +
            "xhc+KjoTvYpLf57KzbW6oxX9SlUtlxNJYYMvgs5/8GfO" +
            "njKb7WB/RjEyE7HEjsv5WeQM3mh1UY11zQwOm0CyYOoj" +
            "ky3pK2R2gXxY+YrCRPNR7WLDfURCENQCFS8AYJEKjcGv" +
            "RI4A4TnSPTrraN6BV+dXOFhA5yvVeuz0C+77u9rmc9vY" +
            "ncsF7r6UTQsutyIXcpm41D34RufOvyGDnSphKcQeWcb4" +
            "tgrezu+BJqZWfv84mWSoCbI3tLOIwrWqCbBVN0BH2/ix" +
            "9yp/mY2hb2X1+Z7cOkJdgsfplZmB/N1r/ZoRunb8s0BM" +
            "Y04d9atRbvOD/ufZilrFG8HWaXKGebV1z3zXWRpCw55i" +
            "JDyqh3qY97bydAcPOukAXzP4Lx04ECKJr6ha+U8mq69c" +
            "JQ3q47S+b/KT21uVgK6Cdv2Q2fOyEIzwg8puK106ynX1" +
            "L2Ch81H7t3NsaH5J0ZqPCDV8Q+KHmPP7TiEbX5y7k/7x" +
            "oVsK8/cFIpqo1eYFZQNSeD/O6d2ZAgMBAAE=";
}
