/*
 * Stand-in for the outside library's IpuException, which no registry serves here: an Exception
 * with a message, the one member this project calls.
 */
package com.ai.ipu.basic.util;

public class IpuException extends Exception {

	private static final long serialVersionUID = 1L;

	public IpuException(String message) {
		super(message);
	}

}
