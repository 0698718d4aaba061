package com.adobe.dps.client.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The signed-in device's user, as the IMS token call answers it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
  /**
   * This reads the JSON key access_token. Every other key is ignored.
   */
  @JsonProperty("access_token")
  public String accessToken;
}
