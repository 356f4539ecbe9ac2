/*
 * Contract for code that writes part of a control program into a JDOM element and reads it back
 * from one.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.util.List;

import org.jdom.Element;

public interface DOMReaderWriter{
  /**
   * Returns nothing, so problems are reported only through the error interaction; the output
   * context is untyped, and each implementation decides what it means.
   */
  public abstract void write(Element controlProgramElement,
                             Object serializationOutContext, SerializeErrorInteraction serializeErrorInteraction,
                             List<ValueSetIdentifier> valueSetIdentifierList);

  /**
   * Reading also returns nothing and reports through errorReportingInterface; the remaining
   * parameters carry the services, lookups and context that the reader may draw on to rebuild its
   * part of the program.
   */
  public abstract void read(Element controlProgramElement,
                            ServiceDirector serviceDirector, AddService addService,
                            Librarian librarian, LogicBlock logicBlock, DisplayedFieldEditorInfo displayedFieldEditorInfo,
                            ValueSetIdentifierLord valueSetIdentifierLord, SerializeErrorInteraction errorReportingInterface,
                            ResourceInputter resourceInputter, MultiblockHeritageStack multiblockHeritageStack,
                            ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo, ControlProgram controlProgram);
}
