/*
 * Holds a set of crypt-related values as a mutable bean with only the default constructor, so
 * every field starts null, and rclSerialNumber starts at 0, until its setter runs. Setters store
 * the references they are given and getters return those same references, so a caller who changes
 * an array's contents changes it for every holder.
 */
package net.dalsalix.mc.model;

import java.util.Date;

public class CryptArtifacts {

	private String id;
	private String grantId;
	private String lockId;
	private byte[]  revocationList;
	private long rclSerialNumber;
	private String validBefore;
	private String autorenewedBefore;
	private String autorenewedAt;
	private String renewableFrom;
	/**
	 * Only now is a Date. The other time-like values are plain strings, and nothing here parses or
	 * checks their format.
	 */
	private Date now;
	/**
	 * Both levels of these two-dimensional arrays are shared with callers, not copied.
	 */
	private byte[][] serverItems;
	private byte[][] mobileArtifacts;
	private SymmetricKey key;

	public String getAutorenewedAt() {
		return autorenewedAt;
	}

	public String getAutorenewedBefore() {
		return autorenewedBefore;
	}

	public String getGrantId() {
		return grantId;
	}

	public String getId() {
		return id;
	}

	public SymmetricKey getKey() {
		return key;
	}

	public String getLockId() {
		return lockId;
	}

	public byte[][] getMobileArtifacts() {
		return mobileArtifacts;
	}

	public Date getNow() {
		return now;
	}

	public long getRclSerialNumber() {
		return rclSerialNumber;
	}

	public String getRenewableFrom() {
		return renewableFrom;
	}

	public byte[] getRevocationList() {
		return revocationList;
	}

	public byte[][] getServerItems() {
		return serverItems;
	}

	public String getValidBefore() {
		return validBefore;
	}

	public void setAutorenewedAt(String autorenewedAt) {
		this.autorenewedAt = autorenewedAt;
	}

	public void setAutorenewedBefore(String autorenewedBefore) {
		this.autorenewedBefore = autorenewedBefore;
	}

	public void setGrantId(String grantId) {
		this.grantId = grantId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(SymmetricKey key) {
		this.key = key;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public void setMobileArtifacts(byte[][] mobileArtifacts) {
		this.mobileArtifacts = mobileArtifacts;
	}

	public void setNow(Date now) {
		this.now = now;
	}

	public void setRclSerialNumber(long rclSerialNumber) {
		this.rclSerialNumber = rclSerialNumber;
	}

	public void setRenewableFrom(String renewableFrom) {
		this.renewableFrom = renewableFrom;
	}

	public void setRevocationList(byte[] revocationList) {
		this.revocationList = revocationList;
	}

	public void setServerItems(byte[][] serverItems) {
		this.serverItems = serverItems;
	}

	public void setValidBefore(String validBefore) {
		this.validBefore = validBefore;
	}
}
