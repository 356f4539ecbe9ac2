package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.core.data.CoreDataSession;

/**
 * This interface represents an item which is committable as part of an ActionContext.
 */
public interface Committable {
    /**
     * Commit for the object. This method will be called to complete the 'commit' for the object.
     * @param dataSession The dataSession to use.
     * @throws CommitException if updates can not be performed.
     */
    void commit(CoreDataSession dataSession) throws CommitException;

    /**
     * Used by Context.findOrRegisterCommittable: isMatch finds an existing pending committable,
     * create builds one only when none matches.
     */
    interface MatchOrCreate {
        boolean isMatch(Committable committable);
        Committable create();
    }

}
