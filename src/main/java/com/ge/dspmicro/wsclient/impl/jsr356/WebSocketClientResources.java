package com.ge.dspmicro.wsclient.impl.jsr356;

import java.util.ResourceBundle;

/**
 * The messages of this bundle, read from {@code messages.properties} beside this class.
 */
public class WebSocketClientResources {

	private static final WebSocketClientResources INSTANCE = new WebSocketClientResources();
	private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.wsclient.impl.jsr356.messages");

	public static WebSocketClientResources getInstance() {
		return INSTANCE;
	}

	public String getString(String key) {
		return bundle.getString(key);
	}
}
