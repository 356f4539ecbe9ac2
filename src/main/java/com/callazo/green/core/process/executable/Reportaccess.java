/*
 * Implements the reportaccess command, which prints access-specifier reports for the equipment
 * containing a given node. The node argument defaults to the current node and the report type to
 * "all"; the node is then replaced by its equipment. The report runs only when the device is not
 * Gen5 and the equipment access type equals CommUtility.ACCESS_TYPE_MPX_1. The "special" type
 * prints an object listing from MpxAccessTestReporter grouped by type, and any other type selects
 * which of the lists returned by MpxAccessReporter are printed; errors go to stdout and
 * builtinMain returns 0 in every case.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.gcp.MpxAccessReporter;
import com.callazo.green.core.gcp.MpxAccessTestReporter;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Iterator;
import java.util.List;

public class Reportaccess extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        // 0xFF-4 evaluates to 251.
        info.userPriv = 0xFF-4;
        info.description = "Report of access specifiers for current equipment.";
        info.usage =
                "reportaccess [<path> [pars|stat|ospc|other]]....... report access in exec order\r\n" +
                "reportaccess <path> invalid .............. report any invalid access specifiers\r\n" +
                "reportaccess <path> special .............. report using objects";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        doReportAccess();
        return 0;
    }

    private void doReportAccess()
    {
        CoreNode node = nextNodeArg(currentNode);
        String reporttype = nextStringArg("all");

        boolean isGen5Access = false;
        // get my equipment
        try {
        	// From here on node is the equipment node, and the later cast to CoreEquipmentNode
        	// applies to this result.
        	node = node.findMyEquipment();
		} catch (CoreNotFoundException e) {
			stdout.println("Can't find equipment node for "+node.getFullPath());
			return;
		}

        // If the device cannot be found, isGen5Access stays false and the decision falls to the
        // access-type test alone.
        try {
        	isGen5Access = ((CoreHWDevice)node.findMyDevice()).isAccessTypeGen5();
        } catch (CoreNotFoundException e) {
        	stdout.println("Failed to determine access type ...");
        	showException(e);
        }
        // Proceeding needs both conditions: not Gen5, and an access type string equal to MPX_1's;
        // a null access type fails the equals and is rejected.
        if (isGen5Access || !CommUtility.ACCESS_TYPE_MPX_1.toString().equals(((CoreEquipmentNode)node).getAccessType()))
        {
            stdout.println("Equipment must be access type MPX");
        }
        else
        {
        	if (reporttype.equals("special"))
        		doObjectReportAccess(node);
        	else
        	{

        		// get the report
                List[] lists;
                try
                {
                    MpxAccessReporter accessReporter = new MpxAccessReporter();
                    // The returned array is read by category: 0 parameters, 1 status, 2 O-space, 3
                    // others, 5 I-space, 6 invalid, 7 core, 8 base.
                    lists = accessReporter.reportAccess(node);
                }
                catch (CJException e)
                {
                    stdout.println("Something went wrong with the report: " + e);
                    return;
                }

                // dump the requested lists
                if (reporttype.equals("pars") || reporttype.equals("all"))
                {
                	stdout.println("Parameters:");
                	for(int i=0; i<lists[0].size(); i++)
                		stdout.println(""+lists[0].get(i).toString());
                }
                if (reporttype.equals("stat") || reporttype.equals("all"))
                {
                	stdout.println("Status:");
                	for(int i=0; i<lists[1].size(); i++)
                		stdout.println(lists[1].get(i).toString());
                }
                if (reporttype.equals("ospc") || reporttype.equals("all"))
                {
                	stdout.println("O-Space:");
                	for(int i=0; i<lists[2].size(); i++)
                		stdout.println(lists[2].get(i).toString());
                }
                if (reporttype.equals("ispc") || reporttype.equals("all"))
                {
                	stdout.println("I-Space:");
                	for(int i=0; i<lists[5].size(); i++)
                		stdout.println(lists[5].get(i).toString());
                }
                if (reporttype.equals("others") || reporttype.equals("all"))
                {
                	stdout.println("Others:");
                	for(int i=0; i<lists[3].size(); i++)
                		stdout.println(lists[3].get(i).toString());
                }
                if (reporttype.equals("invalid") || reporttype.equals("all"))
                {
                	stdout.println("Invalid:");
                	for(int i=0; i<lists[6].size(); i++)
                		stdout.println(lists[6].get(i).toString());
                }
                if (reporttype.equals("core") || reporttype.equals("all"))
                {
                	stdout.println("Core:");
                	for(int i=0; i<lists[7].size(); i++)
                		stdout.println(lists[7].get(i).toString());
                }
                if (reporttype.equals("base") || reporttype.equals("all"))
                {
                	stdout.println("Base:");
                	for(int i=0; i<lists[8].size(); i++)
                		stdout.println(lists[8].get(i).toString());
                }
			}
        }
    }

    /**
     * Prints a heading whenever the type changes from the previous entry, starting with type 0's
     * heading, so headings follow list order: types 0,0,2,1 print heading 0, two entries, heading
     * 2, one entry, heading 1, one entry. Each entry line is its offset and path indented two
     * spaces.
     */
    private void doObjectReportAccess(CoreNode node)
    {
        List list = null;
        try {
			MpxAccessTestReporter accessTestReporter = new MpxAccessTestReporter();
			list = accessTestReporter.reportAccessWithObjects(node);
		} catch (CJException e) {
			stdout.println("Something went wrong with the report: " + e);
			return;
		}
		int currType = 0;
		stdout.println(MpxAccessTestReporter.AccessTestObject.getStringType(currType));
		for (Iterator iter = list.iterator(); iter.hasNext();) 
		{
			MpxAccessTestReporter.AccessTestObject ato = (MpxAccessTestReporter.AccessTestObject) iter.next();
			if (currType != ato.getType())
			{
				currType = ato.getType();
				stdout.println(MpxAccessTestReporter.AccessTestObject.getStringType(currType));
			}
			stdout.println("  " + ato.getOffset() + " " + ato.getPath());
		}
    }
}
