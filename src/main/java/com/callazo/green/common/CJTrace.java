package com.callazo.green.common;

import com.callazo.green.common.trace.ArrayStoreTraceListener;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * The product's trace facility. Each class holds one tracer
 * (<code>private static final CJTrace trace = new CJTrace(X.class)</code>) and guards its output
 * with the public flags, e.g. <code>if (trace.detail) trace.info(...)</code>.
 * <p>
 * Levels, from quiet to chatty: OFF, GENERAL, DETAIL, VERBOSE. The flags follow the level of the
 * tracer: <code>on</code> and <code>general</code> at GENERAL or above, <code>detail</code> at
 * DETAIL or above, <code>verbose</code> at VERBOSE. A tracer's level is the default level
 * ({@link #setDefaults}) overridden by the last filter ({@link #applyFilter}) whose class name
 * pattern matches the traced class.
 * <p>
 * Messages go to the registered {@link Listener}s. {@link #info} is sent only while the tracer is
 * on; {@link #error} is always sent, and written to System.err while no listener is registered.
 */
public class CJTrace
{
    /** A trace level; compare with {@link #ordinal()}. */
    public static final class Level
    {
        private final String name;
        private final int ordinal;

        /**
         * The constructor is private, so the four constants below are the only levels.
         */
        private Level(String name, int ordinal)
        {
            this.name = name;
            this.ordinal = ordinal;
        }

        public String getName()
        {
            return name;
        }

        public int ordinal()
        {
            return ordinal;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    public static final Level OFF = new Level("off", 0);
    public static final Level GENERAL = new Level("general", 1);
    public static final Level DETAIL = new Level("detail", 2);
    public static final Level VERBOSE = new Level("verbose", 3);

    /**
     * In ordinal order; findLevelByName returns the first name match in this order.
     */
    private static final Level[] LEVELS = { OFF, GENERAL, DETAIL, VERBOSE };

    /** Receives every message sent by any tracer. */
    public interface Listener
    {
        void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t);
    }

    // ---------------------------------------------------------------- static state

    private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /** Every tracer made so far, so level changes reach them. */
    private static final List<WeakReference<CJTrace>> allTraces = new ArrayList<WeakReference<CJTrace>>();
    /** Filters in the order applied: class name pattern -> level. */
    private static final Map<String, Level> filters = new LinkedHashMap<String, Level>();
    /**
     * Letters, digits, '_', '$', '.' and '*' only; a filter with spaces or regex characters is
     * rejected.
     */
    private static final Pattern FILTER_CHARS = Pattern.compile("[\\p{javaJavaIdentifierPart}.*$]+");

    private static Level defaultLevel = OFF;
    private static Color defaultColor = Color.BLACK;
    private static volatile boolean useSlowTimer = false;
    private static ArrayStoreTraceListener consoleListener;
    private static boolean initialized = false;

    // ---------------------------------------------------------------- instance state

    public boolean on;
    public boolean general;
    public boolean detail;
    public boolean verbose;

    private final String className;
    private Level level;
    /** True once setLevel was called on this tracer: filters and defaults then leave it alone. */
    private boolean levelSetDirectly = false;

    public CJTrace(Class<?> tracedClass)
    {
        this(tracedClass.getName());
    }

    public CJTrace(String className)
    {
        this.className = className;
        // Registration and the first level happen under the lock that filters change under, so a
        // tracer made during applyFilter cannot miss the new filter.
        synchronized (allTraces)
        {
            allTraces.add(new WeakReference<CJTrace>(this));
            applyLevel(computeLevel(className));
        }
    }

    public String getClassName()
    {
        return className;
    }

    public Level getLevel()
    {
        return level;
    }

    /**
     * Sets the level of this tracer alone; later filters and defaults no longer change it.
     */
    public void setLevel(Level level)
    {
        synchronized (allTraces)
        {
            // Stays set for good: init, setDefaults and applyFilter skip this tracer from now on.
            levelSetDirectly = true;
            applyLevel(level);
        }
    }

    private void applyLevel(Level newLevel)
    {
        level = newLevel;
        int o = newLevel.ordinal();
        general = o >= GENERAL.ordinal();
        // on and general are always equal.
        on = general;
        detail = o >= DETAIL.ordinal();
        verbose = o >= VERBOSE.ordinal();
    }

    public void info(String msg)
    {
        info(msg, null);
    }

    public void info(String msg, Throwable t)
    {
        if (on)
            send(false, msg, t);
    }

    public void error(String msg)
    {
        error(msg, null);
    }

    public void error(String msg, Throwable t)
    {
        send(true, msg, t);
    }

    private void send(boolean isError, String msg, Throwable t)
    {
        // Taken once, so every listener gets the same time.
        Date time = now();
        // Without listeners, info messages are dropped and errors go to System.err, with the stack
        // trace if there is one.
        if (listeners.isEmpty())
        {
            if (isError)
            {
                System.err.println(time + " " + className + ": " + msg);
                if (t != null)
                    t.printStackTrace();
            }
            return;
        }
        // The copy-on-write list lets listeners be added or removed while a message is being sent,
        // without locking.
        for (Listener listener : listeners)
        {
            try
            {
                listener.handleTrace(this, time, isError, msg, t);
            }
            catch (RuntimeException e)
            {
                // A failing listener must not break the traced code nor the other listeners.
                System.err.println("Trace listener " + listener + " failed: " + e);
            }
        }
    }

    private static Date now()
    {
        long ms = System.currentTimeMillis();
        // Truncates to the whole second: 12,345 ms becomes 12,000.
        if (useSlowTimer)
            ms -= ms % 1000;
        return new Date(ms);
    }

    @Override
    public String toString()
    {
        return "CJTrace[" + className + ", " + level + "]";
    }

    // ---------------------------------------------------------------- static API

    /**
     * Prepares tracing for a program: levels of all tracers are computed again from the defaults
     * and filters. Calling it again does no harm.
     */
    public static void init()
    {
        synchronized (allTraces)
        {
            initialized = true;
            reapply();
        }
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Sets the level of every tracer not otherwise filtered, and the colour tracer windows show
     * messages in (null keeps the current colour).
     */
    public static void setDefaults(Level level, Color color)
    {
        synchronized (allTraces)
        {
            // A null level keeps the current default level as well.
            if (level != null)
                defaultLevel = level;
            if (color != null)
                defaultColor = color;
            // Tracers under a matching filter, or with a level set directly, keep their level.
            reapply();
        }
    }

    public static Level getDefaultLevel()
    {
        return defaultLevel;
    }

    public static Color getDefaultColor()
    {
        return defaultColor;
    }

    /**
     * Sets the level of the tracers whose class name matches the filter. The filter is a class
     * name where '*' stands for any text ("com.callazo.green.comm.*"); without '*' it names a class
     * or a package; null, "" or "*" mean all
     * tracers, which also drops the filters applied before and makes the level the default.
     *
     * @return false if the filter is not a class name pattern or the level is null
     */
    public static boolean applyFilter(String filter, Level level)
    {
        if (level == null)
            return false;
        synchronized (allTraces)
        {
            if (filter == null || filter.trim().length() == 0 || filter.trim().equals("*"))
            {
                // Filters are cleared, but tracers whose level was set directly stay as they are.
                filters.clear();
                defaultLevel = level;
                reapply();
                return true;
            }
            filter = filter.trim();
            if (!FILTER_CHARS.matcher(filter).matches())
                return false;
            // Removing first moves a filter that is applied again to the end, so it wins over
            // filters applied in between.
            filters.remove(filter);
            filters.put(filter, level);
            reapply();
            return true;
        }
    }

    /**
     * Returns the level named (case ignored): off, general, detail or verbose.
     *
     * @throws IllegalArgumentException for any other name
     */
    public static Level findLevelByName(String name)
    {
        if (name != null)
        {
            for (Level l : LEVELS)
            {
                // The name is trimmed; a null name falls through to the exception.
                if (l.name.equalsIgnoreCase(name.trim()))
                    return l;
            }
        }
        throw new IllegalArgumentException("Unknown trace level: " + name);
    }

    public static Level[] getLevels()
    {
        // A copy, so callers cannot change the shared array.
        return LEVELS.clone();
    }

    public static void addListener(Listener listener)
    {
        // A null or already registered listener is ignored, so each listener receives a message
        // only once.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public static void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Starts the console listener, which keeps the last messages for the shell's info and errors
     * commands. Does nothing if it is running already.
     */
    public static synchronized ArrayStoreTraceListener initConsoleListener()
    {
        // Synchronized on the class, so two calls cannot start two console listeners.
        if (consoleListener == null)
        {
            consoleListener = new ArrayStoreTraceListener();
            addListener(consoleListener);
        }
        return consoleListener;
    }

    /** The console listener, or null when it is not running. */
    public static synchronized ArrayStoreTraceListener getConsoleListener()
    {
        return consoleListener;
    }

    public static synchronized void removeConsoleListener()
    {
        if (consoleListener != null)
        {
            removeListener(consoleListener);
            consoleListener = null;
        }
    }

    /** With the slow timer, message times are whole seconds. */
    public static void setUseSlowTimer(boolean slow)
    {
        useSlowTimer = slow;
    }

    public static boolean isUseSlowTimer()
    {
        return useSlowTimer;
    }

    // caller holds allTraces
    private static void reapply()
    {
        for (Iterator<WeakReference<CJTrace>> it = allTraces.iterator(); it.hasNext(); )
        {
            CJTrace t = it.next().get();
            // Tracers that have been garbage collected are dropped here.
            if (t == null)
                it.remove();
            else if (!t.levelSetDirectly)
                t.applyLevel(computeLevel(t.className));
        }
    }

    // caller holds allTraces
    private static Level computeLevel(String className)
    {
        Level result = defaultLevel;
        // Filters are read in the order applied, and the last match wins: "com.callazo.green.comm"
        // at DETAIL, then "com.callazo.green.*" at OFF, leaves the comm classes off.
        for (Map.Entry<String, Level> e : filters.entrySet())
        {
            if (matches(e.getKey(), className))
                result = e.getValue();
        }
        return result;
    }

    /**
     * Without '*', "com.a" matches com.a, com.a.B and com.a$C, but not com.ab.
     */
    static boolean matches(String filter, String className)
    {
        // without a wildcard the filter names a class (with its nested classes) or a package
        if (filter.indexOf('*') < 0)
            return filter.equals(className) || className.startsWith(filter + ".")
                || className.startsWith(filter + "$");
        // quote everything but the wildcards
        String r = Pattern.quote(filter).replace("*", "\\E.*\\Q");
        // "com.*.Foo" becomes \Qcom.\E.*\Q.Foo\E; the whole class name must match, and '*' also
        // spans dots.
        return Pattern.matches(r, className);
    }
}
