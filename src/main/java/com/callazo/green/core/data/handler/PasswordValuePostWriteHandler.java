/*
 * Post-write processing for three kinds of secret node, chosen by handler key. For "password", the
 * plain value is encrypted in place and audited, and the sibling password_changed_date is stamped.
 * On AOpen products the external authentication file is also rebuilt, and the parent operator is
 * recorded in one shared on-commit task. That task opens a fresh session and adds each operator's
 * stored password to its used passwords list. "dbpassword" and "hspassword" values are AES
 * encrypted with the RA or SYSTEM key type and audited; any other key does nothing.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.MgtToolHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PasswordValuePostWriteHandler implements PostWriteHandler
{
  public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
  {
      if (handlerKey.equalsIgnoreCase("password")) {
          encryptPassword(node);
          updatePWChangedDate(node);

          // keep the external authentication file in sync with the changed password
          synchronizeAOpenExternalAuthenticationFile(node);

          // on commit, add the new password to the operator's used passwords list
          OnCommitHandler myTask = node.getSession().getOnCommitTask(UpdatePasswordOnCommitHandler.class);
          // One UpdatePasswordOnCommitHandler is kept per session: the first password write
          // creates and queues it, and later writes in the same transaction only add their
          // operator to it.
          if (myTask == null)
          {
              UpdatePasswordOnCommitHandler myHandler = new UpdatePasswordOnCommitHandler();
              // The password node's parent is what gets recorded as the operator.
              myHandler.addToOperators(node.getParent());
              node.getSession().addNewOnCommitTask(myHandler);
          }
          else
          {
              ((UpdatePasswordOnCommitHandler)myTask).addToOperators(node.getParent());
          }

      } else if (handlerKey.equalsIgnoreCase("dbpassword")) {
          encodeDbPassword(node);
      } else if (handlerKey.equalsIgnoreCase("hspassword")) {
          encodeHSPassword(node);
      }
  }

    private void encryptPassword(CoreNode node) {
        // Reads the plain text just written and replaces it with the encrypt result, so after this
        // step the node holds only the encrypted form.
        String newValue = PolicyUtils.encrypt(node.getValueString(), false);
        node.setRawValueString(newValue);
        // The audit line names the node by its path relative to the session's audit location and
        // records neither the old nor the new value.
        node.getSession().logAuditDetail(node.getRelativePath(node.getSession().getAuditLocation()) + " changed");
    }

    private void updatePWChangedDate(CoreNode node) {
        CoreNode changedDate = node.getParent().getExpectedChild("password_changed_date");
        // Stored as whole seconds, truncated to int; for example 1700000000123 ms becomes
        // 1700000000.
        changedDate.setIntAttribute(CoreNode.VALUE, (int) (System.currentTimeMillis() / 1000));
    }

    private void encodeDbPassword(CoreNode node) {
        // Unlike operator passwords, these get no change date and no used-password tracking, only
        // AES encryption and an audit line.
        String newValue = PolicyUtils.AESencrypt(node.getValueString(), PolicyUtils.KeyType.RA);
        node.setRawValueString(newValue);
        node.getSession().logAuditDetail(node.getRelativePath(node.getSession().getAuditLocation()) + " changed");
    }

    private void encodeHSPassword(CoreNode node) {
        String newValue = PolicyUtils.AESencrypt(node.getValueString(), PolicyUtils.KeyType.SYSTEM);
        node.setRawValueString(newValue);
        node.getSession().logAuditDetail(node.getRelativePath(node.getSession().getAuditLocation()) + " changed");
    }

    private void synchronizeAOpenExternalAuthenticationFile(CoreNode passwordNode) {
        
        // Outside AOpen products the file is not touched.
        if (!CoreProduct.isAOpen())
            return;

        CoreNode operatorNode = passwordNode.getParent();
        CoreNode operatorListNode = operatorNode.getParent();
        // Three levels up from the password node: the operator, the operator list, then the root
        // passed to createCvuAuthFile.
        CoreNode rootOperatorNode = operatorListNode.getParent();

        try {
            MgtToolHelper.createCvuAuthFile(rootOperatorNode);
        } catch (CJException e) {
            // A failure is logged as a fault and does not stop the write.
            CJProduct.logFault("Failed to synchronize authentication.", e);
        }

    }
    

    /**
     * Adds the changed passwords to the used passwords list of their operators on commit.
     */
    static class UpdatePasswordOnCommitHandler implements OnCommitHandler
    {

        /**
         * Operator nodes from the writing session; being a HashSet, an operator node added twice
         * is held once.
         */
        private Set operators = new HashSet();

        public UpdatePasswordOnCommitHandler()
        {
        }

        @Override
        public void doWork()
        {
            CoreDataSession session = null;
            try
            {
              // The collected nodes belong to the writing session, so each is mapped into this
              // newly opened session before use.
              session = CoreDataSession.open(5);
              Iterator it = operators.iterator();
               while (it.hasNext())
               {
                   CoreNode operNode = (CoreNode)it.next();
                   CoreNode oper = session.getCorrespondingCoreNode(operNode);
                   try{
                    // The value read here is the stored form left by encryptPassword, not the
                    // plain text.
                    CoreNode pwNode = oper.getChild("password");
                    PasswordPolicyManager.getInstance().addToUsedPasswordsList(oper, pwNode.getValueString());
                   } catch (CoreNotFoundException ex)
                   {
                       // nothing to do - just log
                       CJProduct.logFault("handler failed", ex);
                   }
               }
              // Commit happens after all operators are handled; an operator with no password child
              // is logged and skipped without blocking the commit.
              session.commit();
            }
            catch (CoreDatabaseException ex)
            {
                CJProduct.logFault("Failed to open new session", ex);
            }
            finally
            {
                // Session stays null if open throws, so only an opened session is closed.
                if (session != null)
                {
                    session.close();
                }
            }

        }

        public void addToOperators(CoreNode operator)
        {
            this.operators.add(operator);
        }
    }
}
