/*
 * Boots Felix from the run configuration, installs and starts the packaged bundles, and configures
 * the manager by writing and then deleting a File Install file. While the file exists, a
 * javax.websocket.WebSocketContainer service from com.ge.dspmicro.wsclient must carry the
 * configured idle timeout, and every localised metatype key must exist in the bundle's l10n file;
 * once the file is deleted, the service must be withdrawn.
 */
package com.ge.dspmicro.wsclient.impl.jsr356;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.*;
import java.net.URL;
import java.util.*;
import java.util.regex.Matcher;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.*;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

/** Starts Felix on the packaged bundles (without the Gogo shell) and configures the manager through File Install. */
public class WebSocketClientManagerIT {

	@Test
	public void containerIsPublishedWithConfigurationAndWithdrawnWithout() throws Exception {
		Path conf = Files.createDirectories(Paths.get("target/it-conf"));
		String proxy = "org.apache.http.proxyconfigurator-default.config";
		Files.copy(Paths.get("run/conf", proxy), conf.resolve(proxy), StandardCopyOption.REPLACE_EXISTING);
		// The value 123456 written here is the one asserted on the published container below.
		Path cfg = Files.write(conf.resolve("com.ge.dspmicro.wsclient.cfg"), "com.ge.dspmicro.wsclient.idle.timeout=123456\n".getBytes());
		// The run configuration, with a cache and a configuration folder of the test's own.
		Properties props = new Properties();
		props.load(Files.newInputStream(Paths.get("run/config.properties")));
		props.put("org.osgi.framework.storage", "target/it-cache");
		props.put("felix.fileinstall.dir", conf.toString());
		// Polling every 200 ms lets the creation and the deletion of the cfg file be picked up
		// quickly.
		props.put("felix.fileinstall.poll", "200");
		@SuppressWarnings({"unchecked", "rawtypes"})
		Framework framework = new FrameworkFactory().newFramework((Map) props);
		framework.start();
		try {
			BundleContext bc = framework.getBundleContext();
			List<Bundle> bundles = new ArrayList<>();
			// Every bundle is installed before any is started, so each can resolve against the
			// others whatever the listing order; jar names containing gogo are skipped.
			for (File jar : new File(props.getProperty("felix.auto.deploy.dir")).listFiles())
				if (!jar.getName().contains("gogo"))
					bundles.add(bc.installBundle(jar.toURI().toString()));
			for (Bundle bundle : bundles)
				bundle.start();
			ServiceTracker<Object, Object> containers = new ServiceTracker<>(bc, "javax.websocket.WebSocketContainer", null);
			// With true, the tracker follows every service of that name, even one whose
			// javax.websocket package differs from the test's class space.
			containers.open(true);
			Object container = containers.waitForService(30000);
			assertNotNull(container);
			// The call goes through reflection, so no javax.websocket type has to match between
			// the test and the bundle; the value must equal the long written to the cfg file.
			assertEquals(123456L, container.getClass().getMethod("getDefaultMaxSessionIdleTimeout").invoke(container));
			Bundle product = containers.getServiceReference().getBundle();
			assertEquals("com.ge.dspmicro.wsclient", product.getSymbolicName());
			Properties l10n = new Properties();
			l10n.load(product.getEntry("OSGI-INF/l10n/bundle.properties").openStream());
			for (URL xml : Collections.list(product.findEntries("OSGI-INF/metatype", "*.xml", false))) {
				// The \A delimiter reads the whole XML at once, and the pattern captures what
				// follows a quote and a percent sign up to the next quote, so a value "%name"
				// yields name.
				Matcher names = java.util.regex.Pattern.compile("\"%([^\"]+)").matcher(new Scanner(xml.openStream()).useDelimiter("\\A").next());
				while (names.find())
					assertTrue(names.group(1), l10n.containsKey(names.group(1)));
			}
			Files.delete(cfg);
			// Waits at most 100 times 100 ms, ten seconds, for the configuration and then the
			// container service to go.
			for (int i = 0; i < 100 && !containers.isEmpty(); i++)
				Thread.sleep(100);
			assertTrue(containers.isEmpty());
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
