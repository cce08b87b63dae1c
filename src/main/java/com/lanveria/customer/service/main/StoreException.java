package com.lanveria.customer.service.main;

/**
 * The connection store could not read or write a connection.
 */
public class StoreException extends Exception {

	public StoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
