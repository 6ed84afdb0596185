/*
 * Checked exception that carries only a text message, with no cause attached.
 */
package org.zenbeto.aos.directoryservice.impl;

public class DSBackEndException extends Exception {
	
	public DSBackEndException(String msg) {
		super(msg);
	}

}
