/*
 * Filter that copies input lines to output, dropping every line already seen anywhere earlier, not
 * only adjacent repeats, and keeping the order of first occurrence.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.HashSet;
import java.util.Set;

public class Uniq
extends CoreCommandBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "Like 'uniq' in DOS and unix (column 1 alpha only).";
    }

    public int commandMain() {
        // Holds each distinct whole line, so memory grows with the number of distinct lines; input
        // a, b, a prints a, b.
        Set<String> flagMap = new HashSet<String>();
        while (true) {
            String line = this.stdin.readLine();
            // the reader returns its end-of-input marker instance
            if (line == "(eof)") {
                return 0;
            }
            if (flagMap.contains(line)) continue;
            flagMap.add(line);
            this.stdout.println(line);
        }
    }
}
