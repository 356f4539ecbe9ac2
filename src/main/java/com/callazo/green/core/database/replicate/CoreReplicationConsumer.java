package com.callazo.green.core.database.replicate;

import java.util.Date;

/**
 * Receives a replicated core database: the rows of its tables, plus the node attribute text,
 * history rows and link paths, which are written in their own form.
 */
public interface CoreReplicationConsumer extends BaseReplicationConsumer
{
    /**
     * Each start method comes before the consume calls of its own section: node attributes,
     * history rows, link paths.
     */
    public void startNodeAttrs() throws Exception;

    public void consumeNodeAttrs(int dbid, String attributes) throws Exception;

    public void startHistoryTable() throws Exception;

    public void consumeHistoryRow(Date date, String build, String operation, String text) throws Exception;

    public void startLinkPaths() throws Exception;

    public void consumeLinkPaths(int linkId, String source, String target) throws Exception;
}
