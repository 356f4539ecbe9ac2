/*
 * Represents a fatal error for a connection whose junction containers do not match in type. Each
 * container in the list becomes an error source with the shared heritage stack. getMessage returns
 * the localized text for the requested locale without arguments.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TypeMismatchMistake
  extends ErrorHolder
{
  public TypeMismatchMistake( List<JunctionContainer> connection, MultiblockHeritageStack heritageStack )
  {
    super( ErrorLevel.FATAL );
    addConnectionErrorables( connection, heritageStack );
  }
  
    private void addConnectionErrorables( List<JunctionContainer> connection, MultiblockHeritageStack heritageStack )
    {
        // Containers are added in list order, first to last. An empty list adds nothing.
        for ( Iterator<JunctionContainer> iterator = connection.iterator(); iterator.hasNext(); )
        {
            JunctionContainer container = iterator.next();
            addSource( container, heritageStack );
        }
    }
  
        public String getMessage( Locale locale )
        {
                return getLanguageInfo( locale ).getText( "error-type-mismatch" ); //$NON-NLS-1$
  }
}
