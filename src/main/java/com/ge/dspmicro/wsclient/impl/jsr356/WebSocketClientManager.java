/*
 * An OSGi component that builds, configures and starts one shared Jetty JSR-356 client container,
 * then publishes it as a WebSocketContainer service. On activation it reads its configuration and
 * installs the SSL context from the security service. When a usable proxy is configured, it also
 * adds an HTTP proxy with excluded addresses and optional basic credentials, then starts the
 * container. The nested lifecycle listener registers the container as a service when Jetty reports
 * it started and unregisters it when it stops, so the service's availability follows the
 * container's state. Deactivation stops the container and then detaches the listener.
 */
package com.ge.dspmicro.wsclient.impl.jsr356;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import javax.net.ssl.SSLContext;
import javax.websocket.WebSocketContainer;

import org.apache.http.osgi.services.ProxyConfiguration;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.api.AuthenticationStore;
import org.eclipse.jetty.client.util.BasicAuthentication;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.jsr356.ClientContainer;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
		name = WebSocketClientManager.SERVICE_PID,
		immediate = true,
		designate = WebSocketClientManager.Config.class,
		provide = {WebSocketClientManager.class},
		configurationPolicy = ConfigurationPolicy.require
		)
public class WebSocketClientManager {

	static public final String SERVICE_PID = "com.ge.dspmicro.wsclient";
	private static Logger _logger = LoggerFactory.getLogger(WebSocketClientManager.class);
	// Shared message bundle; its keys supply the log and exception texts below.
	private static WebSocketClientResources _resources = WebSocketClientResources.getInstance();

	private BundleContext bc;
	private ISSLContextFactoryService secAdminSslContextFactory;
	private ISecurityUtils secUtils;
	private Config config;
	/**
	 * This {@code ClientContainer} will be used by all the web socket client connectors.
	 */
	private ClientContainer container = new ClientContainer();
	private LifeCycle.Listener containerLifecycleListener;
	private ProxyConfiguration proxyConfigurationService;

	public WebSocketClientManager() {
	}

	// Order matters here: bc must be set before setup because the lifecycle listener registers
	// services through it, and config must be read before setup because the timeouts come from it.
	// The security utilities and SSL factory are mandatory references, so they are bound before
	// this runs.
	@Activate
	public void activate(ComponentContext context) {
		this.bc = context.getBundleContext();
		secUtils.bindConfigurationToBundle(SERVICE_PID, this.bc.getBundle().getLocation());
		config = MetaConfigurable.createConfigurable(Config.class, context.getProperties(), true);
		setupJettyClientContainer();
	}
	
	// Stopping the container fires lifeCycleStopped, which unregisters the service. The listener
	// is therefore removed only after stop, and it is removed even if stop throws.
	@Deactivate
	public void deactivate(ComponentContext context){
		if (_logger.isDebugEnabled())
			_logger.debug("Stopping managed WebSocket Client container");
		try {
			container.stop();
		} catch (Exception e) {
			_logger.error(_resources.getString("WebSocketClientConnector.stop_container_failed"));
		}
		container.removeLifeCycleListener(containerLifecycleListener);
	}
	
	/**
	 * Return the client container in use.
	 */
	public ClientContainer getContainer(){
		return container;
	}
	
	// The listener is attached before start so that the start event reaches it and the container
	// gets registered. If start fails, the cause is wrapped in a WebSocketClientException and
	// propagates out of activate.
	private void setupJettyClientContainer() {
		//configure our client container
		WebSocketClient client = container.getClient();
		
		//register this container as a service so connectors can use it
		this.containerLifecycleListener = new ContainerLifecycleListener(bc);
		container.addLifeCycleListener(this.containerLifecycleListener);
			
		// configure the client's SSL context factory
		SslContextFactory sslContextFactory = client.getSslContextFactory();
		SSLContext sslContext = this.secAdminSslContextFactory.createClientSSLContext();
		sslContextFactory.setSslContext(sslContext);
		
		
		// A proxy is used only when the service is bound, enabled and has a non-blank hostname; a
		// hostname of "  " trims to empty, so no proxy is set.
		if (null != proxyConfigurationService
				&& proxyConfigurationService.isEnabled()
				&& null != proxyConfigurationService.getHostname()
				&& !proxyConfigurationService.getHostname().trim().isEmpty()) {
			org.eclipse.jetty.client.ProxyConfiguration proxyConfig = container
					.getClient().getHttpClient().getProxyConfiguration();
			HttpProxy proxy = new HttpProxy(
					proxyConfigurationService.getHostname(),
					proxyConfigurationService.getPort());
			String[] exceptions = proxyConfigurationService
					.getProxyExceptions();
			// A null exception list is treated as empty, so no addresses are excluded.
			if (null == exceptions) {
				exceptions = new String[] {};
			}
			for (String exception : exceptions) {
				proxy.getExcludedAddresses().add(exception);
			}
			
			// Credentials are added only for a non-empty username with a non-null password; an
			// empty password still qualifies. They apply to the proxy's URI in any realm.
			if (null != proxyConfigurationService.getUsername()
					&& !proxyConfigurationService.getUsername().isEmpty()
					&& null != proxyConfigurationService.getPassword()) {
				AuthenticationStore auth = container.getClient()
						.getHttpClient().getAuthenticationStore();
				auth.addAuthentication(new BasicAuthentication(proxy.getURI(),
						BasicAuthentication.ANY_REALM,
						proxyConfigurationService.getUsername(),
						proxyConfigurationService.getPassword()));
			}

			// The proxy is added only after its exclusions and authentication are in place.
			proxyConfig.getProxies().add(proxy);
		}

		// Timeouts come from Config, which defaults to 300000 for idle and 15000 for connect; both
		// must be set before start.
		container.getClient().setMaxIdleTimeout(this.config.idleTimeout());
		container.getClient().setConnectTimeout(this.config.connectionTimeout());
		if (_logger.isDebugEnabled())
			_logger.debug("Starting managed WebSocket Client container");
		try {
			container.start();
		} catch (Exception ee) {
				throw new WebSocketClientException(_resources.getString("WebSocketClientConnector.start_container_failed"), ee);
		}
	}

	@Reference
	public void setSslContextFactory(ISSLContextFactoryService sslContextFactory) {
		this.secAdminSslContextFactory = sslContextFactory;
	}
	
	// Clears the reference; setup reads it only during activation.
	public void unsetSslContextFactory(ISSLContextFactoryService sslContextFactory) {
		this.secAdminSslContextFactory = null;
	}

	@Reference
	public void setSecurityUtils(ISecurityUtils secUtilsService){
		this.secUtils = secUtilsService;
	}
	
	public void unsetSecurityUtils(ISecurityUtils secUtilsService){
		this.secUtils = null;
	}
	
	@Reference
	public void setProxyConfigurationService(ProxyConfiguration proxyConfigService) {
		this.proxyConfigurationService = proxyConfigService;
	}

	// Clears the field only if the departing service is the one currently held, so unbinding an
	// older instance leaves a newer binding intact.
	public void unsetProxyConfigurationService(ProxyConfiguration proxyConfigService) {
		if (this.proxyConfigurationService == proxyConfigService) {
			this.proxyConfigurationService = null;
		}
	}
	
	// Ties the container's OSGi service registration to Jetty lifecycle events; it keeps the
	// registration so the stop event can undo it.
	static class ContainerLifecycleListener implements LifeCycle.Listener {
		private static Logger _listenerLogger = LoggerFactory.getLogger(ContainerLifecycleListener.class);
		private BundleContext bc;
		private ServiceRegistration<?> serviceRegistration;

		public ContainerLifecycleListener(BundleContext context) {
			this.bc = context;
		}

		@Override
		public void lifeCycleStarting(LifeCycle event) {}

		@Override
		public void lifeCycleStarted(LifeCycle event) {
			// Registers the started container itself under the WebSocketContainer interface name,
			// with no service properties.
			this.serviceRegistration = this.bc.registerService(WebSocketContainer.class.getName(), event, null);
			if (_listenerLogger.isDebugEnabled())
				_listenerLogger.debug("WebSocket Client Container registered");
		}

		@Override
		public void lifeCycleFailure(LifeCycle event, Throwable cause) {}

		@Override
		public void lifeCycleStopping(LifeCycle event) {}

		@Override
		public void lifeCycleStopped(LifeCycle event) {
			// The null check makes a stop without a prior registration, or a repeated stop, a
			// no-op.
			if (this.serviceRegistration != null) {
				try {
					this.serviceRegistration.unregister();
					if (_listenerLogger.isDebugEnabled())
						_listenerLogger.debug("WebSocket Client Container unregistered");
				} catch (IllegalStateException ee) {
					_listenerLogger.warn(WebSocketClientResources.getInstance()
							.getString("WebSocketClientConnector.unregister_container_failed"), ee);
				}
				// Reset so that a later start can register afresh.
				this.serviceRegistration = null;
			}
		}
	}
	
	// Metatype definition read through MetaConfigurable; each attribute's id is the configuration
	// property key, and the labels resolve from the OSGI-INF/l10n/bundle localization.
	@Meta.OCD(name = "%component.name", localization="OSGI-INF/l10n/bundle")
	interface Config {
		@Meta.AD(
				name="%connMaxTotal.name",
				description="%connMaxTotal.description",
				id="com.ge.dspmicro.wsclient.maxconnections",
				required=false,
				deflt="25",
				min="1"
				)
		public int connMaxTotal();
		
		/**
		 * Not required; it defaults to 300000 with a minimum of 0 and is passed to
		 * setMaxIdleTimeout.
		 */
		@Meta.AD(
				name="%idleTimeout.name",
				description="%idleTimeout.description",
				type=Meta.Type.Integer,
				id="com.ge.dspmicro.wsclient.idle.timeout",
				required=false,
				deflt="300000",
				min="0"
			    )
		public int idleTimeout();
		
		/**
		 * Not required; it defaults to 15000 with a minimum of 0 and is passed to
		 * setConnectTimeout.
		 */
		@Meta.AD(
				name="%connectionTimeout.name",
				description="%connectionTimeout.description",
				type=Meta.Type.Integer,
				id="com.ge.dspmicro.wsclient.connection.timeout",
				required=false,
				deflt="15000",
				min="0"
			    )
		public int connectionTimeout();
	}
	
}
