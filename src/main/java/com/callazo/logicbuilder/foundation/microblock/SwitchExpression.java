/*
 * Maps the text found at a path to an output string. An evaluator reads the path's text for a
 * value set, and the first stored case whose result equals that text supplies the returned value.
 * Cases keep insertion order and may repeat, in which case earlier ones win.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SwitchExpression implements ConditionalExpression {
   private Path path;
   private List<Case> cases = new ArrayList<>();

   public SwitchExpression(Path path) {
      this.path = path;
   }

   /**
    * The first argument is the text to match against the evaluated path, and the second is what
    * getValue returns on a match.
    */
   public void addCase(String result, String value) {
      this.cases.add(new Case(result, value));
   }

   public class Case {
      private String result;
      private String value;

      public Case(String result, String value) {
         this.result = result;
         this.value = value;
      }

      public String getResult() {
         return result;
      }

      public String getValue() {
         return value;
      }
   }

   @Override
   public String getValue(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier) {
      String result = evaluator.evaluateTextValue(path, valueSetIdentifier);
      Case matchingCase = getCaseFromResult(result);
      if (matchingCase == null) {
         // No default case is supported; an unmatched result yields null.
         return null;
      }
      return matchingCase.value;
   }

   /**
    * Stops at the first matching case. For cases ("on","1") then ("on","2"), a result of "on"
    * picks the first, so getValue gives "1".
    */
   private Case getCaseFromResult(String result) {
      Case soughtCase = null;
      Iterator<Case> iterator = cases.iterator();
      while (iterator.hasNext() && soughtCase == null) {
         soughtCase = iterator.next();
         if (!soughtCase.result.equals(result)) {
            soughtCase = null;
         }
      }
      return soughtCase;
   }

   public Path getPath() {
      return path;
   }

   public Iterator<Case> getCases() {
      // Iterate over a copy so callers cannot modify the cases.
      return new ArrayList<>(cases).iterator();
   }

   /**
    * Returns false as soon as two or more cases exist. Otherwise the expression counts as empty
    * only when both the path and its attribute are blank after trimming.
    */
   public boolean isEmpty() {
      if (this.cases.size() > 1) {
         return false;
      }
      return path.getPath().trim().equals("") && path.getAttribute().trim().equals("");
   }
}
