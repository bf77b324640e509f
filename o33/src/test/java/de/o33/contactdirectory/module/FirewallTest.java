/*
 * Integration tests for OpenFirewall and CloseFirewall against the iptablesrule table, reached
 * through the module data source. They count rows whose startportnumber equals PORT. clear deletes
 * those rows before each test, so every test starts from zero.
 */
package de.o33.contactdirectory.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vertico.starface.StarfaceDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.Host;

class FirewallTest {

    /**
     * clear deletes every rule on this port, so it must not be a port the system needs.
     */
    private static final int PORT = 65001;

    private final RecordingLog log = new RecordingLog();
    private final Host host = new Host(log);

    @BeforeEach
    void clear() throws SQLException {
        update("DELETE FROM iptablesrule WHERE startportnumber = " + PORT);
    }

    @Test
    void openingTwiceLeavesOneRowAndClosingRemovesIt() throws Exception {
        final OpenFirewall open = new OpenFirewall();
        open.port = PORT;
        open.execute(host);
        // The second open must find the existing rule and log the skip message instead of adding a
        // row.
        open.execute(host);
        assertEquals(1, rows());
        assertTrue(log.messages.contains("Port " + PORT + " already open. Skipping."));

        final CloseFirewall close = new CloseFirewall();
        close.port = PORT;
        close.execute(host);
        assertEquals(0, rows());
    }

    @Test
    void closingAPortThatIsNotOpenChangesNothing() throws Exception {
        // Closing leaves this hand-written udp row in place, so close does not delete by port
        // alone.
        update("INSERT INTO iptablesrule VALUES (1, " + PORT + ", 0, 'ACCEPT', 'ALL', 'udp')");
        final CloseFirewall close = new CloseFirewall();
        close.port = PORT;
        close.execute(host);
        assertEquals(1, rows());
    }

    /**
     * Each helper opens and closes its own connection; the change relies on JDBC's default
     * auto-commit to be visible to the modules.
     */
    private static void update(final String sql) throws SQLException {
        try (final Connection connection = new StarfaceDataSource().getConnection()) {
            connection.createStatement().executeUpdate(sql);
        }
    }

    private static int rows() throws SQLException {
        try (final Connection connection = new StarfaceDataSource().getConnection();
             final ResultSet rs = connection.createStatement()
                     .executeQuery("SELECT count(*) FROM iptablesrule WHERE startportnumber = " + PORT)) {
            // count(*) always yields exactly one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }
}
