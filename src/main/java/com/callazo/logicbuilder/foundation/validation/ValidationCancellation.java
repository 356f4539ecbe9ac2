/*
 * Lets a running validation ask whether it has been canceled.
 */
package com.callazo.logicbuilder.foundation.validation;

public interface ValidationCancellation
{
  boolean hasValidationBeenCanceled();
}
