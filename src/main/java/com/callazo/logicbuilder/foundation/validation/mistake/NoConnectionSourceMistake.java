/*
 * Represents a fatal error for a connection that has no input. getMessage returns localized text
 * for the requested locale, without arguments. Every junction container in the connection is
 * registered as an error source with the given heritage stack.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;

import java.util.List;
import java.util.Locale;

public class NoConnectionSourceMistake
  extends ErrorHolder
{
  public NoConnectionSourceMistake( List<JunctionContainer> connection, MultiblockHeritageStack heritageStack )
  {
    super( ErrorLevel.FATAL );
    addConnectionErrorables( connection, heritageStack );
  }
  
  private void addConnectionErrorables( List<JunctionContainer> connection, MultiblockHeritageStack heritageStack )
  {
    // Walks from the last index down to 0, so the last container is added first. An empty list
    // adds no source.
    for ( int jIndex = connection.size() - 1; jIndex >= 0; jIndex-- )
    {
      JunctionContainer container = connection.get( jIndex );
      addSource( container, heritageStack );
    }
  }

        public String getMessage( Locale locale )
        {
                return getLanguageInfo( locale ).getText( "error-no-inputs" ); //$NON-NLS-1$
  }
}
