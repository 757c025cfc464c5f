/*
 * Stand-in host, not part of the service: starts the Apache Chemistry InMemory CMIS server, the
 * war from Maven Central, in Jetty on 127.0.0.1 with an empty repository A1 (user dummyuser,
 * password dummysecret). Its endpoints lie under http://127.0.0.1:PORT/inmemory: /services11
 * (WebServices), /atom11 and /browser. Used by the tests and to start a repository by hand.
 */
package cmis;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

public class InMemoryRepository
{
	private static final String CONFIG = "edrive-repository.properties";

	/**
	 * Port 0 takes a free port; the URL of the WebServices endpoint is url ( server ).
	 */
	public static Server start ( int port ) throws Exception
	{
		// Without it the server's JAXB fails on Java 17 and the web app answers 503.
		System.setProperty ( "com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true" );

		Path war = Paths.get ( System.getProperty ( "inmemory.war", "target/inmemory.war" ) ).toAbsolutePath();
		Path conf = Files.createTempDirectory ( "inmemory" );
		Properties properties = new Properties();
		try ( FileSystem zip = FileSystems.newFileSystem ( URI.create ( "jar:" + war.toUri() ), Collections.emptyMap() );
				InputStream in = Files.newInputStream ( zip.getPath ( "WEB-INF/classes/repository.properties" ) ) )
		{
			properties.load ( in );
		}
		// An empty repository, served through the thumbnail wrapper.
		properties.setProperty ( "RepositoryFiller.Enable", "false" );
		properties.setProperty ( "class", ThumbnailServiceFactory.class.getName() );
		try ( OutputStream out = Files.newOutputStream ( conf.resolve ( CONFIG ) ) )
		{
			properties.store ( out, null );
		}

		Server server = new Server ( new InetSocketAddress ( "127.0.0.1", port ) );
		WebAppContext context = new WebAppContext();
		context.setContextPath ( "/inmemory" );
		context.setWar ( war.toString() );
		context.setExtraClasspath ( conf + "," + Paths.get ( ThumbnailServiceFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI() ) );
		context.setInitParameter ( "org.apache.chemistry.opencmis.REPOSITORY_CONFIG_FILE", "/" + CONFIG );
		server.setHandler ( context );
		server.start();
		return server;
	}

	public static String url ( Server server )
	{
		return "http://127.0.0.1:" + ( ( ServerConnector ) server.getConnectors()[0] ).getLocalPort() + "/inmemory/services11";
	}

	public static void main ( String[] args ) throws Exception
	{
		Server server = start ( args.length > 0 ? Integer.parseInt ( args[0] ) : 8080 );
		System.out.println ( "CMIS repository A1 at " + url ( server ) );
		server.join();
	}
}
