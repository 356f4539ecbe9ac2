package com.callazo.green.comm.bacnetsc.websocket.providers.bscs.http;

/**
 * {@code IWebSocketListener} receives the events of a {@link WebSocket}: open, text or binary
 * message, and close.
 */
public interface IWebSocketListener
{
	void onWebSocketOpen(WebSocket webSocket, String subprotocol, String path);

	/**
	 * Text and binary messages come through separate callbacks; every listener implements both.
	 */
	void onWebSocketTextMessage(WebSocket webSocket, String text);

	void onWebSocketBinaryMessage(WebSocket webSocket, byte[] data);

	void onWebSocketClose(WebSocket webSocket, int closeCode, String closeReason);
}
