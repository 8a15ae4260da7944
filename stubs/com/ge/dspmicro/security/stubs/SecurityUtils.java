// Stand-in for the platform's security bundle, which cannot be had: binds a configuration to a bundle
// through Configuration Admin.
package com.ge.dspmicro.security.stubs;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.osgi.service.cm.ConfigurationAdmin;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

@Component(provide = ISecurityUtils.class)
public class SecurityUtils implements ISecurityUtils {

	private ConfigurationAdmin configAdmin;

	@Reference
	public void setConfigurationAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	@Override
	public void bindConfigurationToBundle(String pid, String location) {
		try {
			configAdmin.getConfiguration(pid, null).setBundleLocation(location);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
