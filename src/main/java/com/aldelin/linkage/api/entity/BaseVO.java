package com.aldelin.linkage.api.entity;

import java.io.Serializable;

/**
 * Common base of the value objects.
 */
public class BaseVO implements Serializable {

	/**
	 * Fixed, so Java serialization doesn't derive a version from the class shape.
	 */
	private static final long serialVersionUID = 1L;
}
