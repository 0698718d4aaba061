/*
 * Holds one master from a permissions answer, with the rights held on it and its publications.
 * Jackson fills it and drops any unknown JSON fields.
 */
package com.adobe.dps.amas.authorization.dto;

import com.adobe.dps.commons.json.PermissionType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A master: the rights held on it and its publications.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PermissionsResponseMasterType {
  /**
   * Both lists start empty, so the getters answer an empty list rather than null when the JSON
   * omits the field, unless a setter was passed null.
   */
  private List<PermissionType> permissions = new ArrayList<PermissionType>();
  private List<PermissionsResponsePublicationType> publications = new ArrayList<PermissionsResponsePublicationType>();

  public List<PermissionType> getPermissions() {
    return permissions;
  }

  public void setPermissions(List<PermissionType> permissions) {
    this.permissions = permissions;
  }

  public List<PermissionsResponsePublicationType> getPublications() {
    return publications;
  }

  public void setPublications(List<PermissionsResponsePublicationType> publications) {
    this.publications = publications;
  }
}
