package com.callazo.green.web.coreaccess.commitprocessors;

import com.callazo.green.core.data.CoreDataSession;

/**
 * Implement this to run a process just before a commit.
 * <p>
 * <i>Transaction Context: SESSION_UPDATE, NO_TX </i>
 */
public interface PrecommitProcessor {
  /**
   * Runs before the commit and receives the session that is about to be committed.
   */
  public void process(CoreDataSession coreDataSession);
}
