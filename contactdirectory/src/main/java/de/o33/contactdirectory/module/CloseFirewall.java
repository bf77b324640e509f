/*
 * Removes the firewall rule that accepts new TCP connections on a port, but only while the
 * iptablesrule table still records it as open. execute gets a data source from the runtime
 * provider, runs the existence query, and runs the iptables delete as root through Cutie. It
 * deletes the stored row only when that command returns result code zero. The table row is what
 * marks a port as open, for this class and for OpenFirewall.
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
public class CloseFirewall implements IBaseExecutable {

	/**
	 * Yields one row with a single boolean, true only for an exact match on chain 1, the given
	 * start port, end port 0, ACCEPT, client ALL and tcp; a row differing in any of these counts
	 * as closed.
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
     * The port is bound into both SQL statements and formatted into the iptables command. A null
     * value fails in setInt when Java unboxes it.
     */
    @InputVar(type = VariableType.NUMBER)
    public Integer port = 10389;

	/**
	 * Keyed by the same six columns as the existence query, so it removes the row that made the
	 * query return true.
	 */
	private static final String CLOSE_FIREWALL_STATEMENT = "DELETE FROM iptablesrule WHERE iptableschainid = '1' "+
			"  AND startportnumber = ? " +
			"  AND endportnumber = '0' " +
			"  AND target = 'ACCEPT' " +
			"  AND clientip = 'ALL' " +
			"  AND protocoltype = 'tcp';"; // $NON-NLS-$

	/**
	 * The iptables rule is deleted before the table row, so if the shell command throws or fails,
	 * the row stays and a later run tries again.
	 */
	public void execute(IRuntimeEnvironment context) throws Exception {
		StarfaceDataSource dataSource = context.provider().fetch(StarfaceDataSource.class);

		try (Connection connection = dataSource.getConnection();) {

			try (PreparedStatement update = connection.prepareStatement(CLOSE_FIREWALL_STATEMENT)) {

				try (PreparedStatement exists = connection.prepareStatement(IS_FIREWALL_OPEN_STATEMENT)) {

					exists.setInt(1, port);
					try (ResultSet resultSet = exists.executeQuery()) {
						if (resultSet.next()) {
							if (resultSet.getBoolean(1)) {

								String command = "iptables -D RH-Firewall-1-INPUT -j ACCEPT -m state --state NEW -p tcp --dport %d";
								Cutie cutie = new Cutie();
								cutie.command = String.format(command, port);
								cutie.executeAsRoot = true;
								cutie.execute(context);

								// With a non-zero code the row is kept, so the next run still
								// finds the port open and tries the delete again.
								if (cutie.resultCode == 0) {
									update.setInt(1, port);
									update.executeUpdate();
								}
							}
						}
					}

				}
			}
		}
	}
}
