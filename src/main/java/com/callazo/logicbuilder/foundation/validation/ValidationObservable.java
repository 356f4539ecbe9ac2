/*
 * Registers and removes observers of validation results and cancellations.
 */
package com.callazo.logicbuilder.foundation.validation;

public interface ValidationObservable
{
  void addValidationObserver(ValidationResultsObserver observer, boolean observeInGreenEventQueue);

  void removeValidationObserver(ValidationResultsObserver observer);
}
