/*
 * Sets the bacnet.max_rpm_request.size entry in the system.properties file of the current
 * directory to a value from 1 to 16, or writes it empty for "remove". builtinMain resolves the
 * file into a field and validates the argument, then calls setProperty or removeProperty, which
 * write through PropertyFileUtils. It returns 0 on success and 2 on any error.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProperties;
import com.callazo.green.common.PropertyFileUtils;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;
import java.io.IOException;

/**
 * Sets or removes the bacnet.max_rpm_request.size property in the
 * system.properties file of the current directory.
 *
 */
public class Bacnetmaxrpmrequestsize extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();

	static
	{
		info.userType    = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType    = CoreProcInfo.HELPTYPE_HIDDEN;
		info.userPriv    = 251;
        info.description = "Updates bacnet.max_rpm_request.size property in the system.properties file. System restart required.";
        info.usage       = "bacnetmaxrpmrequestsize [1-16] .............. sets the size parameter.\n";
        info.usage += "bacnetmaxrpmrequestsize remove .............. removes the parameter setting, restoring factory defaults.";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

    /**
     * This field is assigned at the start of each builtinMain run, and both write helpers rely on
     * it being set first.
     */
    private File systemPropertiesFile;

    /**
	 * This method does the actual work of this class.
	 */
	public int builtinMain()
	{
        String arg = nextStringArg("");
        String dir = getCurrentDirectory().getAbsolutePath();
        stdout.println("current directory: " + dir);
        int newSize = 8;
        systemPropertiesFile = new File (dir, "system.properties");

		try
		{
            if (arg.equals("remove"))
            {
                removeProperty();
            }
            else
            {
                // The argument defaults to "", so running the command with no argument fails
                // parseInt here. A value outside 1 to 16, such as 20, is turned into the same
                // exception type, so both cases print "Invalid value for size".
                newSize = Integer.parseInt(arg);
                if (newSize < 1 || newSize > 16)
                {
                    throw new NumberFormatException("new value must be between 1 and 16");
                }
                setProperty(newSize);
            }
            stdout.println("Done updating the system.properties file for bacnet.max_rpm_request.size.");
            return 0;
		}
        catch (NumberFormatException e)
        {
            stderr.println("Invalid value for size. " + e.toString());
        }
		catch (Exception e)
		{
			stderr.println("Could not update system.properties file. " + e.toString());
		}

		return 2;
	}

    private void removeProperty() throws IOException
    {
        CJProperties newProperties = new CJProperties();
        // For removal, the key is passed with an empty value instead of a size; only this one key
        // is given to updatePropertyFile.
        newProperties.put("bacnet.max_rpm_request.size", "");
        PropertyFileUtils.updatePropertyFile(systemPropertiesFile, newProperties);
    }

    private void setProperty(int newSize) throws IOException
    {
        CJProperties newProperties = new CJProperties();
        // The checked integer is written as its decimal text, so 12 becomes "12".
        newProperties.put("bacnet.max_rpm_request.size", "" + newSize );
        PropertyFileUtils.updatePropertyFile(systemPropertiesFile, newProperties);
    }

}
