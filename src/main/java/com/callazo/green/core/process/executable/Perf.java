/*
 * Runs simple timing benchmarks chosen by the first argument: a CPU arithmetic loop, or repeated
 * database version queries. Each reports the total milliseconds and the cost per loop. An unknown
 * or missing subcommand falls through to usageError.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTimer;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.CoreDB;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Perf extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType    = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType    = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Get performance statistics";
        info.usage       =
            "perf cpu [loopcount/1m]  ............................ performs a CPU speed test\r\n" +
            "perf db [loopcount/100]  ....................... performs a database speed test";
    }

    public static final CoreProcInfo getProcInfo() { return info; }


    public int builtinMain()
    {
        String cmd = nextStringArg( "" );
        if(cmd.equals("cpu"))
        {
            // The count is the argument (default 10) times ten million, so the default runs
            // 100,000,000 iterations. Larger arguments overflow int: for example, 215 wraps to a
            // negative count and the loop does not run.
            int loopcount = nextIntArg(10) * 10000000;

            CJTimer timer = new CJTimer();
            int a = 1;
            // The value of a is never read. It only gives each iteration work that depends on the
            // one before it.
            for(int i=0; i<loopcount; i++)
                a += a * (i + 1);

            long total = timer.elapsed();
            // Milliseconds divided by millions of loops gives nanoseconds per loop, e.g. 200 ms /
            // (100,000,000 / 1,000,000) = 2 ns.
            double perloop = total/(loopcount/1000000.0);
            stdout.println("CPU Performance: " + total + " msecs total, " + perloop + " nsecs per loop");
        }
        else if(cmd.equals("db"))
        {
            CoreDB db = CoreDatabaseServer.getCoreDB();
            // Without an open database, the db test stops with exit code 2.
            if(db == null)
            {
                stdout.println("Must have a database open.");
                return 2;
            }

            // The default argument of 10 gives 1,000 getVersion calls. The time per loop is the
            // total milliseconds divided by that count, for example 500 ms / 1000 = 0.5 ms.
            int loopcount = nextIntArg(10) * 100;

            CJTimer timer = new CJTimer();
            try
            {
                for(int i=0; i<loopcount; i++)
                    db.getVersion();

                long total = timer.elapsed();
                double perloop = ((double)total)/loopcount;
                stdout.println("DB Performance: " + total + " msecs total, " + perloop + " msecs per loop");
            }
            catch(DatabaseException e)
            {
                // A database error is printed, but the command still returns 0.
                stdout.println("Database error: " + e);
            }
        }
        else
            return usageError();

        return 0;
    }
}
