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
 * Opens the firewall for a given port.
 */
@Function
public class OpenFirewall implements IBaseExecutable
{

	/**
	 * Same query text as in CloseFirewall; both files must agree on what counts as an open port.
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
	 * The inserted values must match the WHERE clauses of both existence checks, or repeated runs
	 * insert duplicates.
	 */
	private static final String OPEN_FIREWALL_STATEMENT =
					"INSERT INTO iptablesrule (iptableschainid, startportnumber, endportnumber, target, clientip, protocoltype) VALUES (1," +
					"         ?," +
					"         0," +
					"         'ACCEPT'," +
					"         'ALL'," +
					"         'tcp');";

	/**
	 * Defaults to 10389, the same default ServiceStarter uses for the LDAP port.
	 */
	@InputVar(type = VariableType.NUMBER)
	public Integer port = 10389;

	/**
	 * Opens the firewall for given port. Checks if firewall is already open.
	 * If open, do nothing, otherwise open the port.
	 *
	 * @param context runtime environment
	 * @throws Exception on database or command errors
	 */
	@Override
	public void execute(final IRuntimeEnvironment context) throws Exception
	{
		final StarfaceDataSource dataSource = context.provider().fetch(StarfaceDataSource.class);
		try (final Connection connection = dataSource.getConnection();
					 final PreparedStatement update = connection.prepareStatement(OPEN_FIREWALL_STATEMENT);
					 final PreparedStatement exists = connection.prepareStatement(IS_FIREWALL_OPEN_STATEMENT))
		{
			// Bound before the check, but the insert runs only when the rule is absent.
			update.setInt(1, port);
			exists.setInt(1, port);
			try (final ResultSet rs = exists.executeQuery())
			{
				// Opens only when a result row exists and reports false; a missing row falls
				// through to the skip branch.
				if (rs.next() && !rs.getBoolean(1))
				{
					context.getLog().debug("Open port " + port + " to LDAP server");
					// Appends with -A; CloseFirewall removes it with the matching -D line.
					final String command = "iptables -A RH-Firewall-1-INPUT -j ACCEPT -m state --state NEW -p tcp --dport %d";
					final Cutie cutie = new Cutie();
					cutie.command = String.format(command, port);
					cutie.executeAsRoot = true;
					cutie.execute(context);
					// The table row is written only when iptables succeeded, so a failing command
					// is tried again on the next run.
					if (cutie.resultCode == 0)
					{
						update.executeUpdate();
					}
				}
				else
				{
					context.getLog().debug("Port " + port + " already open. Skipping.");
				}
			}
		}
	}

}
