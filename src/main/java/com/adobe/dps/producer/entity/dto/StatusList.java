package com.adobe.dps.producer.entity.dto;

import java.util.ArrayList;

/**
 * An entity's status: for each service that has worked on it (publish, preview), its latest state
 * and the entity version it took.
 */
public class StatusList extends ArrayList<StatusList.Status> {

	private static final long serialVersionUID = 1L;

	/**
	 * This class is static, so Jackson can build each element without an enclosing StatusList.
	 */
	public static class Status {

		private String service;
		private String status;
		private String version;

		public String getService() {
			return service;
		}

		public void setService(String service) {
			this.service = service;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		@Override
		public String toString() {
			// For example, this reads as "publish: ok (version 3)". Unset fields print as "null".
			return service + ": " + status + " (version " + version + ")";
		}
	}
}
