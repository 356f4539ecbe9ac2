package com.callazo.green.comm.bacnetsc.websocket.providers.bscs.http;

import com.callazo.green.comm.bacnetsc.websocket.ProxyHelper;
import com.callazo.green.comm.bacnetsc.websocket.common.Formatting;
import com.callazo.green.comm.bacnetsc.websocket.common.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * This class implements both a "client" and a "server" version of a WebSocket endpoint.
 *   client version: part of creating a client connection to a WebSocket server
 *   server version: part of an upgrade of an http connection to a websocket connection
 * Both versions read and parse a WebSocket data stream, constructing data frames into
 * messages before passing them to the user. They also assemble outgoing messages into data
 * frames before passing them to the Java TCP socket for transmission.
 */
public class WebSocket
{
    private static final Log log = new Log(WebSocket.class);

    public static final int WS_CLOSE_UNINITIALIZED = 0;
    public static final int WS_CLOSE_NORMAL        = 1000;    // normal request completion
    public static final int WS_CLOSE_GOING_AWAY    = 1001;    // browser navigating away from the current document
    public static final int WS_CLOSE_PROTO_ERROR   = 1002;    // protocol error received
    public static final int WS_CLOSE_WRONG_TYPE    = 1003;    // unsupported data type
    public static final int WS_CLOSE_RESERVED      = 1004;    // reserved
    public static final int WS_CLOSE_NONE_GIVEN    = 1005;    // no value received in close event
    public static final int WS_CLOSE_UNEXPECTED    = 1006;    // connection abnormally terminated
    public static final int WS_CLOSE_BAD_DATA      = 1007;    // binary on a SOCKETSTREAMING socket
    public static final int WS_CLOSE_POLICY        = 1008;    // seems to be a generic name
    public static final int WS_CLOSE_TOO_BIG       = 1009;    // message too large a data message to handle
    public static final int WS_CLOSE_CLIENT_SAD    = 1010;    // could not negotiate required extension(s)
    public static final int WS_CLOSE_SERVER_BARF   = 1011;    // internal error prevented completing request
    public static final int WS_CLOSE_BAD_CERT      = 1012;    // TLS handshake

    // Private, non-standard (but legal) close codes
    public static final int WS_CLOSE_LOCALLY_CLOSED = 4000;   // websocket was closed locally
    public static final int WS_CLOSE_CONNECT_FAILED = 4001;   // connect failed

    /**
     * Used only to label log lines and the client reading thread.
     */
    private final String        name;
    /**
     * True on the client side, which must mask every frame it sends; the server side sends
     * unmasked frames.
     */
    private final boolean       masked;
    private final String        subprotocol;
    private       String        path        = "/";
    /**
     * Sec-WebSocket-Key of the handshake. The server constructor supplies it, and each client
     * handshake generates a fresh one.
     */
    private       String        key;

    private       IWebSocketListener listener;
    private       String        host        = "";
    /**
     * connect() replaces these; a URI without an explicit port still gets 443, with or without
     * SSL.
     */
    private       int           port        = 443;
    private       int           timeout     = 4000;
    private       Socket        socket;
    private       SSLContext    sslContext;

    private       String[]      sslEnabledProtocols;
    private       String[]      sslEnabledCipherSuites;

    /**
     * Written by the reading thread and read by callers on other threads, hence volatile.
     */
    private volatile boolean    connected   = false;
    /**
     * Stays WS_CLOSE_UNINITIALIZED until a close frame arrives or close() runs. Values 1000–1999
     * came from the peer; 4000 and up are set locally.
     */
    private volatile int        closeCode   = WS_CLOSE_UNINITIALIZED;
    private volatile String     closeReason = "";

    private static int          threadNumber = 0;

    private ProxyHelper proxyHelper = null;

    /**
     * messageOpcode and messagePayload hold the last complete message built by readMessage(); the
     * frame* fields hold only the current frame.
     */
    private int                 messageOpcode;
    private byte[]              messagePayload;
    /**
     * Not a wire value: readFrame() leaves it when the stream ended or failed before a header
     * byte.
     */
    private static final int    OPCODE_NONE                 = -1;
    private static final int    OPCODE_CONTINUE             = 0;
    private static final int    OPCODE_TEXT                 = 1;
    private static final int    OPCODE_BINARY               = 2;
    private static final int    OPCODE_CLOSE                = 8;
    private static final int    OPCODE_PING                 = 9;
    private static final int    OPCODE_PONG                 = 10;

    /**
     * These are byte constants, so FIN_MASK and MASK_MASK sign-extend to 0xFFFFFF80 in int
     * expressions. ANDed with a read value of 0–255, or written through write(int), which keeps
     * only the low eight bits, they act as 0x80.
     */
    private static final byte   FIN_MASK    = (byte) 0x80;
    private static final byte   RSV_MASK    = 0x70;
    private static final byte   OPCODE_MASK = 0x0f;
    private static final byte   MASK_MASK   = (byte) 0x80;
    private static final byte   LENGTH_MASK = 0x7f;

    /**
     * Construct a websocket used in a server socket
     * @param listener The application's implementation of IWebsocketListener.
     * @param socket This underlying Java socket for the client/server communication.
     */
    public WebSocket( String name, IWebSocketListener listener, String subprotocol, String path, String key, Socket socket )
    {
        this.name        = name;
        this.listener    = listener;
        this.socket      = socket;
        this.subprotocol = subprotocol;
        this.path        = path;
        this.key         = key;

        // Server-to-client frames are never masked (RFC 6455, 5.1).
        masked           = false;

        log.trace( "Creating server socket " + name + " on socket " + socket + " for " + listener );
    }

    /**
     * Construct a websocket used in a client socket
     * @param name The name for this client (used for logging only).
     * @param listener The application's implementation of IWebsocketListener.
     * @param subprotocol The name of the subprotocol to require be negotiated with the server.
     * @param sslContext The security context to use in making the SSL/TLS connection.
     * @param sslEnabledProtocols SSL/TLS protocol versions to allow/require during protocol negotiations.
     * @param sslEnabledCipherSuites SSL/TLS cipher suites to allow/require during protocol negotiations.
     * Note: Java chooses the protocol and suite in common having the highest numerical value, and one must keep
     * the format rules in mind (such as a suite including an ECDHE cipher being added to the list before any
     * that might include a DH cipher); it is easy to see how the selections arrived at. Most versions of Java
     * don't support all possible suites or protocols; see the doc for javax.net.ssl.SSLEngine if curious.
     */
    public WebSocket( String name,
                      IWebSocketListener listener,
                      String subprotocol,
                      SSLContext sslContext,
                      String[] sslEnabledProtocols,
                      String[] sslEnabledCipherSuites )
    {
        this.name          = name;
        this.listener      = listener;
        this.subprotocol   = subprotocol;
        this.sslContext    = sslContext;

        this.sslEnabledProtocols   = sslEnabledProtocols;
        this.sslEnabledCipherSuites = sslEnabledCipherSuites;

        masked = true;      // all client-to-server messages are masked (RFC6455, 6.1)
        
        log.trace( "Creating client socket " + name + " for " + listener );
    }

    public void setListener( IWebSocketListener listener )
    {
        this.listener = listener;
    }

    /**
     * Close this websocket locally, without sending a close frame to the peer.
     */
    public void close()
    {
        try
        {
            if( socket != null )    // skip it if not created yet
                socket.close();
        }
        catch( IOException e )
        {
            // The finally block still runs after this return, so the fields are reset even when
            // closing the socket throws.
            return;
        }
        finally
        {
            // Dropping the streams makes readFrame() and writeFrame() wrap the next socket's
            // streams instead of reusing these.
            bin = null;
            bout = null;
            connected = false;
            // Marks the close as local, overwriting any code received from the peer.
            closeCode = WS_CLOSE_LOCALLY_CLOSED;
        }
    }

    /**
     * Close the websocket, with a specific closeCode and closeReason.
     * @param closeCode as defined in the websocket protocol
     * @param closeReason typically user-readable text
     */
    public void close( int closeCode, String closeReason )
    {
        // The payload is the code as two big-endian bytes followed by the UTF-8 reason; 1000 with
        // "bye" gives 03 E8 62 79 65. closeReason must not be null. The frame is sent before
        // close(), because close() drops the output stream.
        writeFrame( OPCODE_CLOSE, true, masked, appendArray( new byte[] { (byte) (closeCode >> 8), (byte) (closeCode & 0xff) }, closeReason.getBytes( StandardCharsets.UTF_8 ) ) );
        close();
    }

    /**
     * Write raw binary data to the websocket.
     * @param bytes The data to write.
     */
    public void write( byte[] bytes )
    {
        writeFrame( OPCODE_BINARY, true, masked, bytes );
    }

    /**
     * Write text to the websocket, encoding using UTF-8.
     * @param s The text to write.
     */
    public void write( String s )
    {
        writeFrame( OPCODE_TEXT, true, masked, s.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * @return true if the websocket is connected.
     */
    public boolean isConnected()
    {
        // Needs both a connected TCP socket and a finished upgrade handshake; the socket alone is
        // connected before the 101 exchange.
        return socket != null && socket.isConnected() && connected;
    }

    /**
     * @return true if the websocket is closed.
     */
    public boolean isClosed()
    {
        return socket == null || socket.isClosed();
    }

    /**
     * Determine if the socket was close by the remote peer in an orderly fashion
     * @return true if the closeCode is within the range returned by the remote peer
     */
    public boolean isClosedRemotely()
    {
        // Protocol codes from the peer lie in 1000–1999. The private codes 4000 and 4001 and the
        // initial 0 fall outside.
        return closeCode >= WS_CLOSE_NORMAL && closeCode <= 1999;
    }

    /**
     * @return the IP address and port that the websocket is connected to.
     */
    public SocketAddress getRemoteAddress()
    {
        return socket != null ? socket.getRemoteSocketAddress() : null;
    }

    /**
     * @return The closeCode of this websocket (per the WebSockets protocol, or one of the private codes).
     */
    public int getCloseCode()
    {
        return closeCode;
    }

    /**
     * @return The closeReason set by the remote peer.
     */
    public String getCloseReason()
    {
        return closeReason;
    }

    /**
     * @return the subprotocol negotiated with the server.
     */
    public String getSubprotocol()
    {
        return subprotocol;
    }

    /**
     * If the http connection needs to go through a web proxy to be upgraded to websockets set the proxy helper.
     * @param proxyHelper Helper for web proxy connectivity
     */
    public void setProxyHelper( ProxyHelper proxyHelper )
    {
        this.proxyHelper = proxyHelper;
    }

    /**
     * @return the SSLSession of this websocket, or null if this non-SSL.
     */
    public SSLSession getSSLSession()
    {
        if( socket instanceof SSLSocket )
            return ((SSLSocket)socket).getSession();
        return null;
    }

    //******************************************************************************************************************
    /**
     * Server loop, run synchronously by the owner of the socket to read requests from the client.
     */
    public void serverReadingLoop()
    {
        // Runs on the caller's thread and returns only after the connection ends.
        log.debug( name + " starting server reading loop for socket " + socket + " with key = " + key );

        for(;;)
        {
            // The first pass answers the upgrade request with 101; every later pass reads one
            // message.
            if( !connected )
            {
                HttpServer.writeResponse( socket, "101 Switching Protocols", null, new String[] {
                    "Connection: Upgrade",
                    "Upgrade: websocket",
                    "Sec-Websocket-Accept: " + makeWebsocketAcceptValue( key ),
                    "Sec-Websocket-Protocol: " + subprotocol } );
                // Set before onWebSocketOpen so isConnected() is already true inside the callback.
                connected = true;

                log.debug( name + " server reading loop thinks it's connected" );
                listener.onWebSocketOpen( this, subprotocol, path );
            }
            else
            {
                try
                {
                    log.debug( name + " server reading loop waiting for data" );
                    readMessage();
                    if( messageOpcode == OPCODE_TEXT )
                    {
                        log.debug( name + " received text data '" + Formatting.limitedString( new String( messagePayload, StandardCharsets.UTF_8 ), 120 ) + "'" );
                        listener.onWebSocketTextMessage( this, new String( messagePayload, StandardCharsets.UTF_8 ) );
                    }
                    else if( messageOpcode == OPCODE_BINARY )
                    {
                        log.debug( name + " received binary data (server read) [" + Formatting.toHex( messagePayload, 100 ) + "]" );
                        listener.onWebSocketBinaryMessage( this, messagePayload );
                    }
                    else if( messageOpcode == OPCODE_CLOSE )
                    {
                        // Only a close frame from the peer reaches onWebSocketClose below, with
                        // the received code still in closeCode.
                        log.debug( name + " received remote close code " + closeCode + " with reason " + closeReason );
                        connected = false;
                    }
                }
                catch ( IOException e )
                {
                    // Still WS_CLOSE_UNINITIALIZED when the stream simply ended. A read error
                    // inside readFrame() has already set WS_CLOSE_LOCALLY_CLOSED through close().
                    if( closeCode == WS_CLOSE_UNINITIALIZED )
                        log.error( name + " Unexpected closing: " + e.getLocalizedMessage() );
                    else
                        log.info( name + " closeCode=" + closeCode + ", closeReason=" + closeReason );
                    // This path returns without calling the listener's onWebSocketClose.
                    close();
                    connected = false;
                    return;
                }
            }
            // A close frame clears connected and falls through, so the listener is notified once.
            if( connected ) continue;

            listener.onWebSocketClose( this, closeCode, closeReason );
            return;
        }
    }

    /**
     * Does the work to create the socket if we have a proxy
     * @param serverUri - The URI describing the server with the proxy
     * @param timeout - How long to wait for a proxy timeout
     * @return the new socket
     * @throws IOException if there is a problem
     */
    private Socket connectWithProxy( URI serverUri, int timeout ) throws IOException
    {
        // The helper decides per URI whether a proxy applies; a null Proxy means a direct
        // connection.
        Proxy proxy = proxyHelper.getProxyForServer( serverUri );
        if( proxy != null )
        {
            socket = proxyHelper.createSocketWithProxy( serverUri, proxy, timeout );    // Socket with proxy
        }
        else
        {
            // No proxy, regular secure socket
            socket = sslContext.getSocketFactory().createSocket();
        }
        return socket;
    }

    /**
     * Connect to a server at a specific endpoint. This creates a new socket in the client.
     * This method returns without doing any work; the connect is done asynchronously in a thread.
     * The end of the connect can be detected by a call to the listener's onWebSocketOpen and onWebSocketClose
     * methods.
     * @param endpoint The URI for the server.
     * @param timeout The ammout of time to wait for the connect to complete.
     */
    public void connect( URI endpoint, int timeout ) throws IOException
    {
        // Reconnecting on the same object closes the old socket and drops its streams first.
        if( socket != null )
        {
            try
            {
                socket.close();
            }
            catch( IOException e )
            {
                // tried to close it, no other options if fails to close
            }
        }
        bin = null;
        bout = null;

        this.timeout = timeout;
        connected = false;
        host = endpoint.getHost();
        path = endpoint.getPath();
        if( path.isEmpty() ) path = "/";
        port = endpoint.getPort();
        if( port == -1 ) port = 443;

        if( sslContext != null )        // If SSL is enabled
        {
            if( proxyHelper != null )
            {
                // Use the Proxy
                log.debug( name + " using proxy to connect to: " + host + ": " + port + "." );
                socket = connectWithProxy( endpoint, timeout );
            }
            else
            {
                socket = sslContext.getSocketFactory().createSocket();
            }
            // The cast requires the proxy helper to return an SSLSocket as well.
            SSLParameters sslParameters = ((SSLSocket) socket).getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm( null ); // disable server name verification
            sslParameters.setCipherSuites( sslEnabledCipherSuites );
            sslParameters.setProtocols( sslEnabledProtocols );
            sslParameters.setEndpointIdentificationAlgorithm( null ); // disable name verification
            ((SSLSocket) socket).setSSLParameters( sslParameters );
        }
        else
        {
            socket = new Socket();
        }
        socket.setKeepAlive( true );

        // The connect itself happens on the new thread, so this returns with the socket usually
        // still unconnected.
        new Thread( this::clientReadingLoop ).start();
    }

    // Only run by a client socket!
    private void clientReadingLoop()
    {
        // threadNumber is shared by all instances and numbers each client thread in its name.
        Thread.currentThread().setName( name + "-client#" + threadNumber++ );

        log.debug( name + " client reading loop attempting connect on " + socket );

        // A socket from the proxy helper may already be connected; only an unconnected one is
        // connected here, with the timeout in milliseconds.
        if( !socket.isConnected() )
        {
            try
            {
                socket.connect( new InetSocketAddress( host, port ), timeout );
            }
            catch ( IOException e )
            {
                log.debug( name + " client reading loop failed to connect on " + socket + ": " + e.getMessage() );
                listener.onWebSocketClose( this, WS_CLOSE_CONNECT_FAILED, "connect exception: " + e.getMessage() );
                return;
            }
        }

        if( !socket.isConnected() )
        {
            log.debug( name + " client reading loop failed to connect on " + socket );
            listener.onWebSocketClose( this, WS_CLOSE_CONNECT_FAILED, "didn't connect" );
            return;
        }

        log.debug( name + " starting reading loop for socket " + socket );

        for(;;)
        {
            if( !connected )
            {
                try
                {
                    // RFC 6455 requires a random 16-byte nonce; base64 turns it into a
                    // 24-character key, new on every handshake.
                    byte[] keyBytes = new byte[16];
                    randomizer.nextBytes( keyBytes );
                    key = Base64.getEncoder().encodeToString( keyBytes );
                    HttpServer.writeRequest( socket, host, "GET " + path,
                        "Connection: Upgrade",
                        "Upgrade: websocket",
                        "Sec-Websocket-Version: 13",
                        "Sec-Websocket-Key: " + key,
                        "Sec-Websocket-Protocol: " + subprotocol
                    );
                    HttpHeaders headers = HttpServer.readHeaders( socket );

                    // Check for mandatory stuff
                    if( !headers.containsToken( "Connection", "upgrade" ) )
                        throw new Exception( "Connection header must contain \"Upgrade\"; received '" + headers.get( "Connection" ) + "'");
                    if( !headers.containsToken( "Upgrade", "websocket" ) )
                        throw new Exception( "Upgrade header must contain \"websocket\"; received '" + headers.get( "Upgrade" ) + "'" );
                    if( !headers.valueMatches( "Sec-WebSocket-Protocol", subprotocol ) )
                        throw new Exception( "Sec-WebSocket-Protocol does not match; require '" + subprotocol + "', recieved '" + headers.get( "Sec-WebSocket-Protocol" ) + "'" );
                    // The accept value must equal the SHA-1 of this request's key plus the fixed
                    // GUID, which shows the server answered this very handshake.
                    if( !headers.get( "Sec-WebSocket-Accept" ).equals( makeWebsocketAcceptValue( key ) ) )
                        throw new Exception( " Sec-WebSocket-Accept from server is wrong, expected '" + makeWebsocketAcceptValue( key ) + "', received '" + headers.get( "Sec-WebSocket-Accept" ) + "'" );

                    log.debug( name + " received upgrade response, accept = " + headers.get( "Sec-WebSocket-Accept" ) );

                    connected = true;
                    listener.onWebSocketOpen( this, subprotocol, path );
                }
                catch( Exception e )
                {
                    log.error( name + " Websocket upgrade response received from server is wrong: " + e.getMessage() );
                    connected = false;
                    close();
                    listener.onWebSocketClose( this, WS_CLOSE_LOCALLY_CLOSED, e.getMessage() );
                    return;
                }
            }
            else
            {
                try
                {
                    readMessage();
                    if( messagePayload == null )
                    {
                        log.error( "received null payload" );
                    }
                    else if( messageOpcode == OPCODE_TEXT )
                    {
                        log.debug( name + " received text data '" + Formatting.limitedString( new String( messagePayload, StandardCharsets.UTF_8 ), 120 ) + "'" );
                        listener.onWebSocketTextMessage( this, new String( messagePayload, StandardCharsets.UTF_8 ) );
                    }
                    else if( messageOpcode == OPCODE_CLOSE )
                    {
                        log.debug( name + " received remote close code " + closeCode + " with reason " + closeReason );
                        connected = false;
                    }
                    else
                    {
                        // readMessage() returns only text, binary or close, so this branch is
                        // binary.
                        log.debug( name + " received binary data (client read) [" + Formatting.toHex( messagePayload, 100 ) + "]" );
                        listener.onWebSocketBinaryMessage( this, messagePayload );
                    }
                }
                catch ( IOException e )
                {
                    log.info( name + " CLOSING: " + e.getLocalizedMessage() );
                    close();
                    connected = false;
                    return;
                }
            }
            if( !connected )
                break;
        }

        // Reached only after a close frame; read errors return above without calling the listener.
        listener.onWebSocketClose( this, closeCode, closeReason );
    }

    //******************************************************************************************************************

    public static String makeWebsocketAcceptValue( String websocketKey )
    {
        // The GUID is fixed by RFC 6455; any other string breaks the handshake with every peer.
        String concatenation = websocketKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
        try
        {
            MessageDigest md = MessageDigest.getInstance( "SHA-1" );
            byte[] digest = md.digest( concatenation.getBytes( StandardCharsets.UTF_8 ) );
            return new String( Base64.getEncoder().encode( digest ), StandardCharsets.UTF_8 );
        }
        catch( NoSuchAlgorithmException e )
        {
            log.implementation( "Missing MessageDigest.getInstance(\"SHA-1\")" );
            // Contains '<', which no base64 result has, so a client handshake compared against it
            // always fails.
            return "<internal-error>";
        }
    }

    //******************************************************************************************************************

    public void readMessage() throws IOException
    {
        for(;;)
        {
            readFrame();

            switch( frameOpcode )
            {
                case OPCODE_NONE:
                    // readFrame() leaves OPCODE_NONE at end of stream before a header byte, or
                    // after an I/O error.
                    throw new IOException( "Received EOT" );

                case OPCODE_CLOSE:
                    messageOpcode = frameOpcode;
                    messagePayload = framePayload;
                    if( messagePayload != null && messagePayload.length > 0 )
                    {
                        try
                        {
                            // Big-endian: payload 03 E9 gives 1001. A one-byte payload throws on
                            // [1] and is reported as "Bad/short payload".
                            closeCode = ((messagePayload[0] & 0xff) << 8) | (messagePayload[1] & 0xff);
                            closeReason = "";
                            if( messagePayload.length > 2 )
                                closeReason = new String( Arrays.copyOfRange( messagePayload, 2, messagePayload.length ), StandardCharsets.UTF_8 );
                        }
                        catch( ArrayIndexOutOfBoundsException e )
                        {
                            closeCode = WS_CLOSE_LOCALLY_CLOSED;
                            closeReason = "Bad/short payload";
                        }
                    }
                    else
                    {
                        // An empty close payload maps to 1005, the code for "no code received".
                        closeCode = WS_CLOSE_NONE_GIVEN;
                        closeReason = "no reason";
                    }
                    break;

                case OPCODE_PING:
                    // Reflect the ping back right away as a pong.
                    writeFrame( OPCODE_PONG, true, masked, framePayload );
                    continue;

                case OPCODE_TEXT:
                case OPCODE_BINARY:
                    messageOpcode = frameOpcode;
                    messagePayload = framePayload;
                    // First fragment of a fragmented message; CONTINUE frames append to it until
                    // FIN is set.
                    if( !frameFin ) continue;
                    break;

                case OPCODE_CONTINUE:
                    if( messagePayload == null )
                        throw new IOException( "Received OPCODE_CONTINUE without a start" );
                    messagePayload = appendArray( messagePayload, framePayload );
                    if (!frameFin)
                        continue;
                    break;

                default:
                    // Other frames (such as pongs) are ignored
                    continue;
            }

            // If we get to here either a full message has been read, or it's an OPCODE_CLOSE
            break;
        }
    }

    // Created once and shared by all websockets for generating masking keys.
    private static final SecureRandom randomizer = new SecureRandom();

    private int          frameOpcode;
    private byte[]       framePayload;
    private boolean      frameFin;

    /**
     * Created lazily on first use and dropped by close() and connect().
     */
    private BufferedInputStream  bin;
    BufferedOutputStream bout;

    /**
     * One state per header field in wire order. STATE_COMPLETE stops reading right after the last
     * byte, so the next frame's bytes stay buffered.
     */
    private enum State
    {
        STATE_FIN_AND_OPCODE,
        STATE_MASK_AND_LENGTH,
        STATE_LENGTH_EXT_1,
        STATE_LENGTH_EXT_2,
        STATE_MASK,
        STATE_PAYLOAD,
        STATE_COMPLETE
    }
    /**
     * Reads exactly one frame into frameOpcode, frameFin and framePayload, with payloads up to
     * 65535 bytes. Never throws: errors close the socket and leave OPCODE_NONE.
     */
    private void readFrame()
    {
        try
        {
            // per websocket header format
            boolean      frameMask = false;
            int          frameLength = 0;

            // counts and settings
            State        frameState = State.STATE_FIN_AND_OPCODE;
            frameOpcode = OPCODE_NONE;
            framePayload = null;
            byte[]       maskingKey = new byte[4];
            int          payloadIndex = 0;
            int         maskingKeyIndex = 0;

            if( bin == null )
                bin = new BufferedInputStream( socket.getInputStream() );

            for(;;)
            {
                int b;
                // -1 ends the loop at any point; before the first byte, frameOpcode stays
                // OPCODE_NONE.
                if( (b = bin.read()) == -1 )
                    break;

                switch( frameState )
                {
                    case STATE_FIN_AND_OPCODE:
                        frameFin = (b & FIN_MASK) != 0;
                        // No extension is negotiated, so any set RSV bit is a protocol error.
                        if( (b & RSV_MASK) != 0 )
                            throw new IOException( "Reserved bits are not zero" );
                        frameOpcode = b & OPCODE_MASK;
                        frameState  = State.STATE_MASK_AND_LENGTH;
                        break;

                    case STATE_MASK_AND_LENGTH:
                        frameMask   = (b & MASK_MASK) != 0;
                        // A 7-bit length of 0–125 is the length itself, 126 means a 16-bit length
                        // follows, and 127 means a 64-bit one, which is rejected.
                        frameLength = b & LENGTH_MASK;
                        // A masked zero-length frame still carries four key bytes that must be
                        // consumed.
                        if( frameLength == 0 )
                            frameState = frameMask ? State.STATE_MASK : State.STATE_COMPLETE;
                        else if( frameLength <= 125 )
                            frameState = frameMask ? State.STATE_MASK : State.STATE_PAYLOAD;
                        else if( frameLength == 126 )
                            frameState = State.STATE_LENGTH_EXT_1;
                        else
                            throw new IOException( "Length extension beyond 65535 not supported" );
                        break;

                    case STATE_LENGTH_EXT_1:
                        // Example: extended bytes 01 2C give 300.
                        frameLength = (b & 0xff) << 8;
                        frameState  = State.STATE_LENGTH_EXT_2;
                        break;

                    case STATE_LENGTH_EXT_2:
                        frameLength = frameLength + (b & 0xff);
                        frameState  = frameMask ? State.STATE_MASK : (frameLength == 0 ? State.STATE_COMPLETE : State.STATE_PAYLOAD);
                        break;

                    case STATE_MASK:
                        maskingKey[maskingKeyIndex] = (byte) (b & 0xff);
                        if( ++maskingKeyIndex == 4 )
                            frameState = frameLength == 0 ? State.STATE_COMPLETE : State.STATE_PAYLOAD;
                        break;

                    case STATE_PAYLOAD:
                        if( framePayload == null )
                            framePayload = new byte[frameLength];
                        // Each byte is XORed with the key byte at index mod 4; payload byte 5 uses
                        // maskingKey[1].
                        framePayload[payloadIndex] = (byte) (frameMask ? (b ^ maskingKey[payloadIndex % 4]) : b);
                        if( ++payloadIndex == frameLength )
                            frameState = State.STATE_COMPLETE;
                        break;
                }

                if( frameState == State.STATE_COMPLETE )
                    break;
            }
        }
        catch( IOException e )
        {
            // someone closed it on us
            frameOpcode = OPCODE_NONE;
            // close() also sets closeCode to WS_CLOSE_LOCALLY_CLOSED.
            close();
        }

        // A frame without payload yields an empty array, never null.
        if( framePayload == null )
            framePayload = new byte[0];
    }

    /**
     * Synchronized because pongs from the reading thread and writes from callers would otherwise
     * interleave bytes of two frames.
     */
    public synchronized void writeFrame( int opcode, boolean fin, boolean masked, byte[] payload )
    {
        // Before connect() there is no socket; the call only marks this websocket closed.
        if( socket == null )
        {
            close();
            return;
        }

        try
        {
            if( bout == null )
                bout = new BufferedOutputStream( socket.getOutputStream() );
            BufferedOutputStream out = bout;
            // A final text frame starts with 0x81, binary with 0x82, close with 0x88.
            out.write( fin ? (opcode | FIN_MASK) : opcode );
            int payloadLen = payload.length;
            byte[] maskingKey = new byte[4];

            // A payload of 125 takes one length byte; 300 gives 7E 01 2C; 70000 gives 7F 00 00 00
            // 00 00 01 11 70. When masked, the mask bit is set in the first length byte.
            if( payloadLen <= 125 )
            {
                out.write( masked ? (payloadLen | MASK_MASK) : payloadLen );
            }
            else if( payloadLen < 65536 )
            {
                out.write( masked ? (126 | MASK_MASK) : 126 );
                out.write( payloadLen >> 8 & 0xff );
                out.write( payloadLen & 0xff );
            }
            else
            {
                out.write( masked ? (127 | MASK_MASK) : 127 );
                out.write( 0 );
                out.write( 0 );
                out.write( 0 );
                out.write( 0 );
                out.write( payloadLen >> 24 & 0xff );   // most significant four bytes would have values only if longer than 4 billion
                out.write( payloadLen >> 16 & 0xff );
                out.write( payloadLen >> 8 & 0xff );
                out.write( payloadLen & 0xff );
            }

            if( masked )
            {
                // A fresh key for each frame, sent big-endian after the length and before the
                // payload.
                int maskingKeyValue = randomizer.nextInt();
                maskingKey[0] = (byte) (maskingKeyValue >> 24 & 0xff);
                maskingKey[1] = (byte) (maskingKeyValue >> 16 & 0xff);
                maskingKey[2] = (byte) (maskingKeyValue >> 8 & 0xff);
                maskingKey[3] = (byte) (maskingKeyValue & 0xff);

                for( int i = 0; i < 4; ++i )
                    out.write( maskingKey[i] );
            }

            // The masked parameter, not the field, decides masking here: payload[i] is XORed with
            // maskingKey[i % 4].
            for( int payloadIndex = 0; payloadIndex < payload.length; ++payloadIndex )
                out.write( masked ? (payload[payloadIndex] ^ maskingKey[payloadIndex % 4]) : payload[payloadIndex] );

            out.flush();
        }
        catch ( IOException e )
        {
            // Write failures close the socket; callers get no exception.
            log.debug( name + " CLOSING because " + e.getLocalizedMessage() );
            close();
        }
    }

    /**
     * Returns a new array; neither input is changed.
     */
    private byte[] appendArray( byte[] array1, byte[] array2 )
    {
        byte[] newArray = Arrays.copyOf( array1, array1.length + array2.length );
        System.arraycopy( array2, 0, newArray, array1.length, array2.length );
        return newArray;
    }
}
