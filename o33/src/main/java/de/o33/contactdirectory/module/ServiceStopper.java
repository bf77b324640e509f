package de.o33.contactdirectory.module;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Stops the webservice.
 */
@Function
public class ServiceStopper implements IBaseExecutable
{

	/**
	 * Stops the webservice by sending a request to its kill endpoint
	 * instead of killing the process. Connection errors are ignored.
	 *
	 * @param context
	 *          runtime environment
	 */
	@Override
	public void execute(final IRuntimeEnvironment context)
	{
		// ask the webservice to shut down
		final GetMethod get = new GetMethod("http://127.0.0.1:8082/kill");
		try
		{
			get.getParams().setParameter("http.useragent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			// The status code is ignored; any HTTP response counts as a stop.
			new HttpClient().executeMethod(get);
		}
		catch (final IOException e)
		{
			// do nothing
		}
		finally
		{
			get.releaseConnection();
		}
		// Logged even when the request failed, so this line does not prove the service exited.
		context.getLog().debug("Directory service stopped");
	}
}
