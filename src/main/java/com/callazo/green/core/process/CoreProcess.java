/*
 * Runs console commands as Unix-style processes: each one is a Thread with a pid, a parent, an
 * operator and user session, and standard streams taken from a controlling tty. Each also has a
 * working directory, a current data node and its own table of variables. exec and its variants
 * resolve a command name through CoreProcInfo and check nesting depth, the disabled list, the
 * developer license and privilege. They then instantiate a class, or read a script's #! line and
 * run its interpreter, copying identity, streams and working directory from the parent. run calls
 * main, records the result as status, closes any session it opened and raises signal 4 on the
 * parent. raise tries per-process handlers before a default that throws at once on the process's
 * own thread or sets flags that checkAbort and delay poll, and a child in builtin mode passes its
 * working directory, current node and local variables through to its parent.
 */
package com.callazo.green.core.process;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class CoreProcess extends Thread
{
    private static final CJTrace trace = new CJTrace(CoreProcess.class);

    // if this key is set, all commands separated by commas are disabled
    public static final String CONSOLE_DISABLED_PROPERTY = "console.disabled";

    /**
     * Filled lazily by isDisabled from the comma-separated console.disabled property, as trimmed,
     * lowercased, non-blank names; null means not read yet, and once built the set is kept for the
     * life of the class.
     */
    private static Collection<String> disabledCommands = null;

    /////
    //
    // Process related instance variables (private/protected)
    //
    /////

    // Static equivalent of Unix Init Process
    public static final CoreProcess init = createInitProcess();

    // Exec Error Definitions

    public static final int EXEC_OK = 0;            // execution was successful. no errors.
    public static final int EXEC_BAD_OPTION = 1;    // misuse of command, can be bad option or improper parameter
    public static final int EXEC_ERROR = 2;         // general error, interrupt, no data session, etc.
    public static final int EXEC_BAD_COMMAND = 127; // command not found
    public static final int EXEC_NOT_EXECUTABLE = 126;  //command found, but not executable
    public static final int EXEC_NEWLY_CREATED = 125;   // just created, not started
    public static final int EXEC_RUNNING = 124;     // asked for status and still running
    public static final int EXEC_KILLED = 123;      // KILL signal
    public static final int EXEC_QUIT = 122;        // QUIT signal


    // Constants for options in exec method

    public static final int START_AND_WAIT = 0;
    /**
     * With NO_START the child is created but never started, so the caller must call start itself;
     * with NO_WAIT it is started and exec returns at once.
     */
    public static final int NO_START = 1;
    public static final int NO_WAIT = 2;


    // nextPid gives us a way to build a unique process id

    private static int nextPid = 2;


    // our unix-like process id and ppid

    private int pid;
    /**
     * Null only for init; the parent is used for depth counting, builtin delegation, variable
     * lookup, and the completion signal that run raises at its end.
     */
    private CoreProcess parent;

    // real user id (owner of process)

    private Operator oper;


    // the user session this process runs as

    private UserSession user;


    // The Data Session we presently have open - for build-in mode, our parent's

    private CoreNode cwn;
    /**
     * True when cwn comes from a session this process did not open (the root session or one found
     * by id), so closeDataSession leaves that session open.
     */
    public boolean borrowedSession;

    /**
     * Set only by claimBuiltinMode; while true, the current node, the working directory and the
     * local variables are all read and written through the parent.
     */
    private boolean builtinMode;

    /**
     * Base for relative paths in getRelativeFile; a child starts with a new File built from its
     * parent's path.
     */
    private File cwd;

    /**
     * Created on the first setHandler call; maps Integer signal numbers to handlers that raise
     * consults before the default handler.
     */
    private Hashtable handlers;
    /**
     * Holds an EXEC_ code or main's return value; getStatus reports EXEC_RUNNING instead while the
     * thread is alive.
     */
    private int status = EXEC_NEWLY_CREATED;

    // environment variables are kept in a hash table
    private HashMap env;



    /////
    //
    // Setters
    //
    /////

    protected CoreProcess()
    {
    }


    /**
     * Returns the previous operator. The user session is kept only when its operator has the same
     * login name as the new one; otherwise user is cleared until setUser supplies a matching
     * session.
     */
    public Operator setOperator(Operator oper)
    {
        // keep user in sync
        Operator temp = this.oper;
        this.oper = oper;
        // Example: if the session belongs to login admin and the new operator's login is guest,
        // the names differ and user becomes null; a new operator with login admin keeps the
        // session.
        if(user == null || !user.getOperator().getLoginName().equals(oper.getLoginName()))
            user = null;    // There is no effective user until this is set to the right thing
        return temp;
    }


    public UserSession setUser(UserSession user)
    {
        // Returns the previous session, and oper is then taken from the new session, so user must
        // not be null here.
        UserSession temp = this.user;
        this.user = user;
        // keep operator in sync
        oper = user.getOperator();
        return temp;
    }


    public CoreBufferedReader setStdin(CoreBufferedReader newStdin)
    {
        // Each stream setter returns the stream it replaced so the caller can restore it; putting
        // in anything other than the ctty's own reader or writer makes isRedirected report true.
        CoreBufferedReader oldStdin = stdin;
        stdin = newStdin;
        return oldStdin;
    }


    public CoreWriter setStdout(CoreWriter newStdout)
    {
        CoreWriter oldStdout = stdout;
        stdout = newStdout;
        return oldStdout;
    }


    public CoreWriter setStderr(CoreWriter newStderr)
    {
        CoreWriter oldStderr = stderr;
        stderr = newStderr;
        return oldStderr;
    }


    public CoreTty setCtty(CoreTty newCtty)
    {
        // Replacing the tty also changes what the isXxxRedirected methods compare against and
        // which tty run and waitFor mark as controlled.
        CoreTty oldCtty = ctty;
        ctty = newCtty;
        return oldCtty;
    }



    /////
    //
    // Getters
    //
    /////

    public Operator getOperator()
    {
        return oper;
    }


    public UserSession getUser()
    {
        return user;
    }


    public CoreBufferedReader getStdin()
    {
        return stdin;
    }


    public CoreWriter getStdout()
    {
        return stdout;
    }


    public CoreWriter getStderr()
    {
        return stderr;
    }


    public CoreTty getCtty()
    {
        return ctty;
    }


    public CoreProcess getParent()
    {
        return parent;
    }


    public int getPID()
    {
        return pid;
    }


    public String[] getArgs()
    {
        return args;
    }


    public boolean getBuiltinMode()
    {
        return builtinMode;
    }


    public int getStatus()
    {
        // After the thread ends this is the stored result, e.g. EXEC_KILLED after SIGKILL or
        // EXEC_ERROR after a caught failure; before start it is EXEC_NEWLY_CREATED.
        return (isAlive()) ? EXEC_RUNNING : status;
    }



    /////
    //
    // Predicates
    //
    /////

    public boolean claimBuiltinMode()
    {
        // Builtin status needs a parent that has called allowBuiltins. Otherwise the error goes to
        // stderr and SIGQUIT is raised on this process: on its own thread the default handler
        // throws CoreProcessQuitError, and from any other thread it only sets sigquit and false is
        // returned.
        if(parent == null || !parent.acceptBuiltin())
        {
            String errorMessage = "Error: " + toString() + " is attempting to gain builtin status to parent " + parent + " that will not allow it";
            if(trace.general) trace.error(errorMessage);
            stderr.println(errorMessage);
            raise(CoreSignal.SIGQUIT);
        }
        else
        {
            builtinMode = true;
        }
        return builtinMode;
    }


    public boolean acceptBuiltin()
    {
        // Reports builtinsAreAllowed, which starts false, so children of this process can claim
        // builtin mode only after allowBuiltins has been called.
        return builtinsAreAllowed;
    }


    protected boolean allowBuiltins()
    {
        return allowBuiltins(true);
    }


    protected boolean allowBuiltins(boolean newValue)
    {
        // Returns the earlier setting so the caller can put it back.
        boolean oldValue = builtinsAreAllowed;
        builtinsAreAllowed = newValue;
        return oldValue;
    }


    /////
    //
    // Executor methods
    //
    /////

    private CoreProcess createProcess(String commandName, String[] args, Object[] vars) throws CoreProcessNotFoundException, CoreProcessCreationException
    {
        // Checks run in a fixed order: nesting depth, lookup, executability, the disabled list,
        // developer license, then privilege. Only a command that passes every one is built from a
        // class or from a script.
        if(trace.detail) trace.info(toString() + " createProcess" + traceHelperForNameArgsVars(commandName, args, vars));
        // The limit comes from this process's own variables only (process.limit.depth, default
        // 10); with the default, a process that has 11 ancestors cannot create a child, while one
        // with 10 still can.
        if(countParents() > getLocalIntVar("process.limit.depth", 10))
        {
            if(trace.general) trace.error(toString() + ": Processes nested too deep - runaway recursion?");
            throw new CoreProcessCreationException(toString() + ": Processes nested too deep - runaway recursion?");
        }

        // With no args, the child still gets a one-element array holding its command name, so
        // args[0] is never missing for it.
        if(args == null)
            args = new String[]{commandName};
        CoreProcInfo info = CoreProcInfo.findProcInfoFor(commandName, this);
        if(!info.isExecutable())
            throw new CoreProcessNotFoundException(commandName + ": command not found or not executable.");
        if(isDisabled(commandName))
            throw new CoreProcessCreationException("'" + commandName + "' has been disabled by '" + CONSOLE_DISABLED_PROPERTY + "' statement in 'system.properties' file.");
        if(info.isUserType(CoreProcInfo.USERTYPE_DEVELOPER) && !CoreProduct.isDeveloper(getUser()))
            throw new CoreProcessCreationException(commandName + " can only be run with a developer license. ");
        // Runs after the developer-license check, so a developer-only command without a developer
        // license fails with the license message and not the privilege one.
        if(!info.isExecutableBy(this))
            throw new CoreProcessCreationException(oper.getLoginName() + " does not have permission (" + PrivilegeSet.getPrivilegeDisplayName(info.userPriv) + ") or not a developer to execute " + commandName);
        // A ProcInfo that is neither class nor script cannot be run; scripts go on to
        // createProcess again with their interpreter as the command.
        if(info.isClass())
            return createProcessFromClass(info.resolvedClass, args, vars);
        else if(info.isScript())
            return createProcessFromScript(info.resolvedFile, args, vars);
        else
            throw new CoreProcessCreationException("internal error: " + commandName + " has an unrecognized process type");

    }

    /**
      * returns true if the disabled commands property contains the command name (check is case insensitive)
     */
    public boolean isDisabled(String commandName) {
        // Building the set is locked on the class so two threads cannot both parse the property;
        // the contains check afterwards reads the finished set.
        synchronized (CoreProcess.class) {
            if(disabledCommands == null) {  // not initialized
                String propVal = CJProduct.getProperty(CONSOLE_DISABLED_PROPERTY, "");
                // Example: a property value of "rm, Shutdown ,," becomes the set {rm, shutdown},
                // so the commands "SHUTDOWN" and "shutdown" are both refused.
                disabledCommands = Arrays.stream(propVal.split(","))
                        .map(String::trim)
                        .map(String::toLowerCase)
                        .filter(s -> !s.isBlank())
                        .collect(Collectors.toSet());
            }
        }
        return disabledCommands.contains(commandName.toLowerCase());
    }

    private int countParents()
    {
        // Counts ancestors up to the root: a direct child of init gets 1, and init itself gets 0.
        CoreProcess p = parent;
        int count = 0;
        while(p != null)
        {
            p = p.parent;
            count++;
        }
        return count;
    }


    private static CoreProcess createInitProcess() throws CJRuntimeException
    {
        // The static field init is still null while its own initializer runs this method, so the
        // check passes once and throws if the method is ever called again.
        if(init != null) throw new CJRuntimeException("TWO Init Processes???");
        // The local variable shadows the static field from here to the end of the method.
        CoreProcess init = new CoreProcess();
        init.pid = 1;
        init.parent = null;
        // stdin, stdout and stderr are the tty's own reader and writer, so init and any child that
        // inherits them report isInteractive as true.
        init.ctty = new CoreTty();
        init.stdin = init.ctty.getReader();
        init.stdout = init.ctty.getWriter();
        init.stderr = init.ctty.getWriter();

        init.oper = Operator.getRootOperator();
        init.env = new HashMap();
        // Falls back to the JVM's working directory when no system directory is set; if
        // canonicalizing fails, the path is kept as it is.
        init.cwd = Core.getSystemDirectory();
        if (init.cwd == null) init.cwd = new File(".");
        try{ init.cwd= init.cwd.getCanonicalFile(); } catch(IOException e){}
        init.args = new String[]{"init"};

        init.setName("CoreProcess.init");
        // Descendants that look these names up with getObjectVar find them through the parent
        // chain unless they set their own values.
        init.setLocalObjectVar("process.path.file", ".;~/scripts;~/../../scripts;");
        init.setLocalObjectVar("process.path.class", "com.callazo.green.core.process.executable;");
        return init;
    }


    public CoreProcess exec(String commandName, String[] args, Object[] vars) throws CoreProcessNotFoundException, CoreProcessCreationException, InterruptedException
    {
        if(trace.detail) trace.info(toString() + " exec " + traceHelperForNameArgsVars(commandName, args, vars));
        // This form does not wait: the child is started and returned at once, and the caller must
        // call waitFor to get its status.
        return exec(commandName, args, vars, NO_WAIT);
    }


    public CoreProcess exec(String commandName, String[] args, Object[] vars, int option) throws CoreProcessNotFoundException, CoreProcessCreationException, InterruptedException
    {
        if(trace.detail) trace.info(toString() + " exec " + traceHelperForNameArgsVars(commandName, args, vars));
        // An unknown option is reported only after the child has been created, and that child is
        // left unstarted.
        CoreProcess child = createProcess(commandName, args, vars);
        switch(option)
        {
            case START_AND_WAIT:
                child.start();
                // waitFor joins the child and also gives the shared tty back to the calling
                // process.
                child.waitFor();
                break;
            case NO_START: //leave in non-start state, no waiting
                break;
            case NO_WAIT:
                child.start();
                break;
            default:
                throw new CoreProcessCreationException("bad creation option");
        }
        return child;
    }

    public int simpleExec(String commandName, String[] args)
    {
        // Example: a call with "ls" and {"x","-l"} runs with {"ls","-l"}, because args[0] is
        // replaced on a copy; a call with null args runs with {"ls"}.
        if(args == null) args = new String[1];
        else args = args.clone();    // later we modify arg[0] and we don't want to modify the original as a side effect
        args[0] = commandName;
        try
        {
            // Although exec does not wait, waitFor does, so this method returns the child's final
            // status, or EXEC_BAD_COMMAND or EXEC_ERROR after writing a message to stderr.
            return exec(commandName, args, null).waitFor();
        }
        catch(CoreProcessNotFoundException e)
        {
            stderr.println("command named \"" + commandName + "\" not found");
            return EXEC_BAD_COMMAND;
        }
        catch(CoreProcessCreationException e)
        {
            stderr.println("can't create command named \"" + commandName + "\"");
            return EXEC_ERROR;
        }
        catch(InterruptedException e)
        {
            stderr.println("interrupted waiting for \"" + commandName + "\" to complete.");
            return EXEC_ERROR;
        }
    }

    public int system(String commandLine) throws CoreProcessNotFoundException, CoreProcessCreationException, InterruptedException
    {
        if(trace.verbose) trace.info(toString() + " system(" + commandLine + ")");
        // Runs the whole line through gsh -c as one argument and waits for it; creation errors are
        // thrown to the caller, not mapped to status codes.
        int returnValue = exec("gsh", new String[]{"gsh", "-c", commandLine}, null).waitFor();
        if(trace.verbose) trace.info(toString() + " system(" + commandLine + ") returned " + returnValue);
        return returnValue;
    }


    public int waitFor() throws InterruptedException
    {
        // Child processes share their parent's tty, and each one makes itself the controlled
        // process when it runs; after the join the calling process takes control back.
        join();
        Thread caller = Thread.currentThread();
        if(caller instanceof CoreProcess)
            ((CoreProcess) caller).ctty.setControlledProcess((CoreProcess) caller);
        return status;
    }


    public int main()
    {
        // run stores whatever main returns as the process status; this base version returns
        // EXEC_OK at once.
        return 0;
    }


    public void run()
    {
        String errorMessage = null;
        Throwable errorThrown = null;
        boolean printStackTrace = false;

        // The tty is pointed at this process before main starts, so its signals and reads go to
        // the running child.
        status = EXEC_RUNNING;
        ctty.setControlledProcess(this);


        try
        {
            // A normal return sets status to main's value; the catches below either leave that
            // assignment undone or, through errorThrown, replace it with EXEC_ERROR.
            status = main();
        }
        catch(CoreProcessInterruptException exception)
        {
            errorMessage = "interrupted: ";
            errorThrown = exception;
        }
        catch(CoreProcessQuitError error)
        {
            errorMessage = "quit: ";
            errorThrown = error;
        }
        catch(CoreProcessClosedError error)
        {
            // A closed session is reported without setting errorThrown, so status is not set to
            // EXEC_ERROR and keeps the EXEC_RUNNING value set above.
            stderr.println();
            stderr.println("User session was forceably closed");
            stderr.println();
        }
        catch(CoreProcessDataSessionError error)
        {
            errorMessage = "data session error: ";
            errorThrown = error;
            printStackTrace = true;
        }
        catch(CoreProcessKillError error)
        {
            // Kill errors, ThreadDeath and other Errors are rethrown, but the finally block still
            // runs first, closing the session, reporting and signaling the parent.
            errorMessage = "killed: ";
            errorThrown = error;
            printStackTrace = true;
            throw error;
        }
        catch(ThreadDeath death)
        {
            errorMessage = "ThreadDeath: ";
            errorThrown = death;
            printStackTrace = true;
            throw death;
        }
        catch(Exception exception)
        {
            errorMessage = "unexpected exception: ";
            errorThrown = exception;
            printStackTrace = true;
        }
        catch(Error error)
        {
            errorMessage = "unexpected error: ";
            errorThrown = error;
            printStackTrace = true;
            throw error;
        }
        finally
        {
            // Cleanup order: release any owned data session, then report the failure, then flush
            // pending input, and last raise signal 4 on the parent with this process as its
            // parameter.
            closeDataSession();
            if(errorThrown != null)
            {
                status=EXEC_ERROR;
                String message = toString() + " terminated: " + errorMessage + " " + errorThrown.getMessage();
                if(trace.general) trace.error(message, errorThrown);
                stderr.println(message);
                // Stack traces go to stderr only for the failure kinds that set printStackTrace
                // and only when the user holds a developer license.
                if(printStackTrace && CoreProduct.isDeveloper(getUser())) errorThrown.printStackTrace(new PrintWriter(stderr));
                stdin.flush();
            }

            // signal our parent that we're done

            if(parent != null) parent.raise(4, this);
        }
    }



    /////
    //
    // Signal Methods
    //
    /////

    public void raise(int number)
    {
        raise(new CoreSignal(number));
    }


    public void raise(int number, Object parameter)
    {
        raise(new CoreSignal(number, parameter));
    }


    public void raise(CoreSignal signal)
    {
        // Autoboxing gives an Integer key equal to the one setHandler stored, so Hashtable lookup
        // finds the handler.
        Integer key = signal.getNumber();
        CoreSignalHandler handler = null;
        if(handlers != null) handler = (CoreSignalHandler) handlers.get(key);
        if(handler != null)
        {
            if(trace.detail) trace.info(this + " signal " + signal + " handled by " + handler);
            // A handler returns 1 to mean fully handled; any other result lets the default handler
            // run as well.
            if(handler.handle(signal) != 1)
                defaultSignalHandler.handle(signal);
        }
        else
            defaultSignalHandler.handle(signal);
    }

    public CoreSignalHandler setHandler(int number, CoreSignalHandler handler)
    {
        // Replaces any handler for the same number and returns the old one, or null, so a caller
        // can restore it.
        if(handlers == null) handlers = new Hashtable();
        Integer key = Integer.valueOf(number);
        CoreSignalHandler oldHandler = (CoreSignalHandler) handlers.get(key);
        handlers.put(key, handler);
        return oldHandler;
    }


    protected void checkAbort() throws CoreProcessInterruptException, CoreProcessQuitError
    {
        // SIGQUIT is checked before SIGINT, and each flag is cleared before throwing, so one
        // signal causes exactly one throw.
        if(sigquit)
        {
            sigquit = false;
            throw new CoreProcessQuitError();
        }
        if(sigint)
        {
            sigint = false;
            throw new CoreProcessInterruptException();
        }
    }

    protected void checkUserSession() throws CoreProcessClosedError
    {
        // A process without a user session is never treated as closed.
        if(user != null)
            if(!user.isActive())
                throw new CoreProcessClosedError(); //User Session was forcibly closed.

    }

    protected void delay(int ms)
    {
        // Sleeps in 200 ms chunks and calls checkAbort before each one, so a pending signal ends
        // the wait within about one chunk.
        int chunk = 200; // split up delay into chunks
        int elapsed = 0;
        // Example: a delay of 450 sleeps 200, 200 and then 50; a value of 0 or less returns at
        // once. InterruptedException is swallowed, so interrupting the thread does not end the
        // delay.
        for(; elapsed < ms; elapsed += chunk)
        {
            checkAbort();
            int remaining = ms - elapsed;
            if(remaining > chunk) remaining = chunk;
            try
            {
                sleep(remaining);
            }
            catch(InterruptedException e) {}
        }
    }


    // default signal handler for CoreProcess

    private CoreSignalHandler defaultSignalHandler =
            new CoreSignalHandler()
            {
                // Always returns 0; signal numbers other than SIGINT, SIGQUIT and SIGKILL are
                // ignored.
                public int handle(CoreSignal signal)
                {
                    if(trace.verbose) trace.info(CoreProcess.this + ": default handler for signal " + signal);
                    switch(signal.getNumber())
                    {
                        case CoreSignal.SIGINT:
                            if(!isAlive() && trace.general) trace.error("SIGINT called on dead thread: " + CoreProcess.this);
                            // On the process's own thread the error can be thrown at once; from
                            // another thread only the flag is set, and it takes effect when the
                            // target next calls checkAbort or delay.
                            if(CoreProcess.this == Thread.currentThread()) throw new CoreProcessInterruptException();
                            sigint = true;
                            break;
                        case CoreSignal.SIGQUIT:
                            if(!isAlive() && trace.general) trace.error("SIGQUIT called on dead thread: " + CoreProcess.this);
                            if(CoreProcess.this == Thread.currentThread()) throw new CoreProcessQuitError();
                            sigquit = true;
                            break;
                        case CoreSignal.SIGKILL:
                            if(!isAlive() && trace.general) trace.error("SIGKILL called on dead thread: " + CoreProcess.this);
                            // Stops the target thread at once and records EXEC_KILLED.
                            stop();
                            status = EXEC_KILLED;
                            break;
                    }
                    return 0;
                }
            };


    /////
    //
    // Data Session Methods (Convenience Method for Nodes)
    //
    /////

    public boolean hasDataSession()
    {
        return cwn != null;
    }

    public void openDataSession()
    {
        // Passing -1 asks for a new session that this process owns and later closes itself.
        openDataSession(-1);
    }


    public void openDataSession(int sessionId)
    {
        // Any session this process owns is closed first, so opening twice never leaves an earlier
        // owned session behind.
        closeDataSession(); // Close and existing dataSession

        try
        {
            if(user == null) throw new CoreDatabaseException("no user");
            CoreDataSession newSession;
            // -1 opens a new session at access level 9 with its own audit transaction, 0 borrows
            // the root session, and any other value borrows the session with that id under the
            // root.
            if(sessionId == -1)
            {
                newSession = CoreDataSession.open(user, 9);
                newSession.setAuditLog(AuditLog.beginTransaction(user.getOperator(), null, "Console commands", ""));
                borrowedSession = false;
                cwn = newSession.getRoot();
                if(trace.detail) trace.info(toString() + " created session: " + newSession);
            }
            else if(sessionId == 0)
            {
                newSession = CoreDataSession.getRootSession();
                borrowedSession = true;
                cwn = newSession.getRoot();
                if(trace.detail) trace.info(toString() + " using existing session: " + newSession);
            }
            else
            {
                newSession = CoreDataSession.getRootSession().getSession(sessionId);
                borrowedSession = true;
                cwn = newSession.getRoot();
                if(trace.detail) trace.info(toString() + " using existing session: " + newSession);
            }
            // The child begins at the node that matches its parent's current node in the new
            // session, not at the root.
            if(parent.hasCurrentNode())
                cwn = cwn.getSession().getCorrespondingCoreNode(parent.getCurrentNode());
        }
        catch(CoreDatabaseException e)
        {
            String errorMessage = toString() + " had serious database error: " + e;
            if(trace.general) trace.error(errorMessage);
            stderr.println(errorMessage);
            // Both failure types are written to stderr and turned into
            // CoreProcessDataSessionError, which run catches and reports as a data session error.
            throw new CoreProcessDataSessionError(errorMessage); //pass up the exception
        }
        catch(CJException e)
        {
            String errorMessage = toString() + " had serious database error: " + e;
            if(trace.general) trace.error(errorMessage);
            stderr.println(errorMessage);
            throw new CoreProcessDataSessionError(errorMessage); //pass up the exception
        }

    }


    public void closeDataSession()
    {
        // Builtins use their parent's node and borrowed sessions belong to others, so only a
        // session this process opened is closed here, and cwn is cleared after closing.
        if(builtinMode) return;
        if(cwn == null || borrowedSession) return;

        if(trace.detail) trace.info(toString() + " closeDataSession() - closing session " + cwn.getSession());
        cwn.getSession().close();
        cwn = null;
    }

    public CoreNode getCurrentNode()
    {
        // Builtins have no node of their own and always defer to the parent.
        if(builtinMode) return parent.getCurrentNode();
        // With no node the method raises SIGQUIT; from another thread this only sets the flag, so
        // the call can still return null.
        if(cwn == null)
        {
            String errorMessage = "Internal error: " + toString() + " is calling for a data session but has none.";
            if(trace.general) trace.error(errorMessage);
            stderr.println(errorMessage);
            raise(CoreSignal.SIGQUIT);
        }
        return cwn;
    }


    public boolean hasCurrentNode()
    {
        if(builtinMode) return parent.hasCurrentNode();
        return cwn != null;
    }

    /**
     * Builtins pass the change up to their parent. If there is no node yet or newNode is in the
     * same session, it is taken as given; otherwise the logins must match.
     */
    public void setCurrentNode(CoreNode newNode) throws CoreDatabaseException
    {
        //builtins use their parent's current node
        if(builtinMode)
            parent.setCurrentNode(newNode);
        else
            if(cwn == null || cwn.getSession() == newNode.getSession())
                cwn = newNode; //same or uninitialized session
            else  // new session is not the same as our existing one.  if same user, okay, just switch to other session
            {
                String newUser = newNode.getSession().getUserSession().getOperator().getLoginName();
                String ourUser = oper.getLoginName();
                if(!newUser.equals(ourUser))
                {
                    String message = toString() + " setCurrentNode() - users don't match! current is " + ourUser + " attempted is " + newUser;
                    if(trace.general) trace.error(message);
                    throw new CoreDatabaseException(message);
                }
                try
                {
                    // Across sessions the node is not adopted directly: its path is resolved
                    // through the current node cwn, and a path that does not resolve becomes a
                    // CoreDatabaseException.
                    CoreNode temp = cwn.evalToNode(newNode.getPath());
                    cwn = temp;
                }
                catch(CoreExpressionException e)
                {
                    throw new CoreDatabaseException(toString() + "setCurrentNode() couldn't switch to path " + newNode.getPath());
                }
            }
    }


    public boolean changeCurrentNode(String path)
    {
        try
        {
            // The path is evaluated from the current node; any evaluation or session failure gives
            // false and leaves the node as it was.
            setCurrentNode(getCurrentNode().evalToNode(path));
            return true;
        }
        catch(CoreExpressionException e)
        {
            return false;
        }
        catch(CoreDatabaseException e)
        {
            return false;
        }
    }


    public File setCurrentDirectory(File newDir)
    {
        // In builtin mode the parent's directory is changed, so a builtin such as a directory
        // change affects the process that launched it.
        if(builtinMode) return parent.setCurrentDirectory(newDir);
        File oldDir = cwd;
        cwd = newDir;
        return oldDir;
    }


    public File getCurrentDirectory()
    {
        if(builtinMode) return parent.getCurrentDirectory();
        return cwd;
    }



    /////
    //
    // Miscellaneous Methods
    //
    /////

    public String toString()
    {
        // Format is thread name, login, first argument, e.g. "CoreProcess Ls 1.5.7:admin:ls", with
        // "none" when args or args[0] is null.
        return getName() + ":" + oper.getLoginName() + ":" + ((args != null && args[0] != null) ? args[0] : "none");
    }

    public File getRealativeLogDirFile(String path)
    {
        File file = new File(path);
        // A leading slash or backslash counts as absolute even on platforms where File does not
        // treat it so; all other relative paths are placed under the diagnostics directory.
        if(!file.isAbsolute() && !path.startsWith("\\") && !path.startsWith("/"))  //not absolute
            file = new File(CJProductDirectories.getDiagDir(), path);  //make relative to log dir
        // Checked after resolving, so a relative path such as ../x that canonicalizes outside the
        // diagnostics directory throws CJRuntimeException.
        assertDescendency(CJProductDirectories.getDiagDir(), file);
        return file;
    }

    public File getRelativeFile(String path)
    {
        // A leading ~ stands for the system directory; if no system directory is set, the ~ stays
        // in the path as it was given.
        if(path.startsWith("~"))
        {
            if(Core.getSystemDirectory() != null)
                path = Core.getSystemDirectory().getAbsolutePath() + "/" + path.substring(1);
        }

        File file = new File(path);
        // Relative paths use this process's working directory, or the parent's one in builtin
        // mode.
        if(!file.isAbsolute() && !path.startsWith("\\") && !path.startsWith("/"))  //not absolute
            file = new File(getCurrentDirectory(), path);  //make relative to current dir
        // The result must lie under the base directory or under the system directory; either one
        // is enough.
        assertDescendency(CJProductDirectories.getBaseDir(), Core.getSystemDirectory(), file);
        return file;
    }


    protected void assertDescendency(File from, File targetFile)
    {
        assertDescendency(from, null, targetFile);
    }

    /**
     * makes sure targetFile is under either from OR fromAlt
     */
    protected void assertDescendency(File from, File fromAlt, File targetFile)
    {
        // Both checks use the canonical form of the target, so .. segments and links are resolved
        // before comparing. A failure to canonicalize also becomes CJRuntimeException, and the
        // message names only the first directory.
        try
        {
            if(CJFileUtils.isDescendantOfFile(from,targetFile.getCanonicalFile()))
                return;
            if (fromAlt != null && CJFileUtils.isDescendantOfFile(fromAlt,targetFile.getCanonicalFile()))
                return;
            throw new CJRuntimeException("error: " + targetFile.getPath() + " is not under directory " + from.getPath() + ".");
        }
        catch(IOException e)
        {
            throw new CJRuntimeException(e.getMessage());
        }
    }


    protected void assertDescendencyAndExtension(File atOrBelow, String extensionWithDots, File targetFile) throws CJRuntimeException
    {
        assertDescendencyAndExtensions(atOrBelow, Collections.singletonList(extensionWithDots), targetFile);
    }


    protected void assertDescendencyAndExtensions(File atOrBelow, List<String> extensionsWithDots, File targetFile) throws CJRuntimeException
    {
        assertDescendency(atOrBelow, targetFile);
        // Only the file name is lowercased, so the extensions must be given in lowercase to match;
        // an empty list always throws after the directory check.
        String name = targetFile.getName().toLowerCase();
        for (String ext : extensionsWithDots)
        {
            if(name.endsWith(ext)) return; //just needs to match one
        }
        throw new CJRuntimeException("error: " + targetFile.getName() + " must end with " + String.join(" or ", extensionsWithDots));
    }

    public static List getAllProcesses()
    {
        // Filters getAllThreads down to instances of CoreProcess, in enumeration order.
        List out = new ArrayList();
        Iterator iter = getAllThreads().iterator();
        while(iter.hasNext())
        {
            Object o = iter.next();
            if(o instanceof CoreProcess)
                out.add(o);
        }
        return out;
    }


    public static List getAllThreads()
    {
        List out = new ArrayList();
        // Climbs to the root thread group so that every group is enumerated recursively;
        // activeCount is an estimate, and only the count that enumerate reports is copied.
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        while(group.getParent() != null)
            group = group.getParent();
        Thread[] threads = new Thread[group.activeCount()];
        int count = group.enumerate(threads, true);
        for(int i = 0; i < count; i++)
            out.add(threads[i]);
        return out;
    }


    public static CoreProcess findProcess(int pid)
    {
        Iterator iter = getAllProcesses().iterator();
        while(iter.hasNext())
        {
            CoreProcess process = (CoreProcess) iter.next();
            // A linear scan over live threads: a process that has not been started or has already
            // ended is not found, and null is returned.
            if(process.getPID() == pid) return process;
        }
        return null;
    }



    /////
    //
    // Protected Helper Methods
    //
    /////


    private CoreProcess createProcessFromClass(Class theClass, String[] args, Object[] vars) throws CoreProcessCreationException
    {
        // args and vars are set after instantiateProcess is called
        CoreProcess child = instantiateProcess(this, theClass);
        // The child's identity, streams and cwd are copied from this process inside
        // instantiateProcess, and only then are args and vars set on it.
        child.args = args;
        // vars holds name/value pairs; with an odd length the last name is ignored, e.g.
        // {"a",1,"b"} sets only a.
        if(vars != null)
            for(int i = 0; i < vars.length - 1; i += 2)
                child.setLocalObjectVar(vars[i], vars[i + 1]);
        return child;
    }

    private static CoreProcess instantiateProcess(CoreProcess parent, Class theClass) throws CoreProcessCreationException
    {
        CoreProcess child;
        try
        {
            // The class needs a public no-argument constructor; any reflection failure, including
            // a class that is not a CoreProcess, becomes CoreProcessCreationException.
            child = (CoreProcess) theClass.getConstructor((Class[]) null).newInstance((Object[]) null);
        }
        catch(Exception e)
        {
            String message = "Error instantiating CoreProcess for " + theClass.getName() + ": " + e;
            if(trace.general) trace.error(message);
            throw new CoreProcessCreationException(message);
        }
        // With no parent given, the new process hangs under init.
        if(parent == null) parent = init;
        // Pids start at 2, since init holds 1, and increase by one for each process created.
        child.pid = nextPid++;
        child.parent = parent;
        child.oper = parent.oper;
        child.user = parent.user;
        child.ctty = parent.ctty;
        child.stdin = parent.stdin;
        child.stdout = parent.stdout;
        child.stderr = parent.stderr;
        // The child's local variables start empty; inherited values are reached through
        // getObjectVar's parent walk, not by copying.
        child.env = new HashMap();

        // setup cwd from parent's cwd
        child.cwd=new File(parent.cwd.getPath());

        // The name records the pid chain: for pid 7 under pid 5 under init, "7" becomes "5.7" and
        // then "1.5.7", giving "CoreProcess Ls 1.5.7".
        StringBuffer buf = new StringBuffer(Integer.toString(child.pid));
        while(parent != null)
        {
            buf.insert(0, parent.pid + ".");
            parent = parent.parent;
        }
        child.setName("CoreProcess " + theClass.getSimpleName() + " " + buf);
        if(trace.detail) trace.info("created process " + child);
        // Runs last, so a mixed-case command class is rejected after it has been constructed and
        // named but before it is returned.
        checkForMixedCase(child);
        return child;
    }

    private static void checkForMixedCase(CoreProcess child) throws CoreProcessCreationException
    {
        if(child instanceof CoreCommandBase)
        {
            String className = child.getClass().getSimpleName();
            // Only CoreCommandBase subclasses are checked: any uppercase letter after the first
            // character is refused, so a class named Ls passes and one named LsAll fails.
            for(char c : className.substring(1).toCharArray())
                if(Character.isUpperCase(c))
                    throw new CoreProcessCreationException("***** " + className + " command name cannot be mixed case *****");
        }
    }


    private CoreProcess createProcessFromScript(File file, String[] args, Object[] vars) throws CoreProcessCreationException
    {
        BufferedReader reader;
        String firstLine = "";

        try
        {
            if(trace.detail) trace.info(toString() + " starting exec of script " + file.getAbsolutePath());
            // Only the first line is read, and the reader is closed at once; an empty file gives
            // null, which the check below rejects.
            reader = new BufferedReader(new FileReader(file));
            firstLine = reader.readLine();
            reader.close();
        }
        catch(IOException e)
        {
            String message = toString() + " Error opening/reading script file for " + file.getAbsolutePath() + ": " + e;
            if(trace.general) trace.error(message);
            throw new CoreProcessCreationException(message);
        }

        // The interpreter line may start with #! or //!; the text after the first ! names the
        // interpreter and its options.
        if(firstLine == null || (!firstLine.startsWith("#!") && !firstLine.startsWith("//!")))
        {
            String message = toString() + " first line of " + file.getAbsolutePath() + " does not start with #! or //!";
            if(trace.general) trace.error(message);
            throw new CoreProcessCreationException(message);
        }

        // Example: a first line of "#!gsh -x" that splits into {"gsh","-x"}, with args
        // {"myscript","a","b"}, builds {"gsh","-x","/abs/myscript","a","b"} (length 2+3).
        String[] scriptArgs = CommandLineUtils.splitArgs(firstLine.substring(firstLine.indexOf("!") + 1));

        // we must make a new args array:
        //    [0..n]=[script args], n+1=[script filename], plus any outer args

        String[] execArgs = new String[scriptArgs.length + args.length];
        System.arraycopy(scriptArgs, 0, execArgs, 0, scriptArgs.length);
        execArgs[scriptArgs.length] = file.getAbsolutePath();
        // args[0], the script's own name, is dropped because the absolute path takes its place.
        if(args.length > 1)
            System.arraycopy(args, 1, execArgs, scriptArgs.length + 1, args.length - 1);

        try
        {
            // The interpreter is resolved with the same checks as any command; an interpreter that
            // is not found becomes a creation error naming the script.
            return createProcess(execArgs[0], execArgs, vars);
        }
        catch(CoreProcessNotFoundException e)
        {
            throw new CoreProcessCreationException("bad script interpreter given: " + e.getLocalizedMessage());
        }
    }


    public boolean isInteractive()
    {
        // Interactive means none of the three streams has been replaced.
        return !isRedirected();
    }


    public boolean isRedirected()
    {
        return isStdoutRedirected() || isStderrRedirected() || isStdinRedirected();
    }


    public boolean isStdoutRedirected()
    {
        // Compared by identity with the tty's writer, so wrapping the same tty stream in another
        // writer counts as redirected.
        return stdout != ctty.getWriter();
    }


    public boolean isStderrRedirected()
    {
        return stderr != ctty.getWriter();
    }


    public boolean isStdinRedirected()
    {
        return stdin != ctty.getReader();
    }


    public Object setLocalObjectVar(Object name, Object value)
    {
        // Returns the previous value. A builtin stores into its parent's table so the variable
        // outlives the builtin.
        if(builtinMode) return parent.setLocalObjectVar(name, value);

        Object returnValue = env.get(name);
        env.put(name, value);
        return returnValue;
    }


    public Object getObjectVar(Object name, Object defaultValue)
    {
        // Lookup order: this process, then each ancestor, then, at the root, product properties. A
        // null value counts as unset, so storing null hides nothing.
        Object value = getLocalObjectVar(name, null);
        if(value != null) return value;

        if(parent != null)
            return parent.getObjectVar(name, defaultValue);

        // The fallback to properties happens only for a String name with a String or null default;
        // any other pair returns null, ignoring defaultValue.
        if(name instanceof String && (defaultValue instanceof String || defaultValue == null)) //todo fix hack to make this work with just CJProperties so we don't need the String checks
            return CJProduct.getProperties().getRawProperty((String) name, (String) defaultValue);

        return null;
    }


    public int getIntVar(Object name, int defaultValue)
    {
        // The default is not passed on; a missing value makes toString throw, and that, like
        // unparseable text, returns defaultValue.
        Object value = getObjectVar(name, null);
        try
        {
            return Integer.parseInt(value.toString());
        }
        catch(Exception e)
        {
            return defaultValue;
        }
    }


    public float getFloatVar(Object name, float defaultValue)
    {
        Object value = getObjectVar(name, null);
        try
        {
            return Float.parseFloat(value.toString());
        }
        catch(Exception e)
        {
            return defaultValue;
        }
    }


    public boolean getBooleanVar(Object name, boolean defaultValue)
    {
        Object value = getObjectVar(name, null);
        // Only the first character decides: T, t, Y, y or 1 give true, so "yes" is true and "0" or
        // "no" are false; an empty value gives the default.
        if(value == null || value.toString().length() == 0) return defaultValue;
        char ch = value.toString().charAt(0);
        return ch == 'T' || ch == 't' || ch == 'Y' || ch == 'y' || ch == '1';
    }


    public String getStringVar(Object name, String defaultValue)
    {
        Object value = getObjectVar(name, null);
        // An empty string is returned as it is, not replaced by the default.
        if(value == null || value.toString() == null) return defaultValue;
        return value.toString();
    }


    public Object getLocalObjectVar(Object name, Object defaultValue)
    {
        // Local lookups never climb the chain or read properties, except that a builtin reads its
        // parent's table.
        if(builtinMode) return parent.getLocalObjectVar(name, defaultValue);

        Object value = env.get(name);
        return (value == null) ? defaultValue : value;
    }


    public int getLocalIntVar(Object name, int defaultValue)
    {
        // Unlike getIntVar, a missing value is caught before parsing; text that is not a number
        // also falls back to defaultValue.
        Object value = getLocalObjectVar(name, null);
        if(value == null) return defaultValue;
        try
        {
            return Integer.parseInt(value.toString());
        }
        catch(Exception e)
        {
            return defaultValue;
        }
    }


    public float getLocalFloatVar(Object name, float defaultValue)
    {
        Object value = getLocalObjectVar(name, null);
        if(value == null) return defaultValue;
        try
        {
            return Float.parseFloat(value.toString());
        }
        catch(Exception e)
        {
            return defaultValue;
        }
    }


    public boolean getLocalBooleanVar(Object name, boolean defaultValue)
    {
        Object value = getLocalObjectVar(name, null);
        // Same first-character rule as getBooleanVar, applied to this process's own table only.
        if(value == null || value.toString().length() == 0) return defaultValue;
        char ch = value.toString().charAt(0);
        return ch == 'T' || ch == 't' || ch == 'Y' || ch == 'y' || ch == '1';
    }


    public String getLocalStringVar(Object name, String defaultValue)
    {
        Object value = getLocalObjectVar(name, null);
        if(value == null || value.toString() == null) return defaultValue;
        return value.toString();
    }

    private String traceHelperForNameArgsVars(String commandName, String[] args, Object[] vars)
    {
        // Example: "ls" with args {"ls","-l"} and no vars gives (ls,{"ls","-l"},,{}); the doubled
        // comma comes from the "}," and ",{" appends.
        StringBuffer buf = new StringBuffer();
        buf.append("(");
        buf.append(commandName);
        buf.append(",{");
        if(args != null)
        {
            for(int i = 0; i < args.length; i++)
            {
                buf.append("\"");
                buf.append(args[i]);
                buf.append("\"");
                if(i < args.length - 1)
                    buf.append(",");
            }
        }
        buf.append("},");
        buf.append(",{");
        if(vars != null)
        {
            for(int i = 0; i < vars.length; i++)
            {
                buf.append("\"");
                buf.append(vars[i]);
                buf.append("\"");
                if(i < vars.length - 1)
                    buf.append(",");
            }
        }
        buf.append("}");
        buf.append(")");
        return buf.toString();
    }

    /**
     * Set once by createProcessFromClass, or for init by createInitProcess; args[0] is the command
     * name shown by toString.
     */
    protected String[]               args;

    /**
     * Shared by a parent and the children that inherit it; the redirection checks compare the
     * streams with this tty's reader and writer.
     */
    public CoreTty                   ctty;  // controlling tty for process

    public CoreBufferedReader        stdin;
    public CoreWriter                stdout;
    public CoreWriter                stderr;

    /**
     * Set by the default handler when a signal comes from another thread, and cleared by
     * checkAbort when it throws.
     */
    protected boolean                sigint;
    protected boolean                sigquit;

    /**
     * Starts false; only allowBuiltins changes it, and acceptBuiltin reports it to children
     * claiming builtin mode.
     */
    protected boolean                builtinsAreAllowed;
}
