package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The purpose of this class is to help to debug the application by turing on
 * trace related output for the Ajax gateway. It is meant to be a developer only tool.
 *
 */
public class Ajaxdebug extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();

	static
	{
		info.userType    = CoreProcInfo.USERTYPE_DEVELOPER;
		info.helpType    = CoreProcInfo.HELPTYPE_DEVELOPER;
		info.description = "Allows the content of the ajax message traffic to be captured to a file or the console.";
        info.usage       = "Ajaxdebug [on|clear|off|request|response|betwixt] [filename|stdout]" +
	    		           "Ajaxdebug id <realmid>  - limits the debug messages to just the realm id you are interested in";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	/**
	 * One capture setting per message kind; a null contentStream means that kind is not being
	 * captured.
	 */
	private static class CaptureData
	{
        public OutputStream contentStream;
        public String fileName;
        public String realmId;
	}

    /**
     * Indexes into captureTable; the order request, response, betwixt must match the array
     * entries.
     */
    private static int REQUEST_INDEX = 0;
    private static int RESPONSE_INDEX = 1;
    private static int BETWIXT_INDEX = 2;

	/**
	 * Static and shared by every session, so settings made by one user affect all later Ajax
	 * traffic until turned off.
	 */
	static CaptureData[] captureTable = {
		                                 new CaptureData(),
		                                 new CaptureData(),
		                                 new CaptureData()
	                                    };
	
	/**
	 * Determines if the ajax request messages are being captured and 
     * if the realm id is matched returns a stream. If it should not be captured
     * it returns null.
	 * @return - either the capture stream or null.
	 */
	public static OutputStream getRequestOutputStream(String messageTypeId)
	{
        // A null realmId captures every message; otherwise only an exact match is captured and
        // anything else gets null.
        if ((captureTable[REQUEST_INDEX].realmId != null) &&
            (! captureTable[REQUEST_INDEX].realmId.equals(messageTypeId)))
        {
            return null;
        }

		return captureTable[REQUEST_INDEX].contentStream;
	}

    /**
     * Determines if the ajax response messages are being captured and
     * if the realm id is matched returns a stream. If it should not be captured
     * it returns null.
     * @return - either the capture stream or null.
     */
    public static OutputStream getResponseOutputStream(String realmId)
    {
        if ((captureTable[RESPONSE_INDEX].realmId != null) &&
            (! captureTable[RESPONSE_INDEX].realmId.equals(realmId)))
        {
            return null;
        }

        return captureTable[RESPONSE_INDEX].contentStream;
    }

    /**
     * Determines if the ajax betwixt messages are being captured and
     * if the realm id is matched returns a stream. If it should not be captured
     * it returns null.
     * @return - either the capture stream or null.
     */
    public static OutputStream getBetwixtOutputStream(String realmId)
    {
        if ((captureTable[BETWIXT_INDEX].realmId != null) &&
            (! captureTable[BETWIXT_INDEX].realmId.equals(realmId)))
        {
            return null;
        }

        return captureTable[BETWIXT_INDEX].contentStream;
    }
	
	/**
	 * This method does the actual work of this class.
	 */
	public int builtinMain()
	{
		try
		{
            // An empty argument falls through to the branch that sends all three kinds to
            // System.out.
            String subcommand = nextStringArg("");
            return setAjaxOptions(subcommand);
		}
		catch (Exception e)
		{
			stdout.println("Exception occured:" + e.toString());
		}

		return 2;
	}

	private int setAjaxOptions(String command)
	{
        int captureIndex = -1;
        String messageTypeId   = null;
        // Subcommands are matched case-insensitively, but the "clear" target below is compared
        // case-sensitively.
        command = command.toLowerCase();

        if (command.equals("request"))
        {
            captureIndex = REQUEST_INDEX;
        }
        else
        if (command.equals("response"))
        {
            captureIndex = RESPONSE_INDEX;
        }
        else
        if (command.equals("betwixt"))
        {
            captureIndex = BETWIXT_INDEX;
        }
        else
        if (command.equals("id"))
        {
            messageTypeId = nextStringArg("");
        }

        if (captureIndex != -1)
        {
            // Defaults to "stdout" when no file name is given; the realmId of this entry is left
            // unchanged.
            captureTable[captureIndex].fileName = nextStringArg("stdout");
            // The previous stream is closed before being replaced so a file handle is not leaked.
            turnoff(captureTable[captureIndex].contentStream);

            if (captureTable[captureIndex].fileName.equalsIgnoreCase("stdout"))
            {
                captureTable[captureIndex].contentStream = System.out;
            }
            else
            {
                try
                {
                    File capFile = new File(captureTable[captureIndex].fileName);
                    // Refuses a file outside the product base directory or without the ".text"
                    // extension.
                    assertDescendencyAndExtension(CJProductDirectories.getBaseDir(), ".text",capFile);
                	// If the file cannot be opened the exception is ignored and the stream stays
                	// closed; writes to it will then fail.
                	captureTable[captureIndex].contentStream = new FileOutputStream(capFile);
                }
                catch (FileNotFoundException ignore)
                {
                }
            }
        }
        else if ((command.length() == 0) || command.equals("id"))
        {
            // "id" with a realm id, or no argument at all, resets all three kinds to System.out
            // and applies the same realm filter, null meaning no filter.
            for (int i = 0; i < captureTable.length; i++)
            {
                turnoff(captureTable[i].contentStream);
                captureTable[i].contentStream = System.out;
                captureTable[i].fileName = "stdout";
                captureTable[i].realmId       = messageTypeId;
            }
        }
        else if (command.equals("clear"))
        {
            String clearWhat = this.nextStringArg("");
            if (clearWhat.equals("request"))
            {
                captureIndex = REQUEST_INDEX;
            }
            else
            if (clearWhat.equals("response"))
            {
                captureIndex = RESPONSE_INDEX;
            }
            else
            if (clearWhat.equals("betwixt"))
            {
                captureIndex = BETWIXT_INDEX;
            }

            if (captureIndex != -1)
            {
                // Closes the stream and deletes the capture file; nothing is deleted when the
                // output was System.out.
                emptyOut(captureTable[captureIndex].contentStream,
                        captureTable[captureIndex].fileName);
                captureTable[captureIndex].contentStream = null;
                captureTable[captureIndex].fileName = null;
                captureTable[captureIndex].realmId = null;
            }
            else
            {
                stdout.println("Clear either the 'request', 'response', or 'betwixt'.");
            }
        }
        else if (command.equals("off"))
        {
            for(int i = 0; i < captureTable.length; i++)
            {
                turnoff(captureTable[i].contentStream);
                captureTable[i].contentStream = null;
                captureTable[i].fileName    = null;
                captureTable[i].realmId = null;
            }
        }
        else
        {
            stdout.print("Unknown reporttrace command [" + command + "]");
        }

        // Returns 0 even for an unknown subcommand or an invalid clear target.
        return 0;
	}

	private void turnoff(OutputStream outputWriter)
	{
		// System.out is never closed, since that would end console output for the whole process.
		if (outputWriter != null && outputWriter != System.out)
		{
			try
			{
				outputWriter.close();
			}
			catch (IOException ignore) {
			}
		}
		
	}
	
	private void emptyOut(OutputStream outputWriter, String filename)
	{
		if (outputWriter != null && outputWriter != System.out)
		{
			try
			{
				outputWriter.close();
			}
			catch (IOException ignore) {
			}
			
			File deleteMe = new File(filename);
			deleteMe.delete();
		}
		
	}

}
