/*
 * Serializable class with no fields or methods beyond its serialVersionUID.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

public class AdAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

}
