/*
 * An immutable project record of GUID, name and title. toString shows the name and the GUID, for
 * example "News (a1b2)".
 */
package com.adobe.dps.client.authorization;

/**
 * A project (publication) the user may produce for.
 */
public class Project {
  public final String projectGuid;
  public final String projectName;
  public final String projectTitle;

  public Project(String projectGuid, String projectName, String projectTitle) {
    this.projectGuid = projectGuid;
    this.projectName = projectName;
    this.projectTitle = projectTitle;
  }

  @Override
  public String toString() {
    return projectName + " (" + projectGuid + ")";
  }
}
