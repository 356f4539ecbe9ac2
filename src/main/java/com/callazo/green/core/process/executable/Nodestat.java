/*
 * Developer command that inspects the node the shell is on. It either prints the Device/Equipment
 * status list or asks the node whether its parameters can be read from the field, written to the
 * field, or edited in the database. builtinMain stores the current node in nodeToStat before
 * dispatching, and the three check helpers read that field. Subcommands are lowercased and default
 * to list; an unknown one prints "Say what?". Exceptions that reach builtinMain are printed to
 * stdout, and the command returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.DeviceEquipmentStatus;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.List;

/**
 * Debugging utility that shows the Device/Equipment status list and tests whether the current node's parameters can be read from the field, written to the field or edited in the database.
 */
public class Nodestat extends CoreBuiltinBase {

    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "nodestat related commands.";
        info.usage =
        	  "nodestat list...........................shows the Device/Equipment status list.\r\n"
        	+ "nodestat add [status] ......adds this node to the Device/Equipment status list.\r\n"
        	+ "nodestat readfield .....shows if we can read a nodes parameters from the field.\r\n"
        	+ "nodestat writefield .....shows if we can write a nodes parameters to the field.\r\n"
        	+ "nodestat editdb ..............shows if we can edit a nodes database parameters.\r\n";
    	}

    public static final CoreProcInfo getProcInfo() {return info;}
     
    /**
     * Set at the start of every builtinMain. The check methods rely on it being set before they
     * run.
     */
    public CoreNode nodeToStat;

    public int builtinMain() {
    	nodeToStat = getCurrentNode(); //get the node we are on.
    	
        // Lowercasing makes subcommands case-insensitive; for example, "READFIELD" runs doCanRead.
        String subcommand = nextStringArg("list").toLowerCase(); //defaults to list if nothing specified.

        try {
            if (subcommand.equals("list"))
                doShowList();
            else if (subcommand.equals("add"))
                doAdd();     
            else if (subcommand.equals("readfield"))
                doCanRead();
            else if (subcommand.equals("writefield"))
                doCanWrite();
            else if (subcommand.equals("editdb"))
                doCanEdit();
            else stdout.println("Say what?");  
        }
        catch (Exception e) {
        	stdout.println(e.toString());
        }
        return 0;
    }

    private void doShowList() {
        List list = DeviceEquipmentStatusList.enumStatusMap(); //get the List

        // A null list and an empty list both print "List is empty.". Otherwise each entry is
        // printed using its own toString.
        if (list == null || list.size() == 0) {
        	stdout.println("List is empty.");
        	return;
        }
        	
        for(int i=0;i<list.size();i++) {
        	stdout.println("List entry: " + list.get(i));
        }
    }

    private void doAdd() {
    	try {
	    	// The optional flag is uppercased, so m and M select the same status. M, P, U and V
	    	// each map to one DeviceEquipmentStatus; any other value, including the empty default,
	    	// leaves status null.
	    	String statusFlags = nextStringArg("");
	    	statusFlags = statusFlags.toUpperCase();
	    	
	    	DeviceEquipmentStatus status = null;  
	    	
	    	if (statusFlags.equals("M")) {
	    		status = DeviceEquipmentStatus.DISABLED_M;
	    	}
	    	else if (statusFlags.equals("P")) {
	    		status = DeviceEquipmentStatus.READ_EDIT_P;
	    	}
	    	else if (statusFlags.equals("U")) {
	    		status = DeviceEquipmentStatus.READ_ONLY_U;
	    	}
	    	else if (statusFlags.equals("V")) {
	    		status = DeviceEquipmentStatus.READ_ONLY_V;
	    	}
    	}
    	catch (Exception e) {
    		String s = "Exception caught adding removing node from list: " + e.toString();
    	}
	}
    
	private void doCanRead() {
		try {
			// Each check catches CoreNotFoundException itself and prints it. Other exceptions go
			// on to builtinMain's handler.
			stdout.println("Can read from field: " + nodeToStat.canReadFromField());
		} catch (CoreNotFoundException e) {
			stdout.println("Exception: " + e.toString());
		}
	}

	private void doCanWrite() {
		try {
			stdout.println("Can write to field: " + nodeToStat.canWriteToField());
		} catch (CoreNotFoundException e) {
			stdout.println("Exception: " + e.toString());
		}
	}

	private void doCanEdit() {
		try {
			stdout.println("Can edit the database: " + nodeToStat.canEditParameters());
		} catch (CoreNotFoundException e) {
			stdout.println("Exception: " + e.toString());
		}
	}   


}
