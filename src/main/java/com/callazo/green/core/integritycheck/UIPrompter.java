package com.callazo.green.core.integritycheck;

import java.util.List;

/**
 * Lets an integrity tool ask the user while it fixes a problem. Each question may be cancelled,
 * which throws OperationCanceledException.
 */
public interface UIPrompter
{
    public boolean askYesNo(String question) throws OperationCanceledException;

    /**
     * @return the text answered, or null when no answer is given
     */
    public String askQuestion(String question) throws OperationCanceledException;

    /**
     * @return the chosen items of the list
     */
    public List selectFromList(String question, List choices) throws OperationCanceledException;

    /**
     * Unlike the questions, this declares no cancel, so a tool can call it from an error path
     * without handling one.
     */
    public void alertAboutToolFailure(String msg);
}
