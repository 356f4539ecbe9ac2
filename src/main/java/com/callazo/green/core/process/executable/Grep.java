/*
 * Pipeline command that copies stdin lines to stdout. It keeps lines containing the pattern, or
 * lines matching it as a regular expression with -e, or the lines that do not match when -v is
 * given. Lines are read until end of input, with an abort check before each read, and a blank line
 * is printed at the end.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.regex.Pattern;

public class Grep extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;

        info.description =
                "grep [-v] [-e] <pattern>\r\n" +
                        "    -v invert match\r\n" +
                        "    -e patten is regular expression";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int commandMain()
    {
        // Options are tested in this order: -v first, then -e, then the pattern.
        boolean showMatch = !nextStringArgIs("-v");
        boolean doRegex = nextStringArgIs("-e");
        String pattern = nextStringArg("");
        if(pattern.equals(""))
        {
            stdout.println("Usage: grep [pattern] [ < file ]");
            return 2;
        }

        Pattern regex = null;
        if(doRegex)
        {
            regex = Pattern.compile(pattern);
        }
        while(true)
        {
            checkAbort();
            String line = stdin.readLine();
            if(line == "(eof)" || line == null)
                break;
            boolean match;
            if(regex != null)
                match = regex.matcher(line).find();
            else
                match = line.contains(pattern);
            // A line is skipped whenever its match result differs from showMatch, so with -v only
            // the non-matching lines are printed.
            if(match != showMatch)
                continue;
            stdout.println(line);
        }
        stdout.println();
        return 0;
    }
}
