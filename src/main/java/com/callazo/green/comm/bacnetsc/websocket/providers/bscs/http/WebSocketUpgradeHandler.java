/*
 * Accepts an HTTP upgrade only when the verb is "websocket" and both the requested subprotocol
 * token and the path match; any mismatch returns false, declining it. On a match it builds a
 * server-side WebSocket with the client's key and runs its reading loop synchronously.
 */
package com.callazo.green.comm.bacnetsc.websocket.providers.bscs.http;

import com.callazo.green.comm.bacnetsc.websocket.common.Log;

import java.net.Socket;

public class WebSocketUpgradeHandler implements IHttpUpgradeHandler
{
    private static final Log log = new Log(WebSocketUpgradeHandler.class);

    private String subprotocol;
    private String path;
    private IWebSocketListener listener;
    private static int connectionNumber = 0;

    public WebSocketUpgradeHandler( String subprotocol, String path, IWebSocketListener listener )
    {
        this.subprotocol = subprotocol;
        // An empty path becomes "/" so it can match the request path, which is compared ignoring
        // case.
        this.path = path.isEmpty() ? "/" : path;
        this.listener  = listener;
    }

    @Override
    public boolean handleUpgrade( Socket socket, HttpHeaders headers, String verb ) throws HttpException
    {
        if( !verb.equalsIgnoreCase( "websocket" ) )
        {
            return false;
        }
        if( !headers.containsToken( "Sec-Websocket-Protocol", subprotocol ) )
        {
            return false;
        }
        if( !headers.getPath().equalsIgnoreCase( path ) )
        {
            return false;
        }

        String key = headers.get( "Sec-Websocket-Key" );
        // The key is required to compute the Sec-Websocket-Accept reply.
        if( key.isEmpty() )
            throw new HttpException( "400 Bad Request", "Websocket upgrade is missing Sec-Websocket-Key" );

        WebSocket webSocket = new WebSocket( "Upgrade#" + (connectionNumber++), listener, subprotocol, path, key, socket );
        // Blocks here until the connection closes, so true is returned only afterwards.
        webSocket.serverReadingLoop();

        return true;
    }
}
