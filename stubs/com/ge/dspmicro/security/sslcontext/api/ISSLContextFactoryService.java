// Stand-in for the platform's security bundle, which cannot be had: only the member this project calls.
package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

public interface ISSLContextFactoryService {

	SSLContext createClientSSLContext();
}
