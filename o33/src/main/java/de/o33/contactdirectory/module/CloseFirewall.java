package de.o33.contactdirectory.module;

import de.o33.contactdirectory.util.Cutie;
import de.vertico.starface.StarfaceDataSource;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Closes the firewall for a given port.
 */
@Function
public class CloseFirewall implements IBaseExecutable {

    /**
     * Matches only the exact rule shape that OpenFirewall inserts (chain 1, single port with end
     * port 0, ACCEPT, all clients, tcp), so only rules created that way are detected.
     */
    private static final String IS_FIREWALL_OPEN_STATEMENT =
            "SELECT EXISTS (" +
                    "   SELECT 1 FROM iptablesrule " +
                    "   WHERE iptableschainid = 1 " +
                    "   AND startportnumber = ? " +
                    "   AND endportnumber = 0 " +
                    "   AND target = 'ACCEPT' " +
                    "   AND clientip = 'ALL' " +
                    "   AND protocoltype = 'tcp');";

    /**
     * Must use the same column values as the existence check; if the two drift apart, a rule can
     * be detected but never deleted.
     */
    private static final String CLOSE_FIREWALL_STATEMENT =
            "DELETE FROM iptablesrule WHERE iptableschainid = '1'" +
                    "   AND startportnumber = ?" +
                    "   AND endportnumber = '0'" +
                    "   AND target = 'ACCEPT'" +
                    "   AND clientip = 'ALL'" +
                    "   AND protocoltype = 'tcp';";

    @InputVar(type = VariableType.NUMBER)
    public Integer port = 10389;

    /**
     * Closes the firewall for given port. Checks if firewall is open.
     * If open, close the ports, otherwise do nothing and dismiss.
     *
     * @param context runtime environment
     * @throws Exception on database or command errors
     */
    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception {
        final StarfaceDataSource dataSource = context.provider().fetch(StarfaceDataSource.class);
        // Both statements share one connection and are closed together with it by
        // try-with-resources.
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement update = connection.prepareStatement(CLOSE_FIREWALL_STATEMENT);
             final PreparedStatement exists = connection.prepareStatement(IS_FIREWALL_OPEN_STATEMENT)) {
            exists.setInt(1, port);
            try (final ResultSet rs = exists.executeQuery()) {
                // An empty result or false means no matching rule is recorded, so neither iptables
                // nor the table is touched.
                if (rs.next() && rs.getBoolean(1)) {
                    // The -D arguments must match the -A line in OpenFirewall exactly, or iptables
                    // finds no rule to delete.
                    final String command = "iptables -D RH-Firewall-1-INPUT -j ACCEPT -m state --state NEW -p tcp --dport %d";
                    final Cutie cutie = new Cutie();
                    cutie.command = String.format(command, port);
                    cutie.executeAsRoot = true;
                    cutie.execute(context);
                    // The row is deleted only when the command succeeded, so an exception or a
                    // failing command keeps the table entry.
                    if (cutie.resultCode == 0) {
                        update.setInt(1, port);
                        update.executeUpdate();
                    }
                }
            }
        }
    }

}
