package com.ge.dspmicro.wsclient.impl.jsr356;

/**
 * Thrown when the managed WebSocket client container cannot be set up.
 */
public class WebSocketClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WebSocketClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
