package com.adobe.dps.client.producer.utils;

/**
 * An access token, kept in the form that goes into the Authorization header ("bearer ...").
 */
public class AccessToken {

	private final String value;

	public AccessToken(String value) {
		// Kept and sent exactly as given, so any scheme prefix must already be in the value.
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
