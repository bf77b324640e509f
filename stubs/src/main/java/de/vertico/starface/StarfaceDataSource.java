// Stand-in for the PBX host: its database, a local PostgreSQL named by the host.db.* settings.
package de.vertico.starface;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class StarfaceDataSource {

    public Connection getConnection() throws SQLException {
        final Connection connection = DriverManager.getConnection(
                System.getProperty("host.db.url", "jdbc:postgresql://localhost:5432/starface"),
                System.getProperty("host.db.user", "starface"), System.getProperty("host.db.password", "starface"));
        try (final Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS iptablesrule (iptableschainid integer, startportnumber integer,"
                    + " endportnumber integer, target text, clientip text, protocoltype text)");
        }
        return connection;
    }
}
