/*
 * Answers incoming modem calls on one serial port for a connection in a loop. Each pass fetches
 * the modem for the port and resets it. waitForConnect then reads port text until a "connect"
 * marker appears, resetting the idle modem from time to time. On a match, handleConnection
 * connects the connection as a system-dialin service user, polls until carrier or the connection
 * is lost, then disconnects. The volatile isAlive flag, cleared by stopThread, ends both loops. A
 * CJException escaping the loop closes the port and marks the connection failed.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.ServiceUserSession;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Thread to monitor the modem for incoming calls on a passed in SerialPort
 */
class DialInSerialPortThread extends Thread
{
	private static final CJTrace trace = new CJTrace(DialInSerialPortThread.class);

	private Modem modem;
	/**
	 * volatile so that a change made by stopThread on another thread is seen by the loops in run
	 * and waitForConnect.
	 */
	private volatile boolean isAlive = true;
	private Connection conn;
	private SerialPort serialPort;
	private String portName;
    private boolean dialInOnly;
    /**
     * Period given to the CJTimer in waitForConnect between idle modem resets.
     */
    private int modemResetInterval;

	public DialInSerialPortThread(Connection conn, SerialPort serialPort, String portName, boolean dialInOnly,
                                  int modemResetInterval)
	{
		this.conn = conn;
		this.serialPort = serialPort;
		this.portName = portName;
        this.dialInOnly = dialInOnly;
        this.modemResetInterval = modemResetInterval;
	}

	@Override
	public void run()
	{
		if (trace.detail) trace.info("Starting new thread for " + conn.getName());
		try
		{
			// A pass ends either when a call finishes or when waitForConnect returns false after a
			// stop.
			while (isAlive)
			{
                // every time through the loop, reset the modem and restart monitoring
                modem = ModemManager.getModemAtPort(serialPort);
                modem.setDialInOnly(dialInOnly);
                modem.setSerialPort(serialPort);
				modem.resetModem(10);

				// wait for connect message from modem
				if(waitForConnect())
				{
					// The modem is marked CONNECTED only for the length of handleConnection.
					modem.setState(Modem.CONNECTED);

					// if connect message seen, handle the connection
					handleConnection();

					// Sets modem state to NOT_CONNECTED after a connection has been disconnected.
					modem.setState(Modem.NOT_CONNECTED);
				}
			}
		}
		catch(CJException e)
		{
			// This failure ends the thread for good: the port is closed and dropped and the
			// connection is marked failed, so listening again needs a new thread and port.
			serialPort.close();
			serialPort = null;
			conn.setState(Connection.CONNECTION_FAILED);
			String msg = "Connection Failed " + conn.getName() +" :";
			if (trace.general) trace.error(msg, e);
		}

		if (trace.detail) trace.info(conn.getName() + " thread ending..");
	}

	/**
	 *  method to wait until a "connect" message is seen from an incoming port.
	 * @return true if connect detected, false otherwise
	 * @throws ConnectionException if error is encountered
	 */
	private boolean waitForConnect() throws ConnectionException
	{
        // Text builds up across reads because "connect" can arrive split over several reads. The
        // match ignores case, so "CONN" followed by "ECT 9600" matches on the second read.
        StringBuffer strBuffer = new StringBuffer();
        CJTimer timer = new CJTimer(modemResetInterval);
        while (isAlive)
        {
            try
            {
                byte[] rawBuffer = new byte[128];
                int numBytes = serialPort.getInputStream().read(rawBuffer);
                // A read of -1 means end of stream; nothing is appended, and only the reset check
                // below runs.
                if( numBytes > -1) {
                    // The bytes are decoded with the platform default charset.
                    String msg = new String(rawBuffer, 0, numBytes);
                    if (trace.verbose)
                        trace.info("Read from serial port (" + portName + "): " + msg);
                    strBuffer.append(msg);
                    if (strBuffer.toString().toLowerCase().indexOf("connect") != -1) {
                        return true;
                    }
                 }
                if (trace.verbose)
                    trace.info("Time to reset modem : " + timer.remaining(TimeUnit.SECONDS) + " secs, buffer length : " + strBuffer.toString().length());
                // Issue modem reset command
                if (timer.expired() && !serialPort.isCD()) {
                    modem = ModemManager.getModemAtPort(serialPort);
                    modem.setDialInOnly(dialInOnly);
                    modem.setSerialPort(serialPort);
                    if (modem.resetModem(10)) {
                        timer.set(modemResetInterval);
                        strBuffer = new StringBuffer();
                    }
                }
            } catch (IOException e)
            {
                String errMsg = "Exception while reading/writing to serial port (" + portName + "): "
                        + serialPort.getName() + " : ";
                if (trace.general)
                    trace.error(errMsg, e);

                // Wrapping the error ends the wait and passes the failure up to run.
                throw new ConnectionException(errMsg + e.getMessage());
            }
        }
		// Reached only after stopThread has cleared isAlive.
		return false;
	}

	//this is a blocking call
	private void handleConnection()
	{
		// The same user object is used below to find the session to disconnect.
		ServiceUserSession user = new ServiceUserSession("system-dialin");
		try
		{
			conn.connect(user);
			try
			{
				// Polls every 2 seconds while the connection is CONNECTED and carrier is present;
				// whichever turns false first ends the wait.
				while (conn.getState() == Connection.CONNECTED
						&& serialPort.isCD())
				{
					Thread.sleep(2000); // 2.0 seconds
				}
			} catch (InterruptedException e)
			{
				// swallow the exception
			}
			// If something else has already taken the connection out of CONNECTED, no disconnect
			// is sent here.
			if (conn.getState() == Connection.CONNECTED)
			{
				if (trace.detail) trace.info("Disconnecting " + this.getName()
						+ " due to loss of CD.");
				conn.disconnect(conn.findSession(user),false);
			}
		} catch (ConnectionException e)
		{
			AuditLog.logComment(null, null,
					"Incoming connection failed to connect. See logFault for details. ",
					"");
			CJProduct
					.logFault("Incoming connection failed " + e.getMessage());

		}
	}

    void setModemConnection(Connection conn)
    {
        // Applies to the modem fetched by the most recent pass of run.
        modem.setConnection(conn);
    }

    public void stopThread()
    {
        // Only the first call acts. It clears the flag, interrupts the thread to wake the sleep in
        // handleConnection, then waits for run to return.
        if(isAlive)
        {
            isAlive = false;
            this.interrupt();
            try
            {
                this.join();
            } catch (InterruptedException e)
            {
                //nothing to do
            }
        }

    }
}
