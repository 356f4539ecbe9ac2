/*
 * Wraps one foundation receptacle of a microblock and exposes its location, its short name and
 * whether its type is binary. toString adds the visible index, the evaluation index and the name
 * for test output.
 */
package com.callazo.logicbuilder.userinterface.test.control;

import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;

import java.awt.Point;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Nib {

   private Receptacle receptacle;

   public Nib(Receptacle receptacle) {
       this.receptacle = receptacle;
   }

   public Point getLocation() {
       return receptacle.getLocation();
   }

   public String getName() {
       return receptacle.getShortName();
   }

   public boolean isBinary() {
       // Compares against the enum constant by identity; any other type yields false.
       return receptacle.getType() == Type.BINARY;
   }

   @Override
   public boolean equals(Object that) {
       return EqualsBuilder.reflectionEquals(this, that);
   }

   @Override
   public int hashCode() {
       return HashCodeBuilder.reflectionHashCode(this);
   }

   @Override
   public String toString() {
       String result = "Nib: Visible Index:" + receptacle.getIndex() + ", Internal Index: " + receptacle.getDefinition().getEvaluationIndex()
               + ", Location: " + receptacle.getLocation().x + ", " + receptacle.getLocation().y;

       String shortName = receptacle.getShortName();

       // The name is appended only when present, so unnamed receptacles print without a Name
       // field.
       if(shortName != null && !shortName.equals("")) {
           result+= ", Name: " + shortName;
       }

       return result;
   }
}
