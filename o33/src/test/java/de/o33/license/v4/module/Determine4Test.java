/*
 * Tests the Determine4 module and UpdateLicenseBO. The first test runs Determine4 on three license
 * files in a temporary resources folder: one missing, one plain text and one armored. Each must
 * fail, put its exception message in the second-to-last log line, log the deactivation last and
 * disable the module instance. The second test uses a local server that answers 403 to show that a
 * refused update throws and keeps the old file.
 */
package de.o33.license.v4.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import de.o33.contactdirectory.module.RecordingLog;
import de.o33.license.v4.bo.update.UpdateLicenseBO;
import de.o33.license.v4.dto.LicenseDTO;
import de.o33.license.v4.exception.FetchLicenseException;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.Host;

class Determine4Test {

    private final RecordingLog log = new RecordingLog();
    private final Host host = new Host(log);

    @Test
    void refusesMissingPlainAndUnverifiableLicenses(@TempDir final Path resources) throws Exception {
        // The license names below are bare file names in this folder, which the test sets as
        // host.resources.
        System.setProperty("host.resources", resources.toString());
        Files.writeString(resources.resolve("plain.txt"), "serverLicenseKey=AB-CD\nversion=4\n");
        // Starts with the armor header, so it passes the PGP check; the expected key message
        // matches LicenseFileBO reading the key ring before it looks at any signature.
        Files.writeString(resources.resolve("armored.asc"), "-----BEGIN PGP MESSAGE-----\n\nowE=\n-----END PGP MESSAGE-----\n");
        final Map<String, String> messages = Map.of("missing.asc", "The license file is missing",
                "plain.txt", "The license file is not a PGP file",
                "armored.asc", "The public key to check the license is missing or invalid");
        for (final Map.Entry<String, String> entry : messages.entrySet()) {
            // A fresh Host for each entry, so the disabled flag checked below comes from this run
            // only.
            final Host host = new Host(log);
            final Determine4 determine = new Determine4();
            determine.license = entry.getKey();
            determine.execute(host);
            assertFalse(determine.success);
            // The message must appear between " - " separators in the second-to-last line.
            assertTrue(log.messages.get(log.messages.size() - 2).contains(" - " + entry.getValue() + " - "));
            assertEquals("Module instance 1 deactivated", log.messages.get(log.messages.size() - 1));
            assertTrue(host.getInvocationInfo().getModuleInstance().getDisabled());
        }
    }

    @Test
    void updateFailsWhenTheWebhookRefuses(@TempDir final Path folder) throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        final Path license = Files.writeString(folder.resolve("license.asc"), "old");
        // Only the path affects the outcome; the other values just become form parameters.
        final LicenseDTO dto = new LicenseDTO(license.toString(), "AB-CD", 3, LocalDate.of(2030, 1, 1), 5, "o33", "1");
        try {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hook";
            assertThrows(FetchLicenseException.class, () -> new UpdateLicenseBO(host, dto, url).execute());
        } finally {
            server.stop(0);
        }
        // FetchLicenseException is thrown before any write, so the file still reads "old".
        assertEquals("old", Files.readString(license));
    }
}
