/*
 * Checked exception that carries only an error message describing a SOAP parsing failure.
 */
package com.galsato.paramicolegio.ciudaddelmar.exceptions;

public class SoapParseException extends Exception {
	public SoapParseException(String errorMessage){
		super(errorMessage);
	}
}
