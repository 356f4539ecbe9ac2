/*
 * Runs a command shell that reads command lines from one of three sources and hands each one to
 * interpretCommandLine(), which children override. defaultShellMain() chooses the source in a
 * fixed order: redirected stdin first, then a "-f" command file, then the rest of the argument
 * list as a single command, and otherwise an interactive prompt loop. The redirected, file and
 * interactive loops all stop on the "(eof)" marker or on a line reading exactly "exit" and then
 * return 0, and they skip empty lines. Each of these loops calls checkAbort() before every read.
 * The interactive loop also keeps a 20-entry history shared with the terminal line reader, which
 * lets "." repeat the previous command.
 */
package com.callazo.green.core.process;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;

public abstract class CoreShellBase extends CoreCommandBase
{
    int lastReturnValue;
    /**
     * Null until interpretUserInput() runs, and then replaced with a new 20-entry buffer on each
     * call; getHistory() exposes it and readLine() fills it.
     */
    CoreBufferedReader.HistoryBuffer history;

    //---------------------------------------------------------------------------------------
    // interpretCommandLine() should be overridden by all children
    //---------------------------------------------------------------------------------------
    protected int interpretCommandLine(String commandLine)
        { return(0); }

    //---------------------------------------------------------------------------------------
    // shellMain() processes the command line and then goes interactive
    // or processes from a file.
    //---------------------------------------------------------------------------------------
    public abstract int shellMain();

    //---------------------------------------------------------------------------------------
    // The command entry point delegates to shellMain().
    //---------------------------------------------------------------------------------------
    @Override
    public int commandMain()
        { return shellMain(); }

    //---------------------------------------------------------------------------------------
    // Default processing, intended to be called from a child's shellMain():
    // redirected input, a "-f" command file, a command line, or interactive input.
    //---------------------------------------------------------------------------------------
    public int defaultShellMain()
    {
        // Redirected input takes priority, so arguments are ignored while stdin is redirected.
        if (isStdinRedirected())
            return interpretRedirInput();

        // args[0] is not examined; for {"x", "-f", "cmds"} this reads file "cmds". With exactly
        // two args such as {"x", "-f"} this test fails and "-f" is run as a command line below.
        if ((args.length > 2) && args[1].equals("-f"))
            return doFileInput( args[2] );

        // Joins the arguments from index 1 onward into one line and runs it once, with no prompt
        // and no history.
        if (args.length > 1)
            return interpretUserCommandLine(CommandLineUtils.unsplitArgs(args, 1));

        return interpretUserInput();
    }

    //---------------------------------------------------------------------------------------
    // doFileInput handles the interpretation of user input from a file
    //---------------------------------------------------------------------------------------
    protected int doFileInput(String fileName)
    {
        try
        {
            // Every failure path prints to stderr and returns 2, including exceptions caught
            // below; 0 comes only from interpretFileInput().
            if (fileName == null)
            {
                stderr.println("doFileInput() given a null file");
                return 2;
            }
            FileInputStream is;

            // The name is resolved relative to the shell's context by getRelativeFile() rather
            // than used as given.
            File file = getRelativeFile(fileName);

            if (!file.exists())
            {
                stderr.println("file " + fileName + " does not exist ");
                return 2;
            }

            is = new FileInputStream(file);
            if (is == null)
            {
                stderr.println("could not read file " + file.getAbsoluteFile());
                return 2;
            }

            // remove the first arg (the -f) from the args...
            this.args = CommandLineUtils.leftShiftArgs(this.args, 1);
            // The file name is passed to the reader together with the stream; the stream is closed
            // only when interpretation returns normally.
            final int returnValue = interpretFileInput(new CoreBufferedReader(is, fileName));
            is.close();
            return returnValue;
        }
        catch (Exception ex)
        {
            stderr.println("doFileInput() exception: " + ex.getMessage());
            // The stack trace is shown only to developer users; everyone else sees the message
            // alone.
            if (CoreProduct.isDeveloper(getUser()))
                ex.printStackTrace(new PrintWriter(stderr));
            return 2;
        }
    }

    //---------------------------------------------------------------------------------------
    // interpretFileInput handles the interpretation of user input from a file
    //---------------------------------------------------------------------------------------
    protected int interpretFileInput(CoreBufferedReader reader)
    {
        while (true)
        {
            checkAbort();
            String commandLine = reader.readLine();
            // Results of individual commands are discarded, so a file run returns 0 even if its
            // commands fail.
            if (commandLine == "(eof)")
                return 0;
            if (commandLine.length() == 0)
                continue;
            if (commandLine.equals("exit"))
                return 0;
            interpretFileCommandLine(commandLine);
        }
    }

    protected int interpretFileCommandLine(String commandLine)
        { return interpretCommandLine(commandLine); }

    public CoreBufferedReader.HistoryBuffer getHistory()
    {
        return history;
    }

    //---------------------------------------------------------------------------------------
    // interpretUserInput handles the interpretation of user input
    //---------------------------------------------------------------------------------------
    protected int interpretUserInput()
    {
        // Each interactive session starts with an empty history.
        history = new CoreBufferedReader.HistoryBuffer(20);

        while (true)
        {
            // The session and abort checks run before every prompt, so both are seen between
            // commands rather than during one.
            checkUserSession();

            checkAbort();

            // Echo is switched back on before each prompt in case the previous command left it
            // off.
            ctty.setEcho(true);

            stdout.print(makePromptString());

            String commandLine = stdin.readLine(history);
            if (commandLine == "(eof)")
                return 0;

            if (commandLine.length() == 0)
                continue;
            if (commandLine.equals("exit"))
                return 0;

            // "." repeats the previous command
            if (commandLine.equals("."))
            {
                commandLine = replaceWithLastCommand(commandLine);
                // Still "." means there was no earlier command to repeat, so nothing runs.
                if (commandLine.equals("."))
                    continue;
            }

            interpretUserCommandLine(commandLine);
        }
    }

    private String replaceWithLastCommand(String command)
    {
        // historyIndex points at the empty slot after the "." just stored, so the previous command
        // is two slots back. Example with 20 slots: historyIndex 5 gives slot 3, and historyIndex
        // 0 (just wrapped) gives 20 - 2 = 18.
        int lastSelection = (history.historyIndex > 0 ? history.historyIndex : history.commandHistory.length) - 2;
        if (lastSelection >= 0)
        {
            String lastCommandLine = history.commandHistory[lastSelection];
            if (lastCommandLine != null)
            {
                // Overwrites the stored "." with the repeated command, so recalling history later
                // shows the real command.
                history.commandHistory[lastSelection+1] = lastCommandLine;
                return lastCommandLine;
            }
        }
        return command;
    }

    protected int interpretUserCommandLine(String commandLine)
    {
        return interpretCommandLine(commandLine);
    }
    //---------------------------------------------------------------------------------------
    // interpretRedirInput() allows input to be taken from a redirected file
    //---------------------------------------------------------------------------------------
    protected int interpretRedirInput()
    {
        while (true)
        {
            checkAbort();
            String commandLine = stdin.readLine();
            if (commandLine == "(eof)")
                return 0;
            if (commandLine.length() == 0)
                continue;
            if (commandLine.equals("exit"))
                return 0;
            interpretRedirCommandLine(commandLine);
        }
    }

    //---------------------------------------------------------------------------------------
    // interpretRedirCommandLine() finally does the processing of this command line
    //---------------------------------------------------------------------------------------
    protected int interpretRedirCommandLine(String commandLine)
        { return interpretCommandLine(commandLine); }

    protected String makePromptString()
    {
        // Printed before each interactive read; children can override it to show more context.
        return "$ ";
    }

    /**
     * getCurrentNode() comes from the base class and is assumed to be non-null here.
     */
    public String getCurrentNodePath()
    { return getCurrentNode().getFullPath(); }

    public String getCurrentNodeName()
    {
        CoreNode node = getCurrentNode();
        // node type 1 is shown as the root
        if (node.getNodeType() == 1)
            return "/";
        else
            return node.getReferenceName();
    }
}
