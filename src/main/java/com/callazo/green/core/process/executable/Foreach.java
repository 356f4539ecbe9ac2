/*
 * Reads locations from standard input, one per line, and runs the given command with the remaining
 * arguments at each location in turn. Each location is resolved from the session root, and the
 * command runs there only when the user has view privilege. The original current node is restored
 * afterwards.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CommandLineUtils;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

/**
 * Run a command on each of the input locations
 *
 */
public class Foreach extends CoreBuiltinBase
{
  public static final CoreProcInfo info = new CoreProcInfo();
  static {
    info.userType    = CoreProcInfo.USERTYPE_NORMAL;
    info.helpType    = CoreProcInfo.HELPTYPE_INTRINSIC;
    info.description = "For each location in the input, it runs a command.";
    info.usage       = "foreach 'command line'\r\n    typically you read input from another command/files\r\n  example: find BHWRD | foreach bbmd read";
  }

  public static CoreProcInfo getProcInfo() {
    return info;
  }

  @Override
  public int builtinMain() {
    allowBuiltins();

    if (getArgs().length < 2) {
      stdout.println("not enough arguments");
      return 1;
    }

    String command = nextStringArg(null);

    String[] commandArgs = CommandLineUtils.leftShiftArgs(getArgs(), 1);

    CoreNode saveNode = getCurrentNode();
    doForEachInputLine(command, commandArgs);
    // Each run moves the current node, so the saved one is put back once the input is exhausted.
    setCurrentNode(saveNode);
    return 0;
  }

  private void doForEachInputLine(String command, String[] args) {
    String line;
    while((line = stdin.readLine()) != "(eof)") {
      if (line.trim().length() > 0) {
        executeOneCommand(line, command, args);
      }
    }
  }

  private void executeOneCommand(String location, String command, String[] args) {
    CoreDataSession session = getCurrentNode().getSession();

    // Only the first token of a line is used as the location; later tokens on the same line are
    // ignored, so "#ahu1 extra" runs at #ahu1.
    String[] locArgs = CommandLineUtils.splitArgs(location);
    if (locArgs.length > 0) {
      String useLoc = locArgs[0];
      try {
        CoreNode node = session.getRoot().evalToNode(useLoc);
        if (node.hasViewPriv()) {
          setCurrentNode(node);

          stdout.println("Running '" + command + "' at " + node);

          // Waits for each command to finish before reading the next line; a non-zero exit is
          // reported but does not stop the loop.
          int result = exec(command, args, null).waitFor();
          if (result != 0) {
            stdout.println("failed at " + node);
          }
        }
        else {
          stderr.println("no view privilege for '" + node + "'");
        }
        stdout.println();
      } catch (CoreExpressionException e) {
        // An unresolvable location is reported with the whole input line, and the loop continues
        // with the next one.
        stderr.println("Cannot find " + location);
      }
      catch (Exception e) {
        stdout.println("failed: " + e.getMessage());
      }
    }
  }
}
