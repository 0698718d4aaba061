package com.adobe.dps.client.producer.utils;

import java.util.UUID;

/**
 * The ids a caller's producer calls carry: one session id for the session's life, a request id
 * and an upload id that groups the uploads one commit takes. The generate methods return this
 * session, so a call can take the refreshed session as its argument.
 */
public class Session {

	/**
	 * Fixed for the object's life. The other two ids are volatile so a refresh on one thread is
	 * seen by calls on others.
	 */
	private final String sessionId = UUID.randomUUID().toString();
	private volatile String requestId = UUID.randomUUID().toString();
	private volatile String uploadId = UUID.randomUUID().toString();

	public Session generateNewRequestId() {
		requestId = UUID.randomUUID().toString();
		return this;
	}

	/**
	 * Returns this, not a copy, so every holder of this session sees the new id.
	 */
	public Session generateNewUploadId() {
		uploadId = UUID.randomUUID().toString();
		return this;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUploadId() {
		return uploadId;
	}
}
