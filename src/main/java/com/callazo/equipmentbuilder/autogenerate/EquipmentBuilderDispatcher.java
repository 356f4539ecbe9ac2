package com.callazo.equipmentbuilder.autogenerate;

import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EBServerLogger;
import com.callazo.salamander.common.sal.SalConnection;
import com.callazo.salamander.foundation.connection.SalConnectionException;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Listens to a client socket and runs the function requested
 * by the remote client.
 *
 * Each Dispatcher runs in its own thread.
 */
public class EquipmentBuilderDispatcher implements Runnable, EBServerConstants {

    private EquipmentBuilderSocket socket;		        //Socket to listen to
    private ServerSocket serverSocket;                  //Kept so a stop request can close the server socket
    private DiscoveryEquipmentGenerator generateFiles;          //Command pattern instance to run when the right request arrives
    private SalConnection connection;				    //The open server connection
    private EBServerLogger logger;

    public EquipmentBuilderDispatcher(EquipmentBuilderSocket socket, ServerSocket serverSocket, SalConnection connection, DiscoveryEquipmentGenerator generateCommand, EBServerLogger logger){
        this.socket = socket;
        this.serverSocket = serverSocket;
        this.connection = connection;
        this.generateFiles = generateCommand;
        this.logger = logger;
    }

    /**
     * Exactly one request is handled per connection. After the CONNECT handshake it reads one
     * request, answers it and closes the socket.
     */
    public void run(){
        try{
            //Verify that this is a valid connection request. Repeat until it is
            blockAndWaitForConnection();

            //Start Processing incoming requests
            processRequest();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Discards every line until one equals CONNECT ignoring case, pausing 100 ms after each
     * further read, then answers READY.
     */
    private synchronized void blockAndWaitForConnection() throws Exception{
        String clientRequest = socket.readString();

        while (!"CONNECT".equalsIgnoreCase(clientRequest)) {
            clientRequest = socket.readString();
            Thread.sleep(100);
        }

        //Send response to let client know were ready and waiting.
        socket.sendString(READY_RESPONSE);
    }

    /**
     * A request name matching none of these gets no answer, but the socket is still closed in
     * finally.
     */
    private synchronized void processRequest(){
        try {
            String clientRequest = socket.readString();

            if (PING_REQUEST.equalsIgnoreCase(clientRequest)) {
                handlePingRequest();
            }
            else if (START_REQUEST.equalsIgnoreCase(clientRequest)) {
                handleStartRequest();
            }
            else if (ADD_LIBRARY.equalsIgnoreCase(clientRequest)) {
                handleLibraryRequest();
            }
            else if (RENDER_REQUEST.equalsIgnoreCase(clientRequest)) {
                handleRenderingRequest();
            } else if (STOP_REQUEST.equalsIgnoreCase(clientRequest)) {
                handleStopRequest();
            }
            else if (OPEN_CONNECTION.equalsIgnoreCase(clientRequest)) {
                handleOpenConnection();
            }
            else if (CLOSE_CONNECTION.equalsIgnoreCase(clientRequest)) {
                handleCloseConnection();
            }
        }
        catch (Throwable e) {
            // Any failure, errors included, is answered with CONTINUE before the socket is closed.
            logger.logMessage(e.getMessage());
            socket.sendString(CONTINUE_RESPONSE);
        }
        finally {
            socket.close();
        }
    }

    //----------------------------------------------------------
    // Functions to Handle Add Library Requests
    //----------------------------------------------------------
    private void handleLibraryRequest(){
        AddSalLibraryCommand command = new AddSalLibraryCommand(logger);
        command.execute(connection, socket);
    }

    //----------------------------------------------------------
    // Functions to Handle Stop Requests
    //----------------------------------------------------------
    private void handleStopRequest() {
        // Closing the server socket makes accept in EquipmentBuilderServer throw, which shuts the
        // whole server down. This connection's own socket is closed by processRequest.
        socket.sendString(BYE_RESPONSE);

        try {
            serverSocket.close();
        } catch (IOException e) {
            logger.logMessage(e.getMessage());
        }
    }

    private void handleCloseConnection(){
        try {
            // This is the single connection shared by every dispatcher. It answers READY on
            // success and DENY if closing fails.
            connection.closeConnection();
            socket.sendString(READY_RESPONSE);      //Not busy anymore
        }
        catch(SalConnectionException e){
            socket.sendString(DENY_RESPONSE);
        }
    }

    //----------------------------------------------------------
    // Functions to Handle Ping Requests
    //----------------------------------------------------------
    private void handlePingRequest()
    {
        socket.sendString(READY_RESPONSE);
    }

    //----------------------------------------------------------
    // Functions to Handle Start Requests
    //----------------------------------------------------------
    private void handleStartRequest(){
        // The generator is one instance shared by all dispatchers, so setting the observer here
        // makes this client the receiver of status messages. CONTINUE is sent only after
        // startRenderer returns.
        socket.sendString(BUSY_RESPONSE);	//Send busy response back to client.
        generateFiles.setObserver(socket);
        generateFiles.startRenderer();
        socket.sendString(CONTINUE_RESPONSE);
    }

    //----------------------------------------------------------
    // Functions to Handle Rendering Requests
    //----------------------------------------------------------
    private void handleRenderingRequest(){
        // The generator carries out the rest of the exchange on this socket.
        generateFiles.execute(socket);
    }

    private void handleOpenConnection(){
        try {
            // Answers READY on success and DENY if the shared connection cannot be opened.
            connection.openConnection();
            socket.sendString(READY_RESPONSE);      //Not busy anymore
        }
        catch(SalConnectionException e){
            socket.sendString(DENY_RESPONSE);
        }
    }
}
