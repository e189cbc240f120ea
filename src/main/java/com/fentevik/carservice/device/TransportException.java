/*
 * Checked exception that Transport's read and write declare, built from a message string only.
 */
package com.fentevik.carservice.device;

public class TransportException extends Exception {

	public TransportException(String msg) {
		super(msg);
	}

}
