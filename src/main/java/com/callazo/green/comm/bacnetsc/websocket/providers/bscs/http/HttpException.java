/*
 * Carries an HTTP status line along with the message body, and defaults to "400 Bad Request" when
 * only a body is given.
 */
package com.callazo.green.comm.bacnetsc.websocket.providers.bscs.http;

public class HttpException extends Exception
{
	String statusLine;
	public HttpException(String body)
	{
		super(body);
		statusLine = "400 Bad Request";
	}
	public HttpException(String statusLine, String body)
	{
		super(body);
		this.statusLine = statusLine;
	}
	
	 public String getStatusLine()
	 {
		 return statusLine;
	 }
}
