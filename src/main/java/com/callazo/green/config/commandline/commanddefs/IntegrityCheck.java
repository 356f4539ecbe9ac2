/*
 * Command-line action that runs the integrity-check tools against a system and reports each tool's
 * problems as text or JSON, to a file or to the console. checkIntegrity opens the database in
 * tools mode and runs the manager's tools with a tracker that prints progress dots. When asked to,
 * it auto-fixes problems in tools that support auto-fix and commits the root; it then returns one
 * record per tool. The database is closed in a finally block, but only if this method opened it.
 * writeIntegrityOutput renders the records afterwards. Fixing never waits for input, because
 * NoPrompter cancels any question.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.common.CJException;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.integritycheck.AbstractTool;
import com.callazo.green.core.integritycheck.Manager;
import com.callazo.green.core.integritycheck.OperationCanceledException;
import com.callazo.green.core.integritycheck.Problem;
import com.callazo.green.core.integritycheck.UIPrompter;
import com.callazo.green.core.main.CoreApp;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntegrityCheck {

    private final ThrowingFunction<String[], BaseOpts, Object, Exception>  integrityCheckLambda =
            (args,opts) -> {
        // The systemsdir value is passed to checkIntegrity as the system directory itself and
        // opened directly.
        String systemsdirName = opts.getOptionValue("systemsdir");
        String outFilename = opts.getOptionValue("out");
        boolean asJson = opts.hasOption("json");
        boolean verbose = opts.hasOption("v");
        boolean fix = opts.hasOption("fix");
        // Use System.out if verbose is set, or pass NULL for quiet output
        List<ToolRecord> toolRecords = checkIntegrity(systemsdirName, verbose ? System.out : null, fix);
        // Send output to file or System.out
        if (outFilename != null) {
            // The output file is created only after the check finishes, and an existing file of
            // that name is overwritten.
            try (FileOutputStream outputStream = new FileOutputStream(outFilename)) {
                writeIntegrityOutput(toolRecords, outputStream, asJson);
            }
        } else {
            writeIntegrityOutput(toolRecords, System.out, asJson);
        }
        return null;
    };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getIntegrityCheckLambda() {
        return integrityCheckLambda;
    }

    private void writeIntegrityOutput(List<ToolRecord> toolRecords, OutputStream outputStream, boolean asJson) throws IOException {
        if (asJson) {
            // Null fields, such as a problem without a resolution, are left out of the JSON.
            new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writerWithDefaultPrettyPrinter().writeValue(outputStream, toolRecords);
        } else {
            // Autoflush makes each line reach the stream as it is printed, so file output is
            // complete before the caller's try-with-resources closes the file.
            PrintWriter printWriter = new PrintWriter(outputStream, true, StandardCharsets.UTF_8);
            for (ToolRecord toolRecord : toolRecords) {
                if (toolRecord.problems.isEmpty()) {
                    printWriter.println("No problems with " + toolRecord.description);
                    continue;
                }
                printWriter.println("Problems with " + toolRecord.description);
                for (ToolProblem problem : toolRecord.problems) {
                    // Example: for severity S, a fixable problem prints as two spaces, then "S
                    // fixable - " and the description; a non-fixable one prints "S  - " with an
                    // empty string where "fixable" would be.
                    printWriter.println("  " + problem.severity + " " + (problem.fixable?"fixable":"") + " - " + problem.description);
                }
            }
        }
    }

    /**
     * Holds the fields of a Problem that the output needs, with the severity already converted to
     * a string.
     */
    private record ToolProblem(
        String description,
        String severity,
        boolean fixable,
        String resolution
    ) {}

    /**
     * One record per tool, in getAllTools order, holding the problems that getProblems returned
     * during the check.
     */
    private record ToolRecord(String description, String category, List<ToolProblem> problems) {}

    List<ToolRecord> checkIntegrity(@NotNull String systemDir, @Nullable PrintStream statusStream, boolean autofix) throws CJException {
        boolean opened = false;
        try {
            //Initialize CJProduct
            CoreApp.initCJProduct();

            // opened becomes true only after open returns, so the finally block closes only a
            // server this method actually opened.
            CoreDatabaseServer.open(systemDir, true, true, CoreDatabaseServer.TOOLS_MODE);
            opened = true;
            if (statusStream != null) statusStream.println("Opened system " + systemDir + " for integrity check.");

            // The tracker gets the same status stream, so a null stream also suppresses the
            // progress dots.
            Manager manager = Manager.getInstance(new LongOperationTracker(statusStream));
            List<AbstractTool> allTools = manager.getAllTools();
            if (statusStream != null) {
                for (AbstractTool tool : allTools) {
                    statusStream.printf("Running %s (%s)\n", tool.getDescription(), tool.getCategory());
                }
            }
            // All tools run in this one call; the per-tool lines above are printed before the run
            // starts, not as each tool runs.
            manager.startIntegrityCheck(allTools);
            // Ends the line of progress dots.
            if (statusStream != null) statusStream.println();

            NoPrompter noPrompter = new NoPrompter();
            List<ToolRecord> toolRecords = new ArrayList<>(allTools.size());
            for (AbstractTool tool : allTools) {
                List<Problem> problems = tool.getProblems();
                // A fix is attempted only when autofix was requested, the tool found problems, and
                // the tool supports auto-fix mode. Each problem of such a tool is passed to
                // fixProblem, including problems not marked fixable.
                if (autofix && !problems.isEmpty() && tool.isSupportedMode(AbstractTool.MODE_AUTOFIX)) {
                    tool.setCurrentMode(AbstractTool.MODE_AUTOFIX);
                    for (Problem problem : problems) {
                        tool.fixProblem(problem, noPrompter);
                    }
                }
                List<ToolProblem> toolProblems = problems.stream().map(
                        (problem) -> new ToolProblem(problem.getDescription(), problem.getSeverity().toString(), problem.isFixable(), problem.getResolution())
                ).collect(Collectors.toList());
                toolRecords.add(new ToolRecord(tool.getDescription(), tool.getCategory(), toolProblems));
            }
            // With autofix, the root is written to the database even when nothing was fixed;
            // without it, nothing is written.
            if (autofix) {
                CoreDataSession.getRootSession().commitRootToDB();
            }
            return toolRecords;
        }
        catch (Exception e) {
            if (statusStream != null) statusStream.println("Integrity check failed [" + systemDir + "]: " + e.getMessage());
            // The failure is wrapped with the system path, and the finally block still closes the
            // database if it was opened.
            throw new CJException("Integrity check failed [" + systemDir + "]: " + e.getMessage(), e);
        }
        finally {
            if (opened) CoreDatabaseServer.close();
        }
    }

    /**
     * Every question is answered by throwing OperationCanceledException, so a fix that asks for
     * input is cancelled instead of waiting. Tool failures are only printed to standard error.
     */
    private static class NoPrompter implements UIPrompter {

        @Override
        public boolean askYesNo(String question) throws OperationCanceledException {
            throw new OperationCanceledException("Not interactive");
        }

        @Override
        public String askQuestion(String question) throws OperationCanceledException {
            throw new OperationCanceledException("Not interactive");
        }

        @Override
        public List selectFromList(String question, List choices) throws OperationCanceledException {
            throw new OperationCanceledException("Not interactive");
        }

        @Override
        public void alertAboutToolFailure(String msg) {
            System.err.println("Tool failed: " + msg);
        }
    }

    private static class LongOperationTracker implements IndeterminateLongOperationInteractionInterface {

        protected static final byte[] PROGRESS_DOT = ".".getBytes(StandardCharsets.UTF_8);

        OutputStream progressStream;
        /**
         * Starts at construction time, so the first dot appears only once more than a second has
         * passed since the tracker was created.
         */
        long lastTickTime = System.currentTimeMillis();

        public LongOperationTracker(@Nullable OutputStream progressStream) {
            this.progressStream = progressStream;
        }

        @Override
        public void reportProgress() {
            if (progressStream == null) return;
            // Limits output to at most one dot per second, however often progress is reported.
            // Example: with calls 0.5 s and 1.2 s after the last tick, only the 1.2 s call prints
            // a dot and resets the tick.
            if (((System.currentTimeMillis() - lastTickTime)) > 1000L) {
                lastTickTime = System.currentTimeMillis();
                // Write errors are ignored, so a failing progress stream cannot interrupt the
                // check.
                try {
                    progressStream.write(PROGRESS_DOT);
                    progressStream.flush();
                }
                catch (IOException ignore) {}
            }
        }

        @Override
        public boolean hasCancelled() {
            // Cancellation is not supported: this always reports false, and the cancel notice
            // below does nothing.
            return false;
        }

        @Override
        public void operationHasBeenCanceled() {
        }
    }
}
