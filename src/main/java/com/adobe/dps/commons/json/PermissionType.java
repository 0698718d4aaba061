package com.adobe.dps.commons.json;

/**
 * The rights a permissions answer grants on a master or a publication.
 */
public enum PermissionType {
  /**
   * Jackson reads and writes these by constant name, so renaming one changes the JSON text it
   * matches.
   */
  MASTER_ADMIN,
  PUBLICATION_ADMIN,
  PRODUCER_CONTENT_VIEW,
  PRODUCER_CONTENT_ADD,
  PRODUCER_LAYOUT_VIEW
}
