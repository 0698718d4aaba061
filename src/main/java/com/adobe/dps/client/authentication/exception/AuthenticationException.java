/*
 * A failed sign-in, built from either a client error code, optionally with a cause, or the
 * service's error body. The message comes from the base class: the code's name or the body's text.
 */
package com.adobe.dps.client.authentication.exception;

import com.adobe.dps.client.ErrorCodes;
import com.adobe.dps.client.ServiceCallException;
import com.adobe.dps.client.dto.ResponseType;

/**
 * A sign-in that failed.
 */
public class AuthenticationException extends ServiceCallException {
  private static final long serialVersionUID = 1L;

  public AuthenticationException(ErrorCodes errorCode) {
    super(errorCode, null, null);
  }

  public AuthenticationException(ErrorCodes errorCode, Throwable cause) {
    super(errorCode, null, cause);
  }

  public AuthenticationException(ResponseType response) {
    super(null, response, null);
  }
}
