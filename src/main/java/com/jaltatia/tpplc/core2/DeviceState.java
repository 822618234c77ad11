package com.jaltatia.tpplc.core2;

import java.io.Serializable;

/**
 * 类描述: 设备的完整状态<br/>
 */
public class DeviceState implements Serializable {

	/** 设备名称 */
	private String name;

	/** 是否在线 */
	private boolean online;
	/** 设备IP */
	private String ip;
	/** 是否设置了登录密码 */
	private boolean secured;
	/** 设备型号 */
	private String model;
	/** 是否已配对 */
	private boolean paired;
	/** 设备MAC */
	private String mac;
	/** 是否为当前设备 */
	private boolean active;
	/** 是否就绪 */
	private boolean ready;
	/**
	 * Fields hold values as given, with no range check. Boolean fields start false until set.
	 */
	private int level;

	/**
	 * @param level the level to set
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param isOnline the isOnline to set
	 */
	public void setOnline(boolean isOnline) {
		this.online = isOnline;
	}

	/**
	 * @return the isOnline
	 */
	public boolean isOnline() {
		return online;
	}

	/**
	 * @param ip the ip to set
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * @param isSecured the isSecured to set
	 */
	public void setSecured(boolean isSecured) {
		this.secured = isSecured;
	}

	/**
	 * @return the isSecured
	 */
	public boolean isSecured() {
		return secured;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * @param isPaired the isPaired to set
	 */
	public void setPaired(boolean isPaired) {
		this.paired = isPaired;
	}

	/**
	 * @return the isPaired
	 */
	public boolean isPaired() {
		return paired;
	}

	/**
	 * @param mac the mac to set
	 */
	public void setMac(String mac) {
		this.mac = mac;
	}

	/**
	 * @param isActive the isActive to set
	 */
	public void setActive(boolean isActive) {
		this.active = isActive;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param bool the ready to set
	 */
	public void setReady(boolean bool) {
		this.ready = bool;
	}

	/**
	 * @return the ip
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @return the model
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @return the mac
	 */
	public String getMac() {
		return mac;
	}

}
