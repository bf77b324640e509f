package de.o33.contactdirectory.module;

import de.o33.contactdirectory.util.Cutie;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Starts the webservice.
 */
@Function
public class ServiceStarter implements IBaseExecutable
{

	/**
	 * Resource name resolved through findResourceFile; the jar's parent folder becomes the LDAP
	 * path.
	 */
	@InputVar(type = VariableType.FILE_RESOURCE)
	public String webserviceJar;

	@InputVar(type = VariableType.NUMBER)
	public int port = 10389;

	/**
	 * Has no default: the service is not started until a password is set.
	 */
	@InputVar(type = VariableType.STRING)
	public String adminPassword;

	/**
	 * Passed to the service as the folder number and formatted with %d.
	 */
	@InputVar(type = VariableType.NUMBER)
	public int folder = 0;

	private Log log;

	/**
	 * Starts the webservice jar file as root, using the jar's folder as LDAP path.
	 *
	 * @param context runtime environment
	 * @throws Exception on command errors, or when no admin password is set
	 */
	@Override
	public void execute(final IRuntimeEnvironment context) throws Exception
	{
		this.log = context.getLog();
		log.debug("Starting directory service");
		if (StringUtils.isBlank(adminPassword))
		{
			throw new IllegalStateException("No admin password set; the directory service is not started");
		}
		final File file = context.findResourceFile(webserviceJar);
		// Throws if the resource is not found or has no parent directory.
		final String ldapPath = file.getParentFile().getAbsolutePath();

		final Cutie cutie = new Cutie();
		// Only the password is shell-quoted; the jar path and folder path are inserted as they
		// are.
		cutie.command = String.format(
						"java -jar %s --application.ldap.password=%s --application.ldap.port=%d --application.ldap.path=%s --application.ldap.folder=%d",
						file.getAbsolutePath(), shellQuote(adminPassword), port, ldapPath, folder);
		cutie.executeAsRoot = true;
		cutie.execute(context);
	}

	private static String shellQuote(final String value)
	{
		// Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads
		// it literally; for example a'b becomes 'a'\''b'. A null value becomes 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

}
