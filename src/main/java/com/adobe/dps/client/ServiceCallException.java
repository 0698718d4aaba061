package com.adobe.dps.client;

import com.adobe.dps.client.dto.ResponseType;

/**
 * A call to the IMS or permissions service that failed: either an error of the client
 * (errorCode) or the service's error answer (response).
 */
public abstract class ServiceCallException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final ErrorCodes errorCode;
  private final ResponseType response;

  protected ServiceCallException(ErrorCodes errorCode, ResponseType response, Throwable cause) {
    // The message is the error code's name, else the response's text, such as "code: message". If
    // both are null, String.valueOf gives "null".
    super(errorCode != null ? errorCode.name() : String.valueOf(response), cause);
    this.errorCode = errorCode;
    this.response = response;
  }

  public ErrorCodes getErrorCode() {
    return errorCode;
  }

  public ResponseType getResponse() {
    return response;
  }
}
