package com.jaltatia.tpplc.core2;

import java.io.Serializable;

/**
 * A device's OneMesh state: whether its host supports OneMesh and has it on, the 2.4 GHz
 * and 5 GHz networks it offers, whether their config is the same, and the error code.
 */
public class DeviceState implements Serializable {

	/** 2.4 GHz SSID */
	private String ssid2g;

	/** whether the host supports OneMesh */
	private boolean hostSupported;
	/** 5 GHz SSID */
	private String ssid5g;
	/** whether OneMesh is on */
	private boolean meshEnabled;
	/** 2.4 GHz password */
	private String password2g;
	/** whether the 2.4 GHz band is on */
	private boolean enabled2g;
	/** 5 GHz password */
	private String password5g;
	/** whether the 5 GHz band is on */
	private boolean enabled5g;
	/** whether both bands share one config */
	private boolean sameConfig;
	/**
	 * Fields hold values as given, with no range check. Boolean fields start false until set.
	 */
	private int errorCode;

	/**
	 * @param errorCode the errorCode to set
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * @param ssid2g the ssid2g to set
	 */
	public void setSsid2g(String ssid2g) {
		this.ssid2g = ssid2g;
	}

	/**
	 * @param isHostSupported the isHostSupported to set
	 */
	public void setHostSupported(boolean isHostSupported) {
		this.hostSupported = isHostSupported;
	}

	/**
	 * @return the isHostSupported
	 */
	public boolean isHostSupported() {
		return hostSupported;
	}

	/**
	 * @param ssid5g the ssid5g to set
	 */
	public void setSsid5g(String ssid5g) {
		this.ssid5g = ssid5g;
	}

	/**
	 * @param isMeshEnabled the isMeshEnabled to set
	 */
	public void setMeshEnabled(boolean isMeshEnabled) {
		this.meshEnabled = isMeshEnabled;
	}

	/**
	 * @return the isMeshEnabled
	 */
	public boolean isMeshEnabled() {
		return meshEnabled;
	}

	/**
	 * @param password2g the password2g to set
	 */
	public void setPassword2g(String password2g) {
		this.password2g = password2g;
	}

	/**
	 * @param isEnabled2g the isEnabled2g to set
	 */
	public void setEnabled2g(boolean isEnabled2g) {
		this.enabled2g = isEnabled2g;
	}

	/**
	 * @return the isEnabled2g
	 */
	public boolean isEnabled2g() {
		return enabled2g;
	}

	/**
	 * @param password5g the password5g to set
	 */
	public void setPassword5g(String password5g) {
		this.password5g = password5g;
	}

	/**
	 * @param isEnabled5g the isEnabled5g to set
	 */
	public void setEnabled5g(boolean isEnabled5g) {
		this.enabled5g = isEnabled5g;
	}

	/**
	 * @return the enabled5g
	 */
	public boolean isEnabled5g() {
		return enabled5g;
	}

	/**
	 * @return the ssid2g
	 */
	public String getSsid2g() {
		return ssid2g;
	}

	/**
	 * @param sameConfig the sameConfig to set
	 */
	public void setSameConfig(boolean sameConfig) {
		this.sameConfig = sameConfig;
	}

	/**
	 * @return the ssid5g
	 */
	public String getSsid5g() {
		return ssid5g;
	}

	/**
	 * @return the password2g
	 */
	public String getPassword2g() {
		return password2g;
	}

	/**
	 * @return the password5g
	 */
	public String getPassword5g() {
		return password5g;
	}

}
