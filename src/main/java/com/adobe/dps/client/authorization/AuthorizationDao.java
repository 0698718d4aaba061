/*
 * Asks the authorization service's /permissions resource, using a user's access token, which
 * masters and publications the user holds permissions on, and reduces that answer to a list of
 * Projects the user may work on. getAuthorizedProjects performs the GET, maps failures to
 * AuthorizationException and applies the permission filter. getGuidforAuthorizedProject builds on
 * it to look up a single project by name. addDpsHeaders adds the authentication and
 * client-identification headers to each request. Each instance keeps its own Config and its own
 * ObjectMapper, so nothing is shared between instances.
 */
package com.adobe.dps.client.authorization;

import com.adobe.dps.amas.authorization.dto.PermissionsResponseMasterType;
import com.adobe.dps.amas.authorization.dto.PermissionsResponsePublicationType;
import com.adobe.dps.amas.authorization.dto.PermissionsResponseType;
import com.adobe.dps.client.ErrorCodes;
import com.adobe.dps.client.authorization.exceptions.AuthorizationException;
import com.adobe.dps.client.dto.ResponseType;
import com.adobe.dps.client.producer.utils.AccessToken;
import com.adobe.dps.client.utils.Config;
import com.adobe.dps.commons.json.PermissionType;
import com.adobe.dps.producer.entity.dto.ArticleEntity;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides public API client dao service.
 * 
 * 
 */
public class AuthorizationDao {
  private static final Logger logger = LoggerFactory.getLogger(AuthorizationDao.class);

  /**
   * Never null once the constructor returns. It supplies the endpoint, API key, client version and
   * an optional caller-owned HTTP client.
   */
  private Config config = null;
  private ObjectMapper mapper = null;

  public AuthorizationDao(Config config) {
    if (config == null) {
      throw new IllegalArgumentException("config must not be null");
    }
    this.config = config;
    ensureMapperIsCreated();
  }

  private void ensureMapperIsCreated() {
    if (mapper == null) {
      mapper = new ObjectMapper();
      // Permission names unknown to this client deserialize to null instead of failing the whole
      // response. Such nulls match none of the equals checks below and are ignored.
      mapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
    }
  }

  /**
   * Provides authorized projects for a given user.<br>
   * This method CANNOT be used to check if a user is only authenticated using IMS, but NOT authorized in DPS.
   * 
   * @param accessToken
   *          The user's access token.
   * @return List<Project> If this list is empty, then the IMS user is not authorized in DPS to access any projects. The
   *         user does not have sufficient roles to use any DPS APIs.
   */
  public List<Project> getAuthorizedProjects(AccessToken accessToken) {
    if (accessToken == null) {
      throw new IllegalArgumentException("accessToken must not be null");
    }
    // The constructor has already built the mapper, so this call normally does nothing.
    ensureMapperIsCreated();

    CloseableHttpResponse response = null;
    String responseJson = null;
    final PermissionsResponseType permissionsResponse;

    // Same ownership rule as elsewhere: only a client created here is closed in finally, and one
    // from Config stays open.
    CloseableHttpClient httpclient = null;
    CloseableHttpClient autoClosedHttpClient = null;
    if (config.getHttpClient() != null) {
      httpclient = config.getHttpClient();
    } else {
      autoClosedHttpClient = httpclient = HttpClients.createDefault();
    }
    try {
      HttpGet httpGet = new HttpGet(config.getAuthorizationEndpoint() + "/permissions");
      httpGet.addHeader("Accept", "application/json");
      addDpsHeaders(httpGet, accessToken);
      response = httpclient.execute(httpGet);

      logger.debug("call /permissions status {}", response.getStatusLine());
      HttpEntity httpEntity = response.getEntity();
      responseJson = (httpEntity != null) ? EntityUtils.toString(httpEntity) : null;
      logger.trace("call /permissions body {}", responseJson);

      // Any status other than 200 is read as a ResponseType error body and raised as an
      // AuthorizationException.
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        ResponseType errorResponse = mapper.readValue(responseJson, ResponseType.class);
        throw new AuthorizationException(errorResponse);
      }

      permissionsResponse = mapper.readValue(responseJson, PermissionsResponseType.class);
    } catch (JsonParseException e) {
      throw new AuthorizationException(ErrorCodes.AUTHORIZATION_PARSE_ERROR, e);
    } catch (JsonMappingException e) {
      throw new AuthorizationException(ErrorCodes.AUTHORIZATION_READ_ERROR, e);
    } catch (IOException e) {
      throw new AuthorizationException(ErrorCodes.AUTHORIZATION_CALL_FAILED, e);
    } finally {
      IOUtils.closeQuietly(response);
      IOUtils.closeQuietly(autoClosedHttpClient);
    }

    List<Project> results = new ArrayList<Project>();
    // A body consisting of the JSON literal null deserializes to null, which yields an empty list
    // instead of an exception.
    if (permissionsResponse != null) {
      for (PermissionsResponseMasterType master : permissionsResponse.getMasters()) {
        // MASTER_ADMIN on a master counts as admin rights on every publication under it.
        boolean hasMasterAdminPermissions = false;
        for (PermissionType permission : master.getPermissions()) {
          if (PermissionType.MASTER_ADMIN.equals(permission)) {
            hasMasterAdminPermissions = true;
          }
        }

        for (PermissionsResponsePublicationType publication : master.getPublications()) {
          // publication admin rights apply only to their own publication
          boolean hasAdminPermissions = hasMasterAdminPermissions;
          // The three producer flags only grant access when all of them are set together.
          boolean hasContentViewPermissions = false;
          boolean hasContentAddPermissions = false;
          boolean hasLayoutPermissions = false;

          for (PermissionType permission : publication.getPermissions()) {
            if (PermissionType.PUBLICATION_ADMIN.equals(permission)) {
              hasAdminPermissions = true;

            } else if (PermissionType.PRODUCER_CONTENT_VIEW.equals(permission)) {
              hasContentViewPermissions = true;

            } else if (PermissionType.PRODUCER_CONTENT_ADD.equals(permission)) {
              hasContentAddPermissions = true;

            } else if (PermissionType.PRODUCER_LAYOUT_VIEW.equals(permission)) {
              hasLayoutPermissions = true;
            }
          }
          // Access requires admin at master or publication level, or all three of content view,
          // content add and layout view. For example, a publication with PRODUCER_CONTENT_VIEW and
          // PRODUCER_CONTENT_ADD but no PRODUCER_LAYOUT_VIEW is left out, yet the same publication
          // under a MASTER_ADMIN master is included.
          if (hasAdminPermissions || (hasContentAddPermissions && hasContentViewPermissions && hasLayoutPermissions)) {
            results.add(new Project(publication.getId(), publication.getName(), publication.getTitle()));
          }
        }
      }
    }
    return results;
  }

  /**
   * Search the user's authorized projects, to see if a given project is authorized.<br>
   * Authorization is checked using the project name.
   * 
   * @param accessToken
   *          The user's access token.
   * @param projectName
   *          The name of the project.
   * @return projectGuid The guid, if user is authorized to access this project. null if not authorized.
   */
  public String getGuidforAuthorizedProject(AccessToken accessToken, String projectName) {
    if (accessToken == null) {
      throw new IllegalArgumentException("accessToken must not be null");
    }
    if (projectName == null || projectName.isEmpty()) {
      throw new IllegalArgumentException("projectName must not be null or empty");
    }
    // Each lookup makes a fresh /permissions call; results are not cached between calls.
    List<Project> permissibleProjects = getAuthorizedProjects(accessToken);
    for (Project project : permissibleProjects) {
      // The match is exact and case-sensitive. If several authorized projects share a name, the
      // guid of the first one in list order is returned.
      if (projectName.equals(project.projectName)) {
        return project.projectGuid;
      }
    }

    // A null result means no authorized project has this name, including when the user is
    // authorized for nothing.
    return null;
  }

  public ArticleEntity getArticle(String path) {
    return null;
  }

  private void addDpsHeaders(HttpRequestBase request, AccessToken accessToken) {
    // The token value is sent verbatim, so it must already contain its scheme;
    // ImsDao.getAccessToken supplies the "bearer " prefix.
    request.addHeader("Authorization", accessToken.getValue());
    request.addHeader("x-dps-api-key", config.getApiKey());
    request.addHeader("x-dps-client-version", config.getClientVersion());
    // Both the request ID and the session ID are new random UUIDs on every call, so no two
    // requests share either value.
    request.addHeader("x-dps-client-request-id", UUID.randomUUID().toString());
    request.addHeader("x-dps-client-session-id", UUID.randomUUID().toString());
  }

}
