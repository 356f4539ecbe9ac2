package com.callazo.green.web.command;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base for commands run from the manual tab. Each command class is listed under a database node,
 * and commandFactory turns a command name into a fresh instance bound to its context.
 */
public abstract class AbstractCommand
{
	public static final int EXEC_OK = 0;
	public static final int EXEC_BAD_COMMAND = 1;
	/**
	 * Equals 2, so a failed run can be told apart from an unknown command (1) and from success
	 * (0).
	 */
	public static final int EXEC_FAIL = 1+EXEC_BAD_COMMAND;
	/** The names the commands return their result under. */
	public static final int SUCCESS = EXEC_OK;
	public static final int FAILURE = EXEC_FAIL;

	protected AbstractCommandContext commandContext;

	/**
	 * Loads the name-to-class map for one suite node and caches it. Returns null when the node
	 * cannot be read, and that null result is not cached, so the next call tries again.
	 */
	private static Hashtable initializer(String commandNodePath)
	{
		CoreDataSession session = null;
		// Retrieve previously created Hashtable, otherwise creat new Hashtable
		Hashtable retVal = (Hashtable)commandSuiteMap.get(commandNodePath);
		// Double-checked lookup: the unlocked get keeps the common cached case cheap. The recheck
		// under the lock stops two threads from building the same suite twice.
		if(retVal == null)
		{
			// block other threads
			synchronized(commandSuiteMap)
			{
				// Thread locks might have let Hashtable got created
				if((retVal = (Hashtable)commandSuiteMap.get(commandNodePath))
					== null)
				{
					// Hashtable has indeed not been created: Build it
					// catch CoreDatabaseException
					// thrown by CoreDataSession.open()
					try
					{
						// The session is opened inside the try so the finally can close it even if
						// a later step fails.
						session = CoreDataSession.open();
						// step into parent node
						CoreNode.ExpInfo uiCommandExpInfo =
							session.getRoot().evalToExpInfo(commandNodePath);
						ArrayList directChildren = (ArrayList)
							uiCommandExpInfo.node.getChildren();
						retVal = new Hashtable();
						for(int i=0; i<directChildren.size(); i++)
						{
							// Add a ClassName element that has also been
							// specified
							CoreNode cmdNode = (CoreNode)directChildren.get(i);
							// Class is optional
							Object cmdClass = null;
							try
							{
								// The class name comes from the node's value string. Any failure
								// to load it is swallowed on purpose.
								cmdClass = Class.forName(
									cmdNode.getValueString());
							}
							catch(Exception excp)
							{
								// Not having a class here is OK,
								// a plain Object stands in for it
								cmdClass = new Object();
							}
							// Keys are lower-cased so command lookup ignores case. A later child
							// whose name differs only in case replaces an earlier one.
							retVal.put(cmdNode.getReferenceName().toLowerCase(),
								cmdClass);
						}
						// Stored only after the whole map is built, so other threads never see a
						// half-filled suite.
						commandSuiteMap.
							put(commandNodePath.toLowerCase(), retVal);
					}
					catch(CoreDatabaseException cde)
					{
						// If not in the database, do not do anything
					}
					catch(CoreExpressionException cee)
					{
						// If not in the database, do not do anything
					}
					finally
					{
						// The session is null when open() itself threw, so it is closed only if it
						// was opened.
						if(session != null)
						{
							session.close();
						}
					}
				}
			}
		}
		return retVal;
	}

	// ToDo: should this be named createCommand or some other name to align phraseology?
	public static AbstractCommand commandFactory(
		AbstractCommandGenerator commandGenerator,
		AbstractCommandContext commandContext)
		throws Exception
	{
		// Read command info out of database and build a map with the
		// command name and the object existing in the database: the object
		// is either the class or a placeholder Object
		Hashtable commandMap = initializer(
			commandGenerator.getCommandNodePath());
		// A null map means the suite node could not be read (database or expression error inside
		// initializer).
		if(commandMap == null)
		{
			// The message opens a '[' that is never closed.
			throw new Exception("Unable to create commandMap for : ["+
				commandGenerator.getCommandNodePath());
		}
		// Look up the object by the command name
		// Command is case-insensitive, so lower-case it
		Object cmdClass = commandMap.get(commandContext.getCommand().toLowerCase());
		// the retVal needs to be a new instance of the command class
		//  otherwise threads are sharing the same command object
		AbstractCommand retVal = commandGenerator.generate(
			cmdClass);
		if(retVal == null)
		{
			throw new Exception("Unknown command name : "
					+ commandContext.getCommand());
		}
		// The context is set after the instance is created, so execute() must not run before the
		// factory returns.
		retVal.setCommandContext(commandContext);
		return retVal;
	}

	protected AbstractCommand()
	{
	}

	protected void setCommandContext(AbstractCommandContext abCtx)
	{
		commandContext = abCtx;
	}
	// Register of suites
	private static Hashtable commandSuiteMap = new Hashtable();
	public abstract int execute() throws Exception;
}
