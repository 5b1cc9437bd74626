/*
 * Serializable holder of a gateway name, a size held as a double and a long timestamp; it has no
 * Mongo annotations, so it is a plain transfer object.
 */
package com.pg.element;

import java.io.Serializable;

public class PGInfoElement implements Serializable {

	private String gatewayName;

	/**
	 * A double keeps fractional sizes; it is 0.0 until set.
	 */
	private double sizeInMB;

	private long timeStamp;

	private static final long serialVersionUID = 1L;

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public double getSizeInMB() {
		return sizeInMB;
	}

	public void setSizeInMB(double sizeInMB) {
		this.sizeInMB = sizeInMB;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

}
