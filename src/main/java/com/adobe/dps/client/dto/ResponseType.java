package com.adobe.dps.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The error body of a non-200 answer from the IMS and permissions services.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseType {
  private String code;
  private String message;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    // A field that is missing prints as "null", for example "null: Not found".
    return code + ": " + message;
  }
}
