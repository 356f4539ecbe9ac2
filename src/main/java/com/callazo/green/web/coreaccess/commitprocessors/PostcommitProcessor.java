package com.callazo.green.web.coreaccess.commitprocessors;

import com.callazo.green.core.data.CoreDataSession;

/**
 * Implement this to run a process just after a commit.
 * <p>
 * <i>Transaction Context: SESSION_UPDATE, NO_TX </i>
 */
public interface PostcommitProcessor {
  /**
   * Runs once the commit has finished; the method declares no checked exceptions, so each
   * implementation handles its own failures.
   */
  public void process(CoreDataSession coreDataSession);
}
