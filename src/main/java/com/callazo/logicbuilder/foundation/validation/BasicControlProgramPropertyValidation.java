/*
 * Caches the latest validation errors for one control program and answers per-field lookups from
 * that cache. The constructor subscribes to a ValidationObservable. Each results notification for
 * the monitored program replaces three lists, sorted by error type. The two validate methods
 * search those lists for a given microblock and return a DisplayedFieldError or null. finished
 * must be called to unsubscribe.
 */
package com.callazo.logicbuilder.foundation.validation;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.MicroblockPropertyErrorHolder;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.rules.ReferenceNameValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BasicControlProgramPropertyValidation implements ControlProgramPropertyValidation, ValidationResultsObserver
{
  private ControlProgram monitoredControlProgram;
  private ValidationObservable validationObservable;
  /**
   * Cache lists, rebuilt from scratch on every results notification for the monitored program.
   */
  private List<MicroblockPropertyErrorHolder> propertyErrors = new ArrayList<MicroblockPropertyErrorHolder>();
  private List<ReferenceNameValidator.DuplicateReferenceNameError> referenceNameErrors = new ArrayList<ReferenceNameValidator.DuplicateReferenceNameError>();
  private List<ReferenceNameValidator.InvalidReferenceNameError> referenceNameReservedMistakes = new ArrayList<ReferenceNameValidator.InvalidReferenceNameError>();

  public BasicControlProgramPropertyValidation(ControlProgram controlProgram, ValidationObservable validationObservable)
  {
    this.monitoredControlProgram = controlProgram;
    this.validationObservable = validationObservable;
    validationObservable.addValidationObserver(this, false);
  }

  public void finished()
  {
    // Stops result updates; without it the cached lists keep changing with each validation run.
    validationObservable.removeValidationObserver(this);
  }

  public DisplayedFieldError validateGlobalProperty(Microblock microblock, Path propertyPath)
  {
    Iterator<MicroblockPropertyErrorHolder> iterator = propertyErrors.iterator();
    while (iterator.hasNext())
    {
      final MicroblockPropertyErrorHolder microblockPropertyErrorHolder = iterator.next();
      // The first holder containing this microblock and property path wins; later matches are
      // ignored.
      if (microblockPropertyErrorHolder.contains(microblock, propertyPath))
      {
        return new DisplayedFieldError()
        {
          // The message is looked up lazily, in the locale of the LanguageInfo passed at display
          // time.
          public String getMessage(LanguageInfo languageInfo)
          {
            return microblockPropertyErrorHolder.getMessage(languageInfo.getLocale());
          }
        };
      }
    }

    return null;
  }

  public DisplayedFieldError validateGlobalReferenceName(Microblock microblock)
  {
    // Duplicate-name errors are searched first, so a microblock with both kinds shows only the
    // duplicate message.
    Iterator<ReferenceNameValidator.DuplicateReferenceNameError> duplicationMistakeIterator = referenceNameErrors.iterator();
    while (duplicationMistakeIterator.hasNext())
    {
      final ReferenceNameValidator.DuplicateReferenceNameError microblockPropertyErrorHolder = duplicationMistakeIterator.next();
      if (microblockPropertyErrorHolder.containsSource(microblock))
      {
        return new DisplayedFieldError()
        {
          public String getMessage(LanguageInfo languageInfo)
          {
            return microblockPropertyErrorHolder.getMessage(languageInfo.getLocale());
          }
        };
      }
    }

    Iterator<ReferenceNameValidator.InvalidReferenceNameError> reservedMistakeIterator = referenceNameReservedMistakes.iterator();
    while (reservedMistakeIterator.hasNext())
    {
      final ReferenceNameValidator.InvalidReferenceNameError invalidReferenceNameError = reservedMistakeIterator.next();
      if (invalidReferenceNameError.containsSource(microblock))
      {
        return new DisplayedFieldError()
        {
          public String getMessage(LanguageInfo languageInfo)
          {
            return invalidReferenceNameError.getMessage(languageInfo.getLocale());
          }
        };
      }
    }

    // Null means no cached reference name error names this microblock as a source.
    return null;
  }

  public void validationResultsChanged(ErrorList errorList, ControlProgram controlProgram)
  {
    // Results for other programs are ignored by identity, leaving the cache untouched.
    if (controlProgram != monitoredControlProgram)
    {
      return;
    }

    // Clearing first makes the cache reflect only this run, so errors fixed since the last run
    // disappear.
    propertyErrors.clear();
    referenceNameErrors.clear();
    referenceNameReservedMistakes.clear();

    for (int i = 0; i < errorList.size(); i++)
    {
      ErrorHolder errorHolder = errorList.get(i);
      // Each error lands in the first list whose type it matches; any other ErrorHolder type is
      // dropped.
      if (errorHolder instanceof MicroblockPropertyErrorHolder)
      {
        propertyErrors.add((MicroblockPropertyErrorHolder) errorHolder);
      }
      else
      {
        if (errorHolder instanceof ReferenceNameValidator.DuplicateReferenceNameError)
        {
          referenceNameErrors.add((ReferenceNameValidator.DuplicateReferenceNameError) errorHolder);
        }
        else
        {
          if (errorHolder instanceof ReferenceNameValidator.InvalidReferenceNameError)
          {
            referenceNameReservedMistakes.add((ReferenceNameValidator.InvalidReferenceNameError) errorHolder);
          }
        }
      }
    }

  }

  /**
   * Cancellation leaves the lists holding the last completed results.
   */
  public void validationCanceled()
  {
  }
}
