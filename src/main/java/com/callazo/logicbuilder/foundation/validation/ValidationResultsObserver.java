/*
 * Receives a program's validation errors after a run, or notice that validation was canceled.
 */
package com.callazo.logicbuilder.foundation.validation;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;

public interface ValidationResultsObserver
{

  void validationResultsChanged(ErrorList errorList, ControlProgram controlProgram);

  void validationCanceled();
}
