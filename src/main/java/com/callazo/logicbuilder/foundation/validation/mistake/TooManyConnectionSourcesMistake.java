/*
 * Represents a fatal error for a connection fed by more than one source. The constructor registers
 * every junction container in the list as an error source with the shared heritage stack.
 * getMessage returns the localized text for the requested locale without arguments.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;

import java.util.List;
import java.util.Locale;

public class TooManyConnectionSourcesMistake
  extends ErrorHolder
{
  public TooManyConnectionSourcesMistake( List<JunctionContainer> connectionSources, MultiblockHeritageStack heritageStack )
  {
    super( ErrorLevel.FATAL );
    addConnectionErrorables( connectionSources, heritageStack );
  }
  
  private void addConnectionErrorables( List<JunctionContainer> connection, MultiblockHeritageStack heritageStack )
  {
    // Adds from the last index down to 0, the reverse of list order. An empty list adds nothing.
    for ( int jIndex = connection.size() - 1; jIndex >= 0; jIndex-- )
    {
      JunctionContainer container = connection.get( jIndex );
      addSource( container, heritageStack );
    }
  }

        public String getMessage( Locale locale )
        {
                return getLanguageInfo( locale ).getText( "error-too-many-inputs" ); //$NON-NLS-1$
  }

}
