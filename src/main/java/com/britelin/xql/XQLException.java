/*
 * Unchecked error raised by query code that only this package can construct.
 */
package com.britelin.xql;

public class XQLException extends RuntimeException
{

	XQLException(String s)
	{
		super(s);
	}
}
