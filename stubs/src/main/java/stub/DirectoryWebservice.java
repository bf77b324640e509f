// Stand-in for the contact directory webservice (an LDAP directory fed from the PBX address book):
// no LDAP, only its HTTP control on 127.0.0.1:8082.
package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class DirectoryWebservice {

    private DirectoryWebservice() {
    }

    public static void main(final String[] args) throws IOException {
        System.out.println("Directory webservice " + String.join(" ", args));
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8082), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final String query = String.valueOf(exchange.getRequestURI().getQuery());
            final boolean update = path.equals("/update") && query.startsWith("folder=");
            if (update) {
                System.out.println("Address book folder " + query.substring(7) + " is to be imported");
            }
            exchange.sendResponseHeaders(update || path.equals("/kill") ? 200 : 404, -1);
            exchange.close();
            if (path.equals("/kill")) {
                System.exit(0);
            }
        });
        server.start();
    }
}
