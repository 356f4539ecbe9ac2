/*
 * Writes the update for whichever association the session's binder has registered under the
 * expression given at construction, not for the association passed in, which only provides the
 * path to the session.
 */
package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveBinder;

import java.io.Writer;

public class AlarmConditionalUpdater extends AbstractUpdater
{
   private static final CJTrace trace = new CJTrace(AlarmConditionalUpdater.class);

   String originalExpression;

   public AlarmConditionalUpdater(String originalExpression)
   {
      super();
      this.originalExpression = originalExpression;
   }

   public void generateUpdateCode(Association assoc, Writer writer)
      throws CJDataValueException
   {
      PrimitiveAssociation realAssoc = (PrimitiveAssociation)assoc;

      // The binder is reached through the node's session; the user session must be a
      // PlatformUserSession and its associator a PrimitiveBinder, or the casts throw.
      PrimitiveBinder binder = (PrimitiveBinder) ( (PlatformUserSession) realAssoc.getNode().getSession().getUserSession()).getAssociator();

      try
      {
         PrimitiveAssociation pvAssoc = null;
         if (binder.isRegisteredExpression(originalExpression))
         {
            pvAssoc = (PrimitiveAssociation) binder.getAssociationByExpression(originalExpression);
         }

         if (pvAssoc != null)
         {
            // Called before hasUpdaters and generateUpdate, and its result is not used. An
            // unregistered expression writes nothing, and a CoreExpressionException is only
            // logged.
            pvAssoc.getLatestValue();
            if (pvAssoc.hasUpdaters())
               pvAssoc.generateUpdate(writer);
         }
      }
      catch (CoreExpressionException e)
      {
         trace.error("could not find microblock node for " + realAssoc.getNode().getReferenceName(), e);
      }
   }

   public String formatValueForCore(String value)
      throws CJDataValueException
   {
      return value;
   }

}
