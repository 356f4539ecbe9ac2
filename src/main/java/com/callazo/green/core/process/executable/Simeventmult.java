/*
 * Generates backdated simulated alarm and return events for alarm sources below the current node
 * whose reference name matches a pattern. builtinMain validates the options into a CmdValues
 * record, and findSources then walks the node tree with SimTreeWalker. Each matching potential
 * alarm source goes to IntervalGenerator for fixed spacing or to RandomAvgGenerator for random
 * spacing. Both step a calendar through 01:00 to 23:00 of each past day and call simOneEvent,
 * which waits for room in the EventRequestProcessor queue before submitting a burst of alarms and
 * an optional return. An AtomicInteger in CmdValues counts generated events for progress lines and
 * the final total.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.event.SimulateEvent;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.jetbrains.annotations.NotNull;

/**
 * Simulates multiple events across the system
 * This can be either average per day or simple interval
 */

public class Simeventmult extends CoreBuiltinBase
{
    /**
     * Static descriptor shared by every run; addCommandLineOptions replaces its cliOptions, and
     * builtinMain parses with its parser.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Simulates many events across the system.";
        info.usage = "simeventmult -d <days> [-r <ref pattern>] [-a <avg per day> / -i <interval_in_minutes>]\n        Creates alarm incident groups of 1 minute duration";
        info.commandNames = "simeventmult";
    }

    //The properties required by the command arguments
    private static final Option daysArg, averageArg, intervalArg, groupArg, refPatternArg;

    static
    {
        // -d is mandatory, so if it is missing the parser throws a ParseException subtype, which
        // builtinMain turns into status 1. The declared Integer types are not relied on, because
        // builtinMain parses each value itself with Integer.parseInt.
        daysArg = OptionBuilder.hasArg(true).isRequired().withType(Integer.class)
            .withDescription("... number of (d)ays").create('d');
        averageArg = OptionBuilder.hasArg(true).isRequired(false).withType(Integer.class)
            .withDescription("... (a)verage per day (vs interval)").create('a');
        intervalArg = OptionBuilder.hasArg(true).isRequired(false).withType(Integer.class)
            .withDescription("... (i)nterval in minutes (vs average)").create('i');
        groupArg = OptionBuilder.hasArg(true).isRequired(false).withType(Integer.class)
            .withDescription("... incidents per (g)roup (def=1)").create('g');
        refPatternArg = OptionBuilder.hasArg(true).isRequired(false)
            .withDescription("... (r)eference name regex pattern or all alarm sources if missing").create('r');
    }


    public static CoreProcInfo getProcInfo()
    {
        return info;
    }


    //A structure to hold the command line values
    private record CmdValues(int days, int avg, int interval, int incidents, String refPattern,
        AtomicInteger count, CoreWriter stdout) {}

    //main method
    @Override
    public int builtinMain()
    {
        // Every outcome becomes an exit status. Option errors (ParseException) give 1. Anything
        // else gives 2, such as a non-numeric value rejected by Integer.parseInt or an invalid -r
        // regex. Success gives 0.
        try
        {
            //setting the command line options
            addCommandLineOptions();
            //Using Commons CLI to parse the command line arguments.
            CommandLine cmdLine = info.parser.parse(info.cliOptions, getArgs());

            //Capturing the days option and setting it as a numeric value.
            //noinspection ConstantConditions
            int days = Integer.parseInt(cmdLine.getOptionValue('d'));
            //A simple check to make sure the value that was read from the command line is within the acceptable range.
            if (days < 1 || days > 1000) //such check will give the user an error message and suggest an appropriate value.
                throw new ParseException("(d)ays must be 1-1000");

            // -1 marks an absent -a. It passes the range check below and is rejected only if -i is
            // also absent.
            String avgString = cmdLine.getOptionValue('a', "-1");
            int avg = Integer.parseInt(avgString);
            if (avg != -1 && (avg < 1 || avg > 100))
                throw new ParseException("(a)vg must be 1-100");

            String intervalString = cmdLine.getOptionValue('i', "-1");
            int interval = Integer.parseInt(intervalString);
            if (interval != -1 && (interval < 5 || interval > 1440))
                throw new ParseException("(i)nterval should be 5-1440");

            // Both defaults are -1, so this fires only when neither option is given. When both are
            // given, SimTreeWalker checks interval first, so -i wins and -a is ignored.
            if (avg < 1 && interval < 1)
                throw new ParseException("Must specific either (a)vg or (i)nterval");

            // Each simulated event becomes a burst of this many alarms one minute apart; the
            // default is 1.
            String numIncidentsString = cmdLine.getOptionValue('g', "1");
            int numIncidents = Integer.parseInt(numIncidentsString);
            if (numIncidents < 1 || numIncidents > 10)
                throw new ParseException("incidents per (g)roup should be 1-10");


            String refPattern = cmdLine.getOptionValue('r');
            // Without -r, every reference name matches.
            refPattern = refPattern == null ? ".*" : refPattern;

            // simOneEvent increments this one counter for every generator through CmdValues, and
            // it feeds both the progress lines and the final total.
            AtomicInteger count = new AtomicInteger(0);

            CmdValues cmdValues = new CmdValues(days, avg, interval, numIncidents, refPattern, count, stdout);

            // If the current node is in neither supported tree, findSources only prints an error,
            // and the run still prints the count and returns 0.
            findSources(getCurrentNode(), cmdValues);

            //final status message printed on the screen (if no problem occurred)
            stdout.println(count.get() + " events generated");

        }


        catch (ParseException e)
        {
            //when values do not check out: err and status 1
            stderr.println(e.getMessage());
            return 1;
        }
        catch (Exception e)
        {
            stderr.println("Unexpected error: " + e.getMessage());
            return 2;
        }

        return 0;
    }


    /**
     * Fixed spacing: each day, starting at 01:00, it emits 1320 / interval events (integer
     * division over the 22 hours up to 23:00), interval minutes apart. For -i 60 that is 22 events
     * a day, at 01:00, 02:00 and so on through 22:00.
     */
    private static class IntervalGenerator implements Consumer<EventAdapter>
    {

        private final CmdValues cmdValues;

        public IntervalGenerator(CmdValues cmdValues)
        {
            this.cmdValues = cmdValues;
        }

        @Override
        public void accept(EventAdapter eva)
        {
            Calendar cal = getStartCal(cmdValues);
            int daysCount = cmdValues.days;

            // The post-decrement runs the body exactly days times, starting on the day getStartCal
            // chose.
            while (daysCount-- > 0 )
            {
                cal.set(Calendar.HOUR_OF_DAY, 1);
                cal.set(Calendar.MINUTE, 0);
                int count = (22 * 60) / cmdValues.interval;
                while (count-- > 0)
                {
                    simOneEvent(eva, cmdValues, cal);
                    cal.add(Calendar.MINUTE, cmdValues.interval);
                }
                // The inner loop moves at most 1320 minutes past 01:00, so the date has not
                // changed yet. Adding a day here and resetting the hour at the top of the loop
                // gives 01:00 of the next day.
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }


    /**
     * Random spacing: each day is cut into 264 five-minute steps from 01:00. A trigger grows by
     * avg / 264 per step, and an event fires when the trigger exceeds a random threshold. The
     * trigger then restarts at zero and a new threshold is drawn.
     */
    private static class RandomAvgGenerator implements Consumer<EventAdapter>
    {

        private final CmdValues cmdValues;
        private final Random random = new Random();

        public RandomAvgGenerator(CmdValues cmdValues)
        {
            this.cmdValues = cmdValues;
        }

        @Override
        public void accept(EventAdapter eva)
        {
            Calendar cal = getStartCal(cmdValues);
            int daysCount = cmdValues.days;

            while (daysCount-- > 0)
            {
                cal.set(Calendar.HOUR_OF_DAY, 1);
                cal.set(Calendar.MINUTE, 0);
                // For -a 10 this is 10 / 264, about 0.038. A threshold of 0.75, the mean of the
                // draw below, is therefore crossed after about 20 steps, roughly 100 minutes.
                double avgPerFiveMinutes = (double) (cmdValues.avg) / (double) (22 * 60 / 5); //264 = steps of 5 minutes in the 22 hours starting at 1AM
                // The trigger and threshold are both reset each day, so a partial wait never
                // carries over to the next day.
                double trigger = avgPerFiveMinutes;
                int fiveMinSteps = 264;
                // This is the sum of a uniform [0, 1) value and a uniform [0, 0.5) value, giving a
                // threshold in [0, 1.5) that favours middling waits over very short or very long
                // ones.
                double randomTimeUntilNext = random.nextDouble() + (random.nextDouble() / 2);
                for (int step = 0; step < fiveMinSteps; step++)
                {
                    if (trigger > randomTimeUntilNext)
                    {
                        simOneEvent(eva, cmdValues, cal);

                        // Resetting to zero, followed by the one-step increment below, means the
                        // next event comes at least one step (five minutes) later.
                        trigger = 0.0;
                        randomTimeUntilNext = random.nextDouble() + (random.nextDouble() / 2);

                    }
                    cal.add(Calendar.MINUTE, 5);
                    trigger += avgPerFiveMinutes;
                }
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    /**
     * Submits one event slot at cal without moving cal. An alarm-enabled source gets incidents
     * alarms one minute apart, and then a return one minute after the last alarm if returns are
     * enabled. For -g 3 at 01:00 the alarms fall at 01:00, 01:01 and 01:02, the return at 01:03,
     * and the counter rises by 4. The extra count is taken whether or not the return is enabled,
     * and sources without alarms enabled add nothing.
     */
    private static void simOneEvent(EventAdapter eva, CmdValues cmdValues, Calendar cal)
    {
        Service service = ServiceManager.lookup("EventRequestProcessor");
        // While fewer than 100 slots remain under the service's capacity limit, this polls every 5
        // seconds. The check runs before the alarm-enabled test, so even a source that is then
        // skipped can wait here.
        while (service.getQueueSize() + 100 > service.getCapacityLimit())
        {
            try
            {
                //wait a little for the queue to empty out
                //noinspection BusyWait
                Thread.sleep(5000);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag so callers can still see it, then abandons the
                // simulation with an unchecked exception.
                Thread.currentThread().interrupt();
                throw new CJRuntimeException("event simulation interrupted");
            }
        }
        try
        {
            if (eva.isAlarmEnabled())
            {
                // Cloned so that the one-minute steps of the burst do not shift the caller's
                // schedule.
                Calendar eventTime = (Calendar) cal.clone();
                int num = cmdValues.incidents;
                while (num-- > 0)
                {
                    countSoFar(cmdValues);

                    SimulateEvent.doRunAlarmSimulate(eva.getAlarmSource(), eventTime.getTime());
                    eventTime.add(Calendar.MINUTE, 1);
                }
                countSoFar(cmdValues);
                if (eva.isReturnEnabled())
                {
                    //return in a minute
                    SimulateEvent.doRunRTNSimulate(eva.getAlarmSource(), eventTime.getTime());

                }
            }
        }
        catch (CJDataValueException e)
        {
            // The failure is reported on stdout and this slot is skipped, so the run continues
            // with the next slot.
            cmdValues.stdout.println("isAlarmEnabled()/isReturnEnabled() failed: " + e.getMessage());
        }
    }

    private static void countSoFar(CmdValues cmdValues)
    {
        // incrementAndGet gives each call a distinct number, so each multiple of 1000 prints
        // exactly one progress line.
        int numSoFar = cmdValues.count.incrementAndGet();
        if (numSoFar % 1000 == 0)
            cmdValues.stdout.println("Generated " + numSoFar);
    }

    @NotNull
    private static Calendar getStartCal(CmdValues cmdValues)
    {
        // Truncates now to the hour and moves back days days; the generators then set 01:00
        // themselves. With -d 3 the first simulated day is three days ago and the last is
        // yesterday, in the default time zone of Calendar.getInstance().
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        //go back N days
        cal.add(Calendar.DAY_OF_MONTH, -1 * cmdValues.days);
        return cal;
    }

    /**
     * The walk stops at nodes in category 1024 and otherwise descends into the accessible children
     * of category childrenCat, so the children of such a node are never visited.
     */
    private static class SimTreeWalker extends TreeWalker
    {

        private final int childrenCat;
        private final Pattern pattern;
        private final CmdValues cmdValues;

        public SimTreeWalker(int childrenCat, Pattern pattern, CmdValues cmdValues )
        {
            super();
            this.childrenCat = childrenCat;
            this.pattern = pattern;
            this.cmdValues = cmdValues;
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        protected void process(CoreNode node) throws Exception
        {
            // Fresh generators are built for each visited node, so each node gets its own Random
            // while all of them share the CmdValues counter.
            RandomAvgGenerator randomAvgGenerator = new RandomAvgGenerator(cmdValues);
            IntervalGenerator intervalGenerator = new IntervalGenerator(cmdValues);


//noinspection StatementWithEmptyBody
            if (node.isInCategory(1024)) //alarm source
            {
                // matches() requires the whole reference name to fit the pattern, not just part of
                // it.
                if (pattern.matcher(node.getReferenceName()).matches())
                {
                    EventAdapter adapter = EventAdapter.createAdapter(node);

                    if (!adapter.isPotentialAlarmSource())
                    {
                        //ignore not potential alarm sources,
                    }
                    else
                    {
                        // interval is positive only when -i was given; otherwise builtinMain
                        // guarantees that avg was set.
                        if (cmdValues.interval > 0)
                        {
                            intervalGenerator.accept(adapter);
                        }
                        else
                        {
                            randomAvgGenerator.accept(adapter);
                        }
                    }
                }
            }
            else //not an alarm source, walk its accessible children of the given category
            {
                // accessibleNodes filters the children before walking, so inaccessible branches
                // are skipped entirely.
                List<CoreNode> children = node.getChildrenByCategory(childrenCat);
                //noinspection UnnecessaryLocalVariable
                List<CoreNode> accessibleChildren = CoreNodeUtility.accessibleNodes(children);
                walkChildrenList(accessibleChildren);
            }
        }
    }


    //finder of the alarm sources below the starting node
    private void findSources(CoreNode startingNode, CmdValues cmdValues) throws TreeWalkerException {
        // Compiling here means an invalid -r regex throws PatternSyntaxException before any walk
        // starts, which builtinMain reports as status 2.
        Pattern pattern = Pattern.compile(cmdValues.refPattern);

        if (startingNode.isInTree(1)) {
            //walk the children of category 16 below the starting node
            new SimTreeWalker(16, pattern, cmdValues).start(startingNode);
        } else if (startingNode.isInTree(2)) {
            //walk the children of category 32 below the starting node
            new SimTreeWalker(32, pattern, cmdValues).start(startingNode);
        } else
            stderr.println(startingNode + " is not a valid location");
    }

    /**
     * Builds a new Options on every run, replacing the shared info.cliOptions. It must run before
     * the parse in builtinMain, which reads info.cliOptions.
     */
    private void addCommandLineOptions()
    {
        //Add the options that were declared in the static initializer
        info.cliOptions = new Options();
        info.cliOptions.addOption(daysArg);
        info.cliOptions.addOption(intervalArg);
        info.cliOptions.addOption(averageArg);
        info.cliOptions.addOption(refPatternArg);
        info.cliOptions.addOption(groupArg);
    }

}
