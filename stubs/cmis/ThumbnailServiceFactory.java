/*
 * Stand-in wrapper around the InMemory server's service factory, not part of the service. That
 * server makes a cmis:thumbnail rendition for image content, but its rendition filter matches only
 * '*', 'image/*' and 'image/jpeg', not the kind 'cmis:thumbnail' that CMIS allows. This wrapper
 * lets that kind reach the renditions the server makes (all of that kind) and hands
 * everything else on unchanged.
 */
package cmis;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.commons.server.CmisServiceFactory;
import org.apache.chemistry.opencmis.commons.server.TempStoreOutputStream;

public class ThumbnailServiceFactory implements CmisServiceFactory
{
	private final CmisServiceFactory factory;

	public ThumbnailServiceFactory() throws ReflectiveOperationException
	{
		factory = ( CmisServiceFactory ) Class.forName ( "org.apache.chemistry.opencmis.inmemory.server.InMemoryServiceFactoryImpl" ).getDeclaredConstructor().newInstance();
	}

	@Override
	public CmisService getService ( CallContext context )
	{
		CmisService service = factory.getService ( context );
		Set<Class<?>> types = new LinkedHashSet<>();
		for ( Class<?> c = service.getClass(); c != null; c = c.getSuperclass() )
		{
			types.addAll ( Arrays.asList ( c.getInterfaces() ) );
		}
		return ( CmisService ) Proxy.newProxyInstance ( getClass().getClassLoader(), types.toArray ( new Class<?>[0] ), ( proxy, method, args ) ->
		{
			// The position of the rendition filter in the calls that take one.
			int filter = method.getName().equals ( "getRenditions" ) ? 2
					: method.getName().equals ( "getObject" ) || method.getName().equals ( "getObjectByPath" ) ? 5 : -1;
			// The kind alone is taken as "*", which brings what the server makes: all of kind cmis:thumbnail.
			if ( filter >= 0 && "cmis:thumbnail".equals ( args[filter] ) )
			{
				args[filter] = "*";
			}
			try
			{
				return method.invoke ( service, args );
			}
			catch ( InvocationTargetException e )
			{
				throw e.getCause();
			}
		} );
	}

	@Override
	public void init ( Map<String,String> parameters )
	{
		factory.init ( parameters );
	}

	@Override
	public void destroy()
	{
		factory.destroy();
	}

	@Override
	public File getTempDirectory()
	{
		return factory.getTempDirectory();
	}

	@Override
	public boolean encryptTempFiles()
	{
		return factory.encryptTempFiles();
	}

	@Override
	public int getMemoryThreshold()
	{
		return factory.getMemoryThreshold();
	}

	@Override
	public long getMaxContentSize()
	{
		return factory.getMaxContentSize();
	}

	@Override
	public TempStoreOutputStream getTempFileOutputStream ( String repositoryId )
	{
		return factory.getTempFileOutputStream ( repositoryId );
	}
}
