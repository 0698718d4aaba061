package com.adobe.dps.producer.entity.dto;

/**
 * An entry of an entity's content manifest: the resource's path under the content URL, its mime
 * type, its length and its md5 (Base64 of the raw digest).
 */
public class ResourceLink {

	/**
	 * The href is a String kept percent-encoded as the manifest lists it. For example, the file
	 * "sub/b b.txt" is "sub/b%20b.txt".
	 */
	private String href;
	/**
	 * The md5 is Base64 of the 16-byte digest, which is 24 characters, not a hex string.
	 */
	private String md5;
	private String type;
	private long length;

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}
}
