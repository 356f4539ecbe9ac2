/*
 * Looks up the validation error to show for a microblock's property or reference name, returning a
 * DisplayedFieldError.
 */
package com.callazo.logicbuilder.foundation.validation;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

public interface ControlProgramPropertyValidation
{
  DisplayedFieldError validateGlobalProperty(Microblock microblock, Path propertyPath);

  DisplayedFieldError validateGlobalReferenceName(Microblock microblock);
}
