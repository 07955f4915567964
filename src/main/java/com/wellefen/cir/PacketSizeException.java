package com.wellefen.cir;

/**
 * Thrown when a CIR packet is too large to build or too small to parse.
 */
public class PacketSizeException extends Exception {

	private static final long serialVersionUID = 1L;

	public PacketSizeException(String message) {
		super(message);
	}
}
