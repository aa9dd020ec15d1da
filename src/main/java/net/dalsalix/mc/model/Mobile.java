/*
 * Mutable value holding a mobile record's ids and cloud messaging key. It can be built empty and
 * filled by setters, or set all at once.
 */
package net.dalsalix.mc.model;

public class Mobile {

	private String id;
	private String deviceId;
	private String osId;
	private String cloudMessagingKey;

	public Mobile() {}

	/**
	 * Arguments are stored in order with no checks, so nulls are kept as given.
	 */
	public Mobile(String id, String deviceId, String osId, String cloudMessagingKey) {
		this.id = id;
		this.deviceId = deviceId;
		this.osId = osId;
		this.cloudMessagingKey = cloudMessagingKey;
	}

	public String getCloudMessagingKey() {
		return cloudMessagingKey;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getId() {
		return id;
	}

	public String getOsId() {
		return osId;
	}

	public void setCloudMessagingKey(String cloudMessagingKey) {
		this.cloudMessagingKey = cloudMessagingKey;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOsId(String osId) {
		this.osId = osId;
	}

}
