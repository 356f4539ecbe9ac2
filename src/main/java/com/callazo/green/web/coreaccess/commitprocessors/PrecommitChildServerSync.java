/*
 * Before a commit, synchronizes the data session with child servers through a new HSSyncClient for
 * the type given at construction. A CJException is not rethrown but shown to the session's user as
 * error 9100 with its message.
 */
package com.callazo.green.web.coreaccess.commitprocessors;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.hierserv.HSSyncClient;

/**
 * Called inside UpdateManager before the commit.
 * <p>
 * <i>Transaction Context: SESSION_UPDATE, NO_TX </i>
 */
public class PrecommitChildServerSync implements PrecommitProcessor{
  Constant type = null;
  public PrecommitChildServerSync(Constant type){
    this.type=type;
  }
  public void process(CoreDataSession coreDataSession) {
    try {
      HSSyncClient client = new HSSyncClient();
      client.synchronize(coreDataSession,type);
    } catch (CJException e) {
      coreDataSession.getUserSession().notifyUserOfError(9100, e.getMessage());
    }
  }

}
