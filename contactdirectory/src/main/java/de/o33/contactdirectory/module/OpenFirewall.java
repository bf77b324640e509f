/*
 * Opens a TCP port for new connections in the firewall and records it in the iptablesrule table,
 * doing neither when the table already holds a matching accept row. execute gets a data source and
 * binds the port into both the existence query and the insert. Only when the query returns false
 * does it append the iptables rule as root through Cutie, and it writes the row only after a zero
 * result code. CloseFirewall reads the same row before it removes the rule, so the table decides
 * what both classes do.
 */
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

@Function
public class OpenFirewall implements IBaseExecutable {

    @InputVar(type = VariableType.NUMBER)
    public Integer port = 10389;

    /**
     * Returns a single boolean row. It is false when no row matches chain 1, this start port, end
     * port 0, ACCEPT, client ALL and tcp exactly.
     */
    private static final String IS_FIREWALL_OPEN_STATEMENT = "SELECT EXISTS (" +
            "   SELECT 1 FROM iptablesrule " +
            "   WHERE iptableschainid = 1 " +
            "   AND startportnumber = ? " +
            "   AND endportnumber = 0 " +
            "   AND target = 'ACCEPT' " +
            "   AND clientip = 'ALL' " +
            "   AND protocoltype = 'tcp'" +
            ");"; // $NON-NLS-$

	/**
	 * Writes the row in exactly the shape the existence query matches, so a later run of this
	 * class or of CloseFirewall sees the port as open.
	 */
	private static final String OPEN_FIREWALL_STATEMENT = "INSERT INTO iptablesrule (iptableschainid, startportnumber, endportnumber, target, clientip, protocoltype) VALUES (1," +
			"         ?," +
			"         0," +
			"         'ACCEPT'," +
			"         'ALL'," +
			"         'tcp');"; // $NON-NLS-1$


    /**
     * Runs the insert after the shell command and only when iptables succeeded, so a failed run
     * is tried again later.
     */
    public void execute(IRuntimeEnvironment context) throws Exception {
        StarfaceDataSource dataSource = context.provider().fetch(StarfaceDataSource.class);

        try (Connection connection = dataSource.getConnection();) {

            try (PreparedStatement update = connection.prepareStatement(OPEN_FIREWALL_STATEMENT)) {

                try (PreparedStatement exists = connection.prepareStatement(IS_FIREWALL_OPEN_STATEMENT)) {

                    // The insert is bound here but runs only in the branch below, so binding it
                    // early has no effect when the port is already open.
                    update.setInt(1, port);
                    exists.setInt(1, port);
                    try (ResultSet resultSet = exists.executeQuery()) {
                        if (resultSet.next()) {
							if (!resultSet.getBoolean(1)) {
	                            context.getLog().debug("Open port " + port + " to LDAP server");
	
								// -A appends the rule to the chain. Its specification is the same
								// one CloseFirewall passes to -D, so that delete matches this
								// rule.
								String command = "iptables -A RH-Firewall-1-INPUT -j ACCEPT -m state --state NEW -p tcp --dport %d";
								Cutie cutie = new Cutie();
								cutie.command = String.format(command, port);
								cutie.executeAsRoot = true;
								cutie.execute(context);
								if (cutie.resultCode == 0) {
									update.executeUpdate();
								}
                            }
                            else {
                                context.getLog().debug("Port " + port + " already open. Skipping.");
                            }
                        }
                    }

                }
            }
        }

    }
}
