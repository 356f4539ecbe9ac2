package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.web.coreaccess.Association;

/**
 * A simple interface for committing changes made through an association.
 */
public interface Committer {
    /**
     * Applies the changes made through the given association.
     */
    void commit(Association association);
}
