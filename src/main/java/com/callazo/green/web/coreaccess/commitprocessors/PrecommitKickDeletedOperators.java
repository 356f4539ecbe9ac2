package com.callazo.green.web.coreaccess.commitprocessors;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;

import java.util.List;

/**
 * Call this to disconnect any operator sessions for marked to delete operators.
 * <p>
 * <i>Transaction Context: ACTION_NOTRANSACTION </i>
 */
public class PrecommitKickDeletedOperators implements PrecommitProcessor{

  public void process(CoreDataSession coreDataSession) {
    // Unfiltered children are used so that operators hidden by a filter are still checked for
    // deletion.
    List<CoreNode> children = coreDataSession.getExpectedNode("/trees/config/operators/operatorlist").getUnfilteredChildren();
    for (CoreNode child : children) {
      if (child.getMarkedForDelete()) {
        // Operators are matched to sessions by the node's KEY attribute, compared with the login
        // name.
        bootOperator(child.getAttribute(CoreNode.KEY));
      }
    }

  }

    /**
     * Closes the interactive sessions of the given operator so that the user is immediately
     * kicked off the web browser when the user is to be deleted.
     */
  private void bootOperator(String loginName) {
    List<UserSession> userSessionList = UserSession.getAllInteractiveUserSessions();
    for (UserSession currSession : userSessionList) {
      //Sessions of the root operator and JEDI sessions are not closed
      if (currSession.getOperator()!= Operator.getRootOperator() && currSession.isInteractive() && !currSession.getUIType().equals("jedi")) {
        if(loginName.equals(currSession.getOperator().getLoginName())){
         currSession.close();
        }
      }

    }
  }
  }
