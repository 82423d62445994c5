// Stand-in for the licence and update service (https://service.example): it always refuses.
// Activation answers 400, licence renewal and update checks answer 503. It signs nothing and holds
// no key.
package local.stubs;

final class Licence {
    private Licence() {}

    static void register() {
        LocalServer.site(exchange -> {
            String path = exchange.getRequestURI().getPath();
            LocalServer.body(exchange);
            if (path.equals("/api/activate")) LocalServer.send(exchange, 400, "application/json", "{\"error\":\"code refused\"}");
            else if (path.equals("/api/license") || path.equals("/api/update")) LocalServer.send(exchange, 503, "application/json", "{\"error\":\"unavailable\"}");
            else LocalServer.send(exchange, 404, "text/plain", "not found");
        }, "service.example");
    }
}
