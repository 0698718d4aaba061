/*
 * A failed permissions call, built from either a client error code, optionally with a cause, or
 * the service's error body. The message comes from the base class: the code's name or the body's
 * text.
 */
package com.adobe.dps.client.authorization.exceptions;

import com.adobe.dps.client.ErrorCodes;
import com.adobe.dps.client.ServiceCallException;
import com.adobe.dps.client.dto.ResponseType;

/**
 * A permissions call that failed.
 */
public class AuthorizationException extends ServiceCallException {
  private static final long serialVersionUID = 1L;

  public AuthorizationException(ErrorCodes errorCode) {
    super(errorCode, null, null);
  }

  public AuthorizationException(ErrorCodes errorCode, Throwable cause) {
    super(errorCode, null, cause);
  }

  public AuthorizationException(ResponseType response) {
    super(null, response, null);
  }
}
