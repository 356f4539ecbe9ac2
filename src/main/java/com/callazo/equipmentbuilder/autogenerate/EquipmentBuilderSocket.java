/*
 * Wraps one client socket as a line-oriented text channel and also serves as the observer for a
 * generation run, so progress lines and protocol replies share one output stream. readString and
 * sendString log each line through the logger and swallow I/O errors, returning null or doing
 * nothing instead. Only the startup messages, receiveStatus and receiveError write to the client;
 * the other callbacks only log or do nothing.
 */
package com.callazo.equipmentbuilder.autogenerate;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EBServerLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class EquipmentBuilderSocket implements EquipmentBuilderServerObserver {
	
	private Socket socket;
	private BufferedReader reader;
	private PrintWriter writer;
	private EBServerLogger logger;
	
	public EquipmentBuilderSocket(Socket socket, EBServerLogger logger){
		this.logger = logger;
		// If either stream cannot be opened, the fault is logged and reader or writer stays null.
		// After that, readString returns null and sendString does nothing.
		try {
			this.socket = socket;
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	    	writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);  //makes auto flush
		} catch (IOException e) {
            CJProduct.logFault(e.getMessage(),e);
		}
	}
	
	public PrintWriter getWriter(){
		return this.writer;
	}
	
	public String readString() throws Exception{
		try{
			if (reader == null)
				return null;

	        String read;
	        // readLine returns null when the client closes its end, so a null result means either
	        // end of input or a read error.
	        read = reader.readLine();

	        logger.logMessage("Read: " + read);
	        return read;
		}
		catch(IOException e) {
			logger.logMessage("readString() " + e.getMessage());
		}
		
		return null;
	}
	
	public void sendString(String message) {
		try{
			if (writer != null){
				logger.logMessage("Write: " + message);
				// Flushing before and after println pushes any earlier buffered output out first
				// and sends this line at once, so the client can read each reply as soon as it is
				// written.
				writer.flush();
				writer.println(message);
				writer.flush();
			}
		}
		catch(Exception e){
			logger.logMessage("sendString() " + e.getMessage());
		}
	}

	public void close(){
		try {
			socket.close();
		}
		catch(IOException e){
			logger.logMessage("close() " + e.getMessage());
		}
	}

	//----------------------------------------------------
	// Observable Methods
	//----------------------------------------------------
	@Override
	public void startingUp() {
		sendString("Starting Up Services");
	}

	@Override
	public void startupComplete() {
		sendString("Services started successfully");
	}

	@Override
	public void startingLogic(String dotEquipmentFile) {
		// SUPPRESS SENDING UNLESS THERE IS AN ERROR
	}

	@Override
	public void finishedLogic(String dotEquipmentFile, boolean wasGenerated, boolean isGeneric) {
		// SUPPRESS SENDING UNLESS THERE IS AN ERROR
		logger.logMessage("finishedLogic: " + dotEquipmentFile + " wasGenerated: " + wasGenerated + " isGeneric: " + isGeneric);
	}

	@Override
	public void startingView(String viewFile) {
		// SUPPRESS SENDING UNLESS THERE IS AN ERROR
	}

	@Override
	public void finishedView(String viewFile, boolean wasGenerated, boolean isGeneric) {
		// SUPPRESS SENDING UNLESS THERE IS AN ERROR
		logger.logMessage("finishedView: " + viewFile + " wasGenerated: " + wasGenerated + " isGeneric: " + isGeneric);
	}

	@Override
	public void startingScreenFile(String bacviewFile) {
		// SUPPRESS SENDING UNLESS THERE IS AN ERROR
	}

	@Override
	public void finishedScreenFile(String bacviewFile, boolean wasGenerated, boolean isGeneric) {
		// SUPPRESS SENDING UNLESS THERE IS AN ERROR
		logger.logMessage("finishedScreenFile: " + bacviewFile + " wasGenerated: " + wasGenerated + " isGeneric: " + isGeneric);
	}

	@Override
	public void finishedDriver(String driverFile, boolean wasGenerated, boolean isGeneric) {
		// SUPPRESS SENDING UNLESS THERE IS AN ERROR
		logger.logMessage("finishedDriver: " + driverFile + " wasGenerated: " + wasGenerated + " isGeneric: " + isGeneric);
	}

	@Override
	public void shuttingDown() {
		// SUPPRESS SENDING UNLESS THERE IS AN ERROR
	}

	@Override
	public void shutdownComplete() {
		// SUPPRESS SENDING UNLESS THERE IS AN ERROR
	}

	@Override
	public void receiveStatus(String status) {
		sendString(status);
	}

	@Override
	public void receiveError(String error) {
		sendString(error);
	}

	@Override
	public boolean hasCancelled() {
		// Always reports that nothing was cancelled.
		return false;
	}

	@Override
	public void operationHasBeenCanceled() {
	}

}
