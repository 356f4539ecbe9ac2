/*
 * Checks the CCN protocol stack against a CcnDataLinkTest loaded with byte request and response
 * mappings. startProtocol builds a binding map for the local element, starts CcnProtocol with 2000
 * timeout and 3 retries, sets a gateway binding on the same element and wraps the protocol in a
 * CcnClientHelper. runTests reads two table blocks, compares the end of each hex dump with the
 * expected text and counts mismatches. The mapping strings become byte arrays through
 * BACnetDebug.fsDataArray.
 */
package com.callazo.green.core.comm.tests;

import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.ccn.CcnAddressBinding;
import com.callazo.green.comm.ccn.CcnBuffer;
import com.callazo.green.comm.ccn.CcnClientHelper;
import com.callazo.green.comm.ccn.CcnDataLink;
import com.callazo.green.comm.ccn.CcnDataLinkTest;
import com.callazo.green.comm.ccn.CcnProtocol;
import com.callazo.green.comm.ccn.StandardCcnAddressBindingMap;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.CoreApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class CcnTestStack
{

    private static final CJTrace trace = new CJTrace(CcnTestStack.class);
	/**
	 * Built by startProtocol only after the protocol has started.
	 */
	private CcnClientHelper clientProtocol; 
	private CcnProtocol protocol;
	
	/**
	 * Does nothing if startProtocol never created a protocol; the field itself is left set.
	 */
	private void stopProtocol()
	{
		if(protocol != null)
			protocol.stop();
	}
	
	/**
	 * element is cast to a byte and used as both the binding map's element and the gateway's
	 * one-byte MAC: 0xd8 becomes (byte)0xd8 in both places.
	 */
	private void startProtocol(CcnDataLink dataLink, int element) throws CommException 
	{
		StandardCcnAddressBindingMap bindingTable = 
			new StandardCcnAddressBindingMap( "CcnTestStack", (byte)element );
		
		CJNamedIntValue timeout = new CJNamedIntValue("timeout",2000);
		CJNamedIntValue retries = new CJNamedIntValue("retries",3);
		
		this.protocol = new CcnProtocol(dataLink, bindingTable, timeout, retries);
		protocol.start();

		byte mac[] = { (byte)element };
		CcnAddressBinding binding = new CcnAddressBinding( (byte)0, 
															new Address(mac, null)) ;
		protocol.getBindingTable().setGateway(binding);
		this.clientProtocol = new CcnClientHelper(protocol);
	}	
	
	/**
	 * Never throws: a null buffer or any exception becomes a message string, which then fails the
	 * caller's endsWith check.
	 */
	private String readTable(int bus, int element, int type, int block, int instance)
	{
		try
		{
			CcnBuffer resultBuffer = clientProtocol.readTableBlock(bus, element, type, block, instance, null); 
			
			if(resultBuffer == null)
				return "Can't read Table";
			
			return BACnetDebug.tsByteArray(resultBuffer.getData(), -1);
        }
		catch(Exception e)
		{
			return "Error reading Table " + e;	
		}
	}

	/**
	 * Two request byte strings, converted in order; runTests passes them with the response array
	 * of the same length.
	 */
	private byte[][] createRequestMapping()
  	{
  		String strs[] = new String[] 
  			{ "0b ff ff 02 00 20 01 ", 
  			  "0b ff ff 01 00 13 01 ", 
			};
		
		int SIZE = strs.length;
          
		byte[][] myrequests = new byte[SIZE][];
		for(int i = 0 ; i < SIZE ; i++)
		{
			byte[] onerequest = BACnetDebug.fsDataArray(strs[i]);
			myrequests[i] = onerequest;
		}
		return myrequests;
  	}
  	
  	/**
  	 * Builds the response side the same way as createRequestMapping.
  	 */
  	public byte[][] createResponseMapping()
  	{
  		String strs[] = new String[] 
  		    { "06 00 01 02 05 00 00 ",
              "06 00 05 01 00 13 48 57 5f 49 4e 30 31 53 01 2b 0f 2b 01 48 01 00 01 00 01 22 03 00 01 06 01 00 01 00 01 90 01 00 01 00 01 00 01 00 01 00 01 ", 
			};
		
		int SIZE = strs.length;  
		
		byte[][] myrequests = new byte[SIZE][];
          
		for(int i = 0 ; i < SIZE ; i++)
		{
			byte[] onerequest = BACnetDebug.fsDataArray(strs[i]);
			myrequests[i] = onerequest;
		}
		return myrequests;
  	}
  	
  	 /**
  	  * Returns how many of the two reads mismatched, from 0 to 2.
  	  */
  	 public int runTests(boolean debug) {
        int failure = 0;

        try{
			// The same node value serves as the test link's node and as the protocol element, so
			// the stack's requests are answered by the link's own mappings.
			int myNode = 0xd8;
			CcnDataLinkTest mydl = new CcnDataLinkTest(myNode);
            mydl.init();

            startProtocol(mydl, myNode);

			byte[][] requests = createRequestMapping();
			byte[][] responses = createResponseMapping();
			
			// initialize the map so we can talk to ourselves
			mydl.initializeMappings(requests, responses);
			mydl.enableDebug(debug);

            
            // The expected text is the second response string without its leading 06 and trailing
            // space; endsWith ignores any bytes the dump carries in front of it.
            String result = readTable(85, 1, 19, 1, 1);
	        if (!result.endsWith("00 05 01 00 13 48 57 5f 49 4e 30 31 53 01 2b 0f 2b 01 48 01 00 01 00 01 22 03 00 01 06 01 00 01 00 01 90 01 00 01 00 01 00 01 00 01 00 01")){
                failure++;
            }
            
            // Likewise, this expects the first response string without its leading 06 and trailing
            // space.
            String result2 = readTable(85, 1, 32, 2, 1);  
            if(!result2.endsWith("00 01 02 05 00 00")){
                failure++;
            }

			// Only reached when startup raised no CommException.
			stopProtocol();
		} catch (CommException ce) {
            String msg = "Could not start protocol stack.  Reason: ";
            if (trace.general) trace.error(msg, ce);
            throw new CJRuntimeException(msg + ce.getMessage());
        }

		return failure;
	}

    private void loadCcnExamples(String filename) throws FileNotFoundException {

        BufferedReader reader;

        File f = new File(filename);
        if (f.exists() == false)
            return;

        reader = new BufferedReader(new FileReader(f));
        try{
            String str = reader.readLine();
            while (str != null)
            {
                str = reader.readLine();
            }
        }
        catch(IOException e)
        {

        }
        finally{
            try{
                reader.close();
            }
            catch(IOException e)
            {
            }
        }
    }

  	/**
  	 * Prints a summary of the failure count, then shuts the application down.
  	 */
  	public static void main(String[] args){
		
        CcnTestStack me = new CcnTestStack();
        int failure = me.runTests(true);

        if(failure != 0)
            System.out.println("Tests had " + failure + " failures.");
        else
            System.out.println("All Tests Passed.");

        CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
    }

}
