package com.callazo.green.web.coreaccess.commitprocessors;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.hierserv.HSSyncClient;

/**
 * Call this to clean up any Top level Drivers on child servers having non null HSGuids.
 * <p>
 * <i>Transaction Context: SESSION_UPDATE, NO_TX </i>
 */
public class PostcommitCleanUpHSGuids implements PostcommitProcessor {

  public void process(CoreDataSession coreDataSession) {
    try {
      // Cleanup runs only when the ignore_sync_messages value is exactly the string "true".
      String syncMsgVal = coreDataSession.getRoot().eval("/trees/config/system/hierarchical_servers/ignore_sync_messages.value");
      if ("true".equals(syncMsgVal)){
        HSSyncClient.cleanUpHSGuidsOnChildServer();
      }
    }
    catch (CoreExpressionException e) {
    }
  }
}
