/*
 * Tests the ServiceStarter, ServiceStopper, IsWebserviceUp and Update modules against a real
 * process and a local HTTP server. starter() sets host.resources and the jar name shared by both
 * starter tests. Each starter test ends by running ServiceStopper so that no service outlives it.
 */
package de.o33.contactdirectory.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import de.o33.contactdirectory.util.IsWebserviceUp;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import stub.Host;

class WebserviceTest {

    private static final String FAILED = "Failed to invoke address book import";

    private final RecordingLog log = new RecordingLog();
    private final Host host = new Host(log);

    private static ServiceStarter starter() {
        // A relative folder, so the tests need the module folder as working directory and the jar
        // built there beforehand.
        System.setProperty("host.resources", "../stubs/target");
        final ServiceStarter starter = new ServiceStarter();
        starter.webserviceJar = "stubs-1.0.jar";
        return starter;
    }

    @Test
    void starterRunsNoServiceWithoutAnAdminPassword() {
        final ServiceStarter starter = starter();
        try {
            // assertTimeoutPreemptively aborts after ten seconds, so a starter that blocks instead
            // of throwing fails the test instead of hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> assertThrows(IllegalStateException.class, () -> starter.execute(host)));
        } finally {
            new ServiceStopper().execute(host);
        }
    }

    @Test
    void starterRunsTheServiceUntilTheStopperEndsIt() throws Exception {
        final ServiceStarter starter = starter();
        starter.adminPassword = "secret";
        // execute blocks while the service runs, so it gets its own thread; the exception is
        // wrapped because a Runnable cannot throw checked exceptions.
        final Thread thread = new Thread(() -> {
            try {
                starter.execute(host);
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        final IsWebserviceUp up = new IsWebserviceUp();
        // Polls up to 100 times, 100 ms apart, which is about ten seconds for the service to come
        // up.
        for (int i = 0; i < 100 && !up.isRunning; i++) {
            Thread.sleep(100);
            up.execute(host);
        }
        assertTrue(up.isRunning);

        new ServiceStopper().execute(host);
        // Waits at most ten seconds; the isAlive check then shows that stopping the service made
        // execute return.
        thread.join(10000);
        assertFalse(thread.isAlive());
        up.execute(host);
        assertFalse(up.isRunning);
    }

    @Test
    void updateAsksForTheFolderOnlyWhileTheServiceIsUp() throws Exception {
        final List<String> requests = new CopyOnWriteArrayList<>();
        // A fixed port: the test passes only if Update sends to port 8082, and it fails at once if
        // that port is taken.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8082), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // The first request gets 200 and every later one gets 500; -1 means no response body.
            exchange.sendResponseHeaders(requests.size() == 1 ? 200 : 500, -1);
            exchange.close();
        });
        server.start();
        final Update update = new Update();
        update.folder = 3;
        try {
            update.execute(host);
            // Exactly one request, with folder 3 in the query.
            assertEquals(List.of("/update?folder=3"), requests);
            assertFalse(log.messages.contains(FAILED));
            // The second call gets 500 and must log FAILED.
            update.execute(host);
            assertTrue(log.messages.contains(FAILED));
        } finally {
            server.stop(0);
        }

        // With the server stopped, the count stays at two and no failure is logged, so Update
        // skips quietly when nothing is listening.
        log.messages.clear();
        update.execute(host);
        assertEquals(2, requests.size());
        assertFalse(log.messages.contains(FAILED));
    }
}
