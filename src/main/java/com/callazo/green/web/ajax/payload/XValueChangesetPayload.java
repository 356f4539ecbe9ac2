package com.callazo.green.web.ajax.payload;

import com.callazo.green.web.cjx.transaction.XmlChangeSet;

/**
 * This class wraps attributable object changes to be marshalled to the target
 * internals for processing by a directive handler.
 *
 */

public class XValueChangesetPayload extends MessagePayload {
    /**
     * Built in the constructor, so it is never null after construction unless the caller passes in
     * something that makes XmlChangeSet fail.
     */
    XmlChangeSet changeSet;

    /**
     * @param changeSetXmlAsString
     */
    protected XValueChangesetPayload(String changeSetXmlAsString) {
        initialize(changeSetXmlAsString);
    }

    /**
     * Builds the internal change set from the given XML string.
     * @param changeSetXmlAsString
     */
    public void initialize(String changeSetXmlAsString) {
        changeSet = new XmlChangeSet(changeSetXmlAsString);
    }


    /**
     * 
     * @return the internal change set instance.
     */
    public XmlChangeSet getChangeSet() {
        return changeSet;
    }

}
