package com.callazo.green.config.foundation.services.replication;

import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFactory;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.utility.DuplicateNodeHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.text.NumberFormat;
import java.util.NoSuchElementException;

/**
 * Runs replication as two passes over the same indices: uniqueness validation first, then copying.
 * Each pass counts toward progress.
 */
public class ReplicateNodeService {
    /**
     * This method must be called to begin the replication of a node. The coreNode (if valid) will be analyzed to
     * determine whether it is an object that can be replicated. If it is an object that can be replicated, then the
     * service will return a BasicReplicationEditor that can be used to manage the replication process.
     *
     * @param coreNode  The CoreNode that represents the object scheduled for replication.
     *
     * @return  If the coreNode represents an object that can be replicated, then a basicReplicationEditor will be
     *          returned.  If the item is not valid or is not an object that can be replicated, then the method will
     *          return null.
     */
    public static BasicReplicationEditor beginReplication(CoreNode coreNode, ReplicationInteraction replicationInteraction) {
        SiteBuilderNode siteBuilderNode = SiteBuilderNodeFactory.create(coreNode);
        if (siteBuilderNode == null)
            return null;

        return siteBuilderNode.createReplicationEditor(replicationInteraction);
    }

    /**
     * Progress allows two steps per replica, one for each pass. For example, 5 replicas give 10
     * steps, and each step adds 10%. replicationComplete is always called, even when validation
     * fails.
     */
    static boolean performReplication(CoreNode sourceCoreNode, BasicReplicationEditor basicReplicationEditor, ReplicationInteraction replicationInteraction) {
        AffectedNodes affectedNodes = new AffectedNodes();

        int maximumIndex = basicReplicationEditor.getNumberOfTimesToReplicateEditorField().getNumericValue();
        ProgressInfo progressInfo = new ProgressInfo(maximumIndex * 2);
        replicationInteraction.startingReplication();

        // Perform pre-replication validation.
        boolean result = performPreReplicationValidation(progressInfo, sourceCoreNode, basicReplicationEditor,
                                                         replicationInteraction);
        // result will be false if any of the replication validation prevents the replication.
        if (result)
            result = performReplicationInternal(progressInfo, sourceCoreNode, basicReplicationEditor, affectedNodes, replicationInteraction);

        replicationInteraction.replicationComplete(affectedNodes);

        return result;
    }

    /**
     * This interface provides a mechanism by which the user interface can be updated so that the user will be able to
     * keep track of the replication process.
     */
    public interface ReplicationInteraction extends ReplicationErrorInteraction {
        /**
         * Informs the interaction that the replication is started.
         */
        void startingReplication();

        /**
         * This method will be called to report the progress of the replication. There are no restriction on what thread
         * or threads that the methods are called from.
         *
         * @param message           Provides a textual progress report.
         * @param percentComplete   Specifies an estimated percentage complete. If the upper layer does not have any
         *                          concept of percentage complete, then it is permissible to pass 0 for this argument
         *                          and only use the message as the progress report.
         */
        void reportProgress(String message, int percentComplete);

        /**
         * This method allows the ReplicateNodeService to determine whether the operation has been canceled by the user.
         * Whenever this method returns true, the ReplicateNodeService will attempt to exit from the replication
         * process.  It may take some time for the service to actually cleanup and exit from the service. When the
         * service does exit, it will call replicationComplete on the ReplicationInteraction so that the user interface
         * can indicate that the service has actually completed.
         *
         * @return  true if the user has pressed a button or otherwise indicated that the process must be halted.
         */
        boolean hasCanceled();

        /**
         * At some point, the replication process can no longer be stopped. When this occurs, the
         * ReplicationInteraction must remove the Cancel button so that the user cannot attempt to cancel the
         * replication.
         */
        void cancelNoLongerAnOption();

        /**
         * Indicates that the replication is complete. After this call has been made, the ReplicationInteraction can
         * be discarded as no further calls will be made.
         *
         * @param affectedNodes The affectedNodes parameter is used to indicate the nodes that have been modified or
         *                      created during the replication process.
         */
        void replicationComplete(AffectedNodes affectedNodes);
    }

    public interface ReplicationErrorInteraction {
        /**
         * Reports an error that has occurred during the replication process.
         *
         * @param errorMessage A human readable message indicating the problem.
         */
        void reportError(String errorMessage);
    }

    /**
     * This internal class provides a mechanism for maintaining the percentage complete.
     */
    private static class ProgressInfo {
        private int totalNumberOfSteps;
        private int percentageComplete = 0;
        private int currentStep = 0;

        /**
         * A total of zero, from a count of 0, is never divided by, because neither loop runs.
         */
        private ProgressInfo(int totalNumberOfSteps) {
            this.totalNumberOfSteps = totalNumberOfSteps;
        }

        public void partHasBeenCompleted() {
            currentStep++;
            // Float division before truncation. For example, step 1 of 3 gives 33.
            percentageComplete = (int) (((float) currentStep / (float) totalNumberOfSteps) * 100);
        }
    }

    private static boolean performReplicationInternal(ProgressInfo progressInfo, CoreNode sourceCoreNode,
                                                      BasicReplicationEditor basicReplicationEditor,
                                                      AffectedNodes affectedNodes,
                                                      ReplicationInteraction replicationInteraction) {

        if (sourceCoreNode == null)
            return false;

        DuplicateNodeHelper duplicateHelper = new DuplicateNodeHelper();
        // Copies are made in a separate session with a lock-wait value of 5. Nothing reaches the
        // caller's session unless every replica succeeds.
        CoreDataSession workingSession = null;
        CoreNode workingSourceCoreNode = null;

        try {
            workingSession = CoreDataSession.open(sourceCoreNode.getSession().getUserSession(), 5);
            workingSourceCoreNode = workingSession.getCorrespondingCoreNode(sourceCoreNode);
            duplicateHelper.prepareCopy(workingSourceCoreNode);
        } catch (Exception e) {
            e.printStackTrace();
            replicationInteraction.reportError("Internal Error. Could not perform replication.");
            return false;
        }

        boolean result = false;
        try {
            boolean errorsEncountered = false;

            int indexOfReplication = 0;
            CoreNode parentNode = workingSourceCoreNode.getParent();
            int maximumIndex = basicReplicationEditor.getNumberOfTimesToReplicateEditorField().getNumericValue();
            // Stops at the first failed replica or on cancellation. The partial work is then
            // discarded below, not committed.
            while ((indexOfReplication < maximumIndex) && !errorsEncountered && !replicationInteraction.hasCanceled()) {
                int indexOfThisReplication = indexOfReplication;
                // A decreasing run visits the same indices in reverse. For example, a count of 3
                // gives indices 2, 1, 0.
                if (!basicReplicationEditor.getIsIncreasingEditorField().getValue()) {
                    indexOfThisReplication = maximumIndex - indexOfReplication - 1;
                }

                if (!basicReplicationEditor.createReplica(parentNode, duplicateHelper, indexOfThisReplication, affectedNodes,
                                                          progressInfo.percentageComplete, replicationInteraction))
                    errorsEncountered = true;

                indexOfReplication++;

                progressInfo.partHasBeenCompleted();
            }

            // Past this point the commit is decided, so cancelling is disabled before the final
            // state is checked.
            replicationInteraction.cancelNoLongerAnOption();
            replicationInteraction.reportProgress("Completing Replication.", progressInfo.percentageComplete);

            // Cancellation is checked again here, because the user may cancel after the last loop
            // test.
            if (errorsEncountered || replicationInteraction.hasCanceled()) {
                affectedNodes.clear();
            } else {
                result = true;

                workingSession.commit();
                // Affected nodes were gathered in the working session and must be mapped back to
                // the caller's session for the UI.
                affectedNodes.convertToSession(sourceCoreNode.getSession());
            }
        } catch (java.util.NoSuchElementException noElementException) {
            replicationInteraction.reportError("Replication failed. Not all nodes were replicated. " + noElementException);
        } catch (Exception exception) {
            exception.printStackTrace();
            replicationInteraction.reportError("Internal Error. Could not perform replication.");
        } finally {
            // The working session is closed on every path, including failures and cancellation,
            // which leaves uncommitted copies unsaved.
            if (workingSession != null)
                workingSession.close();
        }

        return result;
    }

    private static boolean performPreReplicationValidation(ProgressInfo progressInfo, CoreNode sourceCoreNode,
                                                           BasicReplicationEditor basicReplicationEditor,
                                                           ReplicationInteraction replicationInteraction) {
        int indexOfReplication = 0;
        boolean errorsEncountered = false;
        int maximumIndex = basicReplicationEditor.getNumberOfTimesToReplicateEditorField().getNumericValue();
        // Uses the same index order as the copy pass, so the names reserved here match the copies
        // created later.
        while ((indexOfReplication < maximumIndex) && !errorsEncountered && !replicationInteraction.hasCanceled()) {
            int indexOfThisReplication = indexOfReplication;
            if (!basicReplicationEditor.getIsIncreasingEditorField().getValue()) {
                indexOfThisReplication = maximumIndex - indexOfReplication - 1;
            }

            if (!basicReplicationEditor.validateReplicaUniqueness(sourceCoreNode, indexOfThisReplication,
                                                                  progressInfo.percentageComplete, replicationInteraction))
                errorsEncountered = true;

            indexOfReplication++;

            progressInfo.partHasBeenCompleted();
        }

        replicationInteraction.reportProgress("Validation Complete", progressInfo.percentageComplete);

        return !errorsEncountered;
    }

    /**
     * Every unescaped run of '*' becomes the single character. A '\0' character removes the run.
     */
    public static String replaceWildcards(String text, char value) {
        return replaceWildcards(text, 0, value, false);
    }

    /**
     * Every run of '*' becomes the number, zero-padded to the run length. For example, "AHU-**"
     * with 7 gives "AHU-07", and "*" with 123 gives "123".
     */
    public static String  replaceWildcards(String text, int value) {
        return replaceWildcards(text, value, '0', true);
    }

    /**
     * Consumes the text from the front. Each pass copies the text up to the next '*' and then
     * replaces that wildcard run or unescapes it. Null or empty text is returned unchanged.
     */
    private static String replaceWildcards(String text, int value, char charValue, boolean isNumber) {
        String result = text;
        if ((text != null) && !text.isEmpty()) {
            StringBuilder sourceText = new StringBuilder(text);
            StringBuilder resultingText = new StringBuilder();

            while (sourceText.length() > 0) {
                String upToWildcard;

                int indexOfNextWildcard = sourceText.indexOf("*");
                if (indexOfNextWildcard == -1) {
                    resultingText.append(sourceText.toString());
                    sourceText.delete(0, sourceText.length());
                } else {
                    boolean isEscapedWildcard = isEscapedWildcard(sourceText, indexOfNextWildcard);

                    if (isEscapedWildcard) {
                        // Drops the backslash and keeps a literal '*'. Only that one star is
                        // escaped, and any stars after it are treated as a new run.
                        upToWildcard = sourceText.substring(0, indexOfNextWildcard - 1);
                        upToWildcard += "*";
                        resultingText.append(upToWildcard);

                        sourceText.delete(0, indexOfNextWildcard + 1);
                    } else {
                        int numberOfSequentialWildcards = getNumberOfSequentialWildcards(sourceText, indexOfNextWildcard);
                        String formattedNumber;
                        if (isNumber)
                            formattedNumber = generateFormattedNumberString(value, numberOfSequentialWildcards);
                        else
                            if (charValue == '\0')
                                formattedNumber = "";
                            else
                                formattedNumber = Character.toString(charValue);

                        upToWildcard = sourceText.substring(0, indexOfNextWildcard);
                        resultingText.append(upToWildcard);
                        resultingText.append(formattedNumber);

                        sourceText.delete(0, indexOfNextWildcard + numberOfSequentialWildcards);
                    }
                }
            }

            result = resultingText.toString();
        }

        return result;
    }

    private static boolean isEscapedWildcard(StringBuilder sourceText, int indexOfWildcard) {
        if (indexOfWildcard == 0)
            return false;

        char previousChar = sourceText.charAt(indexOfWildcard - 1);

        return previousChar == '\\';
    }

    private static int getNumberOfSequentialWildcards(StringBuilder text, int startingIndex) {
        int counter = 1;

        int index = startingIndex + 1;
        boolean keepSearching = true;
        while ((index < text.length()) && keepSearching) {
            char c = text.charAt(index);
            if (c == '*') {
                index++;
                counter++;
            } else
                keepSearching = false;
        }

        return counter;
    }

    private static String generateFormattedNumberString(int number, int minumumNumberOfDigits) {
        // Uses the default locale's integer format with grouping turned off, so 1234 stays "1234".
        NumberFormat format = NumberFormat.getIntegerInstance();
        format.setMinimumIntegerDigits(minumumNumberOfDigits);
        format.setGroupingUsed(false);

        return format.format(number);
    }

    /**
     * Puts a backslash before every '*' so that replaceWildcards returns the text unchanged. The
     * index skips past the inserted character.
     */
    public static String escapeWildcards(String text) {
        String result = text;
        if ((text != null) && !text.isEmpty()) {
            StringBuilder results = new StringBuilder(text);
            for (int index = 0; index < results.length(); index++) {
                char c = results.charAt(index);
                if (c == '*') {
                    results.insert(index, '\\');
                    index++;
                }
            }

            result = results.toString();
        }

        return result;
    }
}
