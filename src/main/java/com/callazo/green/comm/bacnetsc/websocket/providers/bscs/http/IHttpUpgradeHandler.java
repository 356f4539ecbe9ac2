package com.callazo.green.comm.bacnetsc.websocket.providers.bscs.http;

import java.net.Socket;

/**
 * An {@code IHttpUpgradeHandler} is offered each HTTP request of an {@link HttpServer} that asks
 * for a protocol upgrade ("Connection: Upgrade").
 */
public interface IHttpUpgradeHandler
{
	/**
	 * Takes over the connection if the request is for this handler.
	 * @param socket the connection of the request; its headers have been read
	 * @param headers the request line and headers
	 * @param verb the protocol asked for in the Upgrade header, e.g. "websocket"
	 * @return true if the handler took the request (and the connection), false to let the next handler try
	 * @throws HttpException if the request is for this handler but malformed; the server answers with its status
	 */
	boolean handleUpgrade(Socket socket, HttpHeaders headers, String verb) throws HttpException;
}
