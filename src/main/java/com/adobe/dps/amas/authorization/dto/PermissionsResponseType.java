/*
 * Top of a permissions answer: the list of masters, empty when absent from the JSON, with unknown
 * fields ignored.
 */
package com.adobe.dps.amas.authorization.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions service's answer: the masters the user has rights on.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PermissionsResponseType {
  private List<PermissionsResponseMasterType> masters = new ArrayList<PermissionsResponseMasterType>();

  public List<PermissionsResponseMasterType> getMasters() {
    return masters;
  }

  public void setMasters(List<PermissionsResponseMasterType> masters) {
    this.masters = masters;
  }
}
