/*
 * A serializable, mutable record of a user's identifiers and sign-in time, built empty and filled
 * through setters.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

public class InternalUser implements Serializable {
	/**
	 * A fixed serialVersionUID lets serialized forms still be read after recompiling, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 5376400971117167415L;

	private String id;

	private String email;

	private String mobileId;

	private String ipId;

	private Date signInTime;

	public String getEmail() {
		return email;
	}

	public String getId() {
		return id;
	}

	public String getIpId() {
		return ipId;
	}

	public String getMobileId() {
		return mobileId;
	}

	public Date getSignInTime() {
		return signInTime;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIpId(String ipId) {
		this.ipId = ipId;
	}

	public void setMobileId(String mobileId) {
		this.mobileId = mobileId;
	}

	public void setSignInTime(Date signInTime) {
		this.signInTime = signInTime;
	}
}
