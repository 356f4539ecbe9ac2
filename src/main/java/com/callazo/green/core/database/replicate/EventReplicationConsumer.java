package com.callazo.green.core.database.replicate;

/**
 * Receives a replicated event database, including the long texts of event records and
 * reporting actions.
 */
public interface EventReplicationConsumer extends BaseReplicationConsumer
{
    /**
     * Each start method comes before the consume calls of its section. The texts are keyed by
     * record id.
     */
    public void startRAText() throws Exception;

    public void consumeRAText(long recordId, String statusText, String configText, String outputText) throws Exception;

    public void startEventRecordText() throws Exception;

    public void consumeEventRecordText(long recordId, String name, String value) throws Exception;
}
