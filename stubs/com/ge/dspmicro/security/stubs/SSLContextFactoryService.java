// Stand-in for the platform's security bundle, which cannot be had: the JVM's default TLS context,
// so -Djavax.net.ssl.trustStore (and keyStore) decide what the client trusts and presents.
package com.ge.dspmicro.security.stubs;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

@Component(provide = ISSLContextFactoryService.class)
public class SSLContextFactoryService implements ISSLContextFactoryService {

	@Override
	public SSLContext createClientSSLContext() {
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
