package com.callazo.green.core.process;

/**
 * A signal sent to a shell process, with an optional parameter (for the child-exit signal, the
 * child process).
 */
public class CoreSignal
{
    /** Interrupt the running command (control-C). */
    public static final int SIGINT = 2;
    /** Quit the process. */
    public static final int SIGQUIT = 3;
    /** A child process has ended; the parameter is the child. */
    public static final int SIGCHLD = 4;
    /** Stop the process thread at once. */
    public static final int SIGKILL = 9;

    private final int number;
    private final Object parameter;

    public CoreSignal(int number)
    {
        this(number, null);
    }

    public CoreSignal(int number, Object parameter)
    {
        this.number = number;
        this.parameter = parameter;
    }

    public int getNumber()
    {
        return number;
    }

    public Object getParameter()
    {
        return parameter;
    }

    public String toString()
    {
        switch (number)
        {
            case SIGINT: return "SIGINT";
            case SIGQUIT: return "SIGQUIT";
            case SIGCHLD: return "SIGCHLD";
            case SIGKILL: return "SIGKILL";
            default: return "signal " + number;
        }
    }
}
