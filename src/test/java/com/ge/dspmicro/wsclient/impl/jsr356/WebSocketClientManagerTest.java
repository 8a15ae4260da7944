/*
 * Tests, without an OSGi framework, how the manager builds the Jetty HttpClient behind its
 * container from the bound proxy and SSL services. Each test activates a fresh manager through the
 * first activate helper, which mocks the component context and the SSL factory. It then inspects
 * the client's proxy list, the proxy's address and excluded addresses, and the Basic credentials
 * stored for it. Activation with an SSL context that was never initialised must fail with the
 * localised start message.
 */
package com.ge.dspmicro.wsclient.impl.jsr356;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.util.*;
import javax.net.ssl.SSLContext;

import org.apache.http.osgi.services.ProxyConfiguration;
import org.eclipse.jetty.client.*;
import org.junit.*;
import org.osgi.framework.*;
import org.osgi.service.component.ComponentContext;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

public class WebSocketClientManagerTest {

	private final List<WebSocketClientManager> managers = new ArrayList<>();

	@After
	public void deactivate() {
		for (WebSocketClientManager manager : managers)
			manager.deactivate(null);
	}

	/** Binds the services and activates the manager as DS does. */
	private HttpClient activate(ProxyConfiguration proxy, SSLContext ssl) {
		// Deep stubs answer any nested call on the context with further mocks, and the empty
		// properties leave every configuration value unset.
		ComponentContext cc = mock(ComponentContext.class, RETURNS_DEEP_STUBS);
		when(cc.getProperties()).thenReturn(new Hashtable<String, Object>());
		ISSLContextFactoryService factory = mock(ISSLContextFactoryService.class);
		when(factory.createClientSSLContext()).thenReturn(ssl);
		WebSocketClientManager manager = new WebSocketClientManager();
		// The services are set before activate, just as DS binds references before it activates a
		// component.
		manager.setSslContextFactory(factory);
		manager.setSecurityUtils(mock(ISecurityUtils.class));
		manager.setProxyConfigurationService(proxy);
		manager.activate(cc);
		managers.add(manager);
		return manager.getContainer().getClient().getHttpClient();
	}

	private HttpClient activate(boolean enabled, String host, String user) throws Exception {
		ProxyConfiguration proxy = mock(ProxyConfiguration.class);
		when(proxy.isEnabled()).thenReturn(enabled);
		when(proxy.getHostname()).thenReturn(host);
		when(proxy.getPort()).thenReturn(3128);
		when(proxy.getProxyExceptions()).thenReturn(new String[] {"localhost", "10.0.0.0/8"});
		when(proxy.getUsername()).thenReturn(user);
		when(proxy.getPassword()).thenReturn("secret");
		// The JVM default context is already initialised, unlike the TLS context used in
		// uninitialisedSslContextFailsActivation.
		return activate(proxy, SSLContext.getDefault());
	}

	private static List<?> proxies(HttpClient client) {
		return client.getProxyConfiguration().getProxies();
	}

	private static Object credentials(HttpClient client) {
		// Returns null when no Basic authentication is stored for the first proxy's URI; it needs
		// at least one proxy in the list.
		return client.getAuthenticationStore().findAuthentication("Basic", ((HttpProxy) proxies(client).get(0)).getURI(), "a realm");
	}

	@Test
	public void enabledProxyWithCredentialsIsUsed() throws Exception {
		HttpClient client = activate(true, "proxy.test", "user");
		assertEquals(1, proxies(client).size());
		HttpProxy proxy = (HttpProxy) proxies(client).get(0);
		assertEquals("proxy.test:3128", proxy.getAddress().asString());
		assertEquals(new HashSet<>(Arrays.asList("localhost", "10.0.0.0/8")), proxy.getExcludedAddresses());
		assertNotNull(credentials(client));
	}

	@Test
	public void disabledOrBlankHostConnectsDirectly() throws Exception {
		assertTrue(proxies(activate(false, "proxy.test", "user")).isEmpty());
		// A host of a single space counts as blank, so no proxy is configured.
		assertTrue(proxies(activate(true, " ", "user")).isEmpty());
	}

	@Test
	public void emptyUserNameAddsNoCredentials() throws Exception {
		// The proxy is still added, since credentials reads its first entry, but nothing is stored
		// for it.
		assertNull(credentials(activate(true, "proxy.test", "")));
	}

	@Test
	public void uninitialisedSslContextFailsActivation() throws Exception {
		try {
			// With no proxy service and a TLS context that was never initialised, activation fails
			// while it starts the container.
			activate(null, SSLContext.getInstance("TLS"));
			fail();
		} catch (WebSocketClientException e) {
			assertEquals(WebSocketClientResources.getInstance().getString("WebSocketClientConnector.start_container_failed"), e.getMessage());
			// Only a fragment of the cause's message, which comes from the uninitialised SSL
			// context, is checked.
			assertTrue(e.getCause().getMessage().contains("not initialized"));
		}
	}
}
