/*
 * Holds one publication under a master: its id, name, title and rights. Jackson fills it and
 * ignores unknown fields.
 */
package com.adobe.dps.amas.authorization.dto;

import com.adobe.dps.commons.json.PermissionType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A publication of a master and the rights held on it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PermissionsResponsePublicationType {
  private String id;
  private String name;
  private String title;
  /**
   * Starts empty, so a publication sent without permissions reads as having none rather than null.
   */
  private List<PermissionType> permissions = new ArrayList<PermissionType>();

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public List<PermissionType> getPermissions() {
    return permissions;
  }

  public void setPermissions(List<PermissionType> permissions) {
    this.permissions = permissions;
  }
}
