/*
 * A rule that accepts every value and character; SINGLETON is one shared instance, and equals
 * treats any NoRule as equal, so separately built instances still compare equal.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class NoRule
implements DisplayedFieldRule
{
   public final static NoRule SINGLETON = new NoRule( );

   public DisplayedFieldError validate( String fieldText, EditorType applicationType ) {
      return null;
   }

  public char validateCharacter( final char character )
   {
      return character;
   }




   public boolean equals( DisplayedFieldRule rule )
   {
      return ( rule instanceof NoRule );
   }
}
