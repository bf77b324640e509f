/*
 * Asks the locally running webservice to import the address book for one folder. It first runs
 * IsWebserviceUp and reads its isRunning field, and sends the request only when the service is
 * reported as running. A failed request is only logged at debug level.
 */
package de.o33.contactdirectory.module;

import de.o33.contactdirectory.util.IsWebserviceUp;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

@Function
public class Update implements IBaseExecutable
{

	private final HttpClient client = new HttpClient();

	@InputVar
	public int folder = 0;

	@Override
	public void execute(final IRuntimeEnvironment context)
	{
		if (isWebserviceRunning(context))
		{
			// The folder is appended as a plain number, so folder 3 requests /update?folder=3.
			if (!makeHttpRequest("http://127.0.0.1:8082/update?folder=" + folder))
			{
				context.getLog().debug("Failed to invoke address book import");
			}
		}
	}

	private boolean isWebserviceRunning(final IRuntimeEnvironment context)
	{
		final IsWebserviceUp isWebserviceUp = new IsWebserviceUp();
		isWebserviceUp.execute(context);
		return isWebserviceUp.isRunning;
	}

	private boolean makeHttpRequest(final String url)
	{
		final GetMethod get = new GetMethod(url);
		try
		{
			get.getParams().setParameter("http.useragent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			final int status = client.executeMethod(get);
			// Only 2xx counts as success, so a 404 or 500 returns false just as an IOException
			// does.
			return status >= 200 && status < 300;
		}
		catch (final IOException e)
		{
			return false;
		}
		finally
		{
			// This runs in finally, so the connection is freed on the success path and on the
			// exception path.
			get.releaseConnection();
		}
	}
}
