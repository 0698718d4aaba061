/*
 * Exchanges a device ID and device token, together with the client API key and secret, for an IMS
 * user record, and turns that record's access token into a bearer token. authenticate checks the
 * Config and builds the token URL. getUserInfo then POSTs to that URL, parses the JSON reply into
 * a User, and maps every failure to an AuthenticationException. getAccessToken wraps the result
 * for use in request headers. All callers share one ObjectMapper, which is created on first use.
 */
package com.adobe.dps.client.authentication;

import com.adobe.dps.client.ErrorCodes;
import com.adobe.dps.client.authentication.exception.AuthenticationException;
import com.adobe.dps.client.dto.ResponseType;
import com.adobe.dps.client.producer.utils.AccessToken;
import com.adobe.dps.client.utils.Config;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides IMS authentication service.
 * 
 * 
 */
public class ImsDao {
  private static final Logger logger = LoggerFactory.getLogger(ImsDao.class);

  private static ObjectMapper mapper = null;

  /**
   * Authenticate the device against the IMS server.
   * 
   * @param config
   *          object holding the client credentials and the device credentials. If any of these is missing, this
   *          method will throw an AuthenticationException.
   * @return User object as returned by the IMS token call.
   */
  public static User authenticate(Config config) {
    // Client credentials are checked before device credentials, so when both are missing the
    // client-credential error code is the one reported.
    if (config.getApiKey() == null || config.getClientSecret() == null) {
      throw new AuthenticationException(ErrorCodes.CONFIGURATION_NO_CLIENT_CREDENTIALS);
    }
    if (config.getDevicetoken() == null || config.getDeviceId() == null) {
      throw new AuthenticationException(ErrorCodes.CONFIGURATION_NO_AUTHENTICATION_CREDENTIALS);
    }
    String url = config.getImsEndpoint() + "/ims/token/v1";

    // The credentials are URL encoded in the query string, so reserved characters in these values
    // such as '+', '&' or '=' reach the server unchanged.
    url += "?grant_type=device";
    url += "&scope=AdobeID,openid";
    url += "&client_id=" + URLEncoder.encode(config.getApiKey(), StandardCharsets.UTF_8);
    url += "&client_secret=" + URLEncoder.encode(config.getClientSecret(), StandardCharsets.UTF_8);
    url += "&device_id=" + URLEncoder.encode(config.getDeviceId(), StandardCharsets.UTF_8);
    url += "&device_token=" + URLEncoder.encode(config.getDevicetoken(), StandardCharsets.UTF_8);

    // The request carries no body; all credentials travel in the query string of the POST.
    return getUserInfo(url, config);
  }

  private static User getUserInfo(String url, Config config) throws AuthenticationException {
    CloseableHttpResponse response = null;
    String responseJson = null;

    // The static mapper is built on the first call and reused by every later call.
    if (mapper == null) {
      mapper = new ObjectMapper();
    }
    final User user;

    // Only a client created here is stored in autoClosedHttpClient, so the finally block closes it
    // but leaves a client supplied through Config open for its owner.
    CloseableHttpClient httpclient = null;
    CloseableHttpClient autoClosedHttpClient = null;
    if (config.getHttpClient() != null) {
      httpclient = config.getHttpClient();
    } else {
      httpclient = autoClosedHttpClient = HttpClients.createDefault();
    }
    try {
      HttpPost httpPost = new HttpPost(url);
      httpPost.addHeader("Accept", "application/json");
      response = httpclient.execute(httpPost);

      logger.debug("call /ims/token/v1 status {}", response.getStatusLine());
      HttpEntity httpEntity = response.getEntity();
      responseJson = (httpEntity != null) ? EntityUtils.toString(httpEntity) : null;
      logger.trace("call /ims/token/v1 body {}", responseJson);

      // Any status other than 200, including other 2xx codes, counts as a failure, and the body is
      // read as a ResponseType error description.
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        ResponseType errorResponse = mapper.readValue(responseJson, ResponseType.class);
        throw new AuthenticationException(errorResponse);
      }

      user = mapper.readValue(responseJson, User.class);

    } catch (JsonParseException e) {
      throw new AuthenticationException(ErrorCodes.AUTHENTICATION_PARSE_ERROR, e);
    } catch (JsonMappingException e) {
      throw new AuthenticationException(ErrorCodes.AUTHENTICATION_READ_ERROR, e);
    } catch (IOException e) {
      throw new AuthenticationException(ErrorCodes.AUTHENTICATION_CALL_FAILED, e);
    } finally {
      // closeQuietly accepts null, which covers the case where execute threw before response was
      // assigned.
      IOUtils.closeQuietly(response);
      IOUtils.closeQuietly(autoClosedHttpClient);
    }
    return user;
  }

  /**
   * Prefixes "bearer " so the value can go straight into an Authorization header; for example,
   * token "abc" becomes "bearer abc". A null user throws NullPointerException.
   */
  public static AccessToken getAccessToken(User user) {

    return new AccessToken("bearer " + user.accessToken);
  }
}
