/*
 * Prints the current date and time, and builds a one-line help text that is used as the usage
 * string.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Showdate extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = info.USERTYPE_NORMAL;
        info.helpType = info.HELPTYPE_UNCOMMON;
        info.description = "Displays the current date and time.";
        info.usage = getHelp(CoreProcInfo.USERTYPE_NORMAL);
    }
    
    public static CoreProcInfo getProcInfo()
    {
        return info;
    }
    
    /**
     * The user type argument is ignored, so every caller gets the same text.
     */
    static String getHelp(CoreProcInfo.UserType type)
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append("date ..... displays the current date and time\r\n");
        
        return buf.toString();
    }
    
    @Override
    public int builtinMain()
    {
        // Uses the JVM's default time zone. The single S prints milliseconds unpadded, so 7 ms
        // shows as ".7" and 250 ms as ".250".
        stdout.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date()));
        return 0;
    }
}
