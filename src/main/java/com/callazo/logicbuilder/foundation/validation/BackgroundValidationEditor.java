/*
 * Queues control programs for validation and validates them on a background thread that the
 * constructor starts and that wakes every validationDelay milliseconds. Callers add work through
 * validateLater. The thread drains the queue under the object lock, runs each item through
 * ValidationService, then notifies registered ValidationResultsObservers with each item's errors.
 * delayValidation and resumeValidation hold the thread back while their counter is positive.
 * cancelCurrentValidation, also triggered by each deletion notice, empties the queue, raises a
 * flag the running validation can read and tells observers.
 */
package com.callazo.logicbuilder.foundation.validation;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.services.DeleteService;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class BackgroundValidationEditor implements ValidationCancellation, DeleteService.DeletionObserver, ValidationObservable
{
  private ObservableOverlord validationObservers = new ObservableOverlord();
  /**
   * Number of delayValidation calls not yet balanced by resumeValidation; the thread validates
   * only when it is zero or less.
   */
  private volatile int delayedValidationCounter = 0;
  /**
   * Raised by cancelCurrentValidation and read back through hasValidationBeenCanceled; the thread
   * resets it at the start of each cycle.
   */
  private volatile boolean hasValidationBeenCanceled = false;
  private ValidationService validationService;
  private ValidationThread validationThread;
  /**
   * Pending work; the mark and drain methods are synchronized, and each mark skips a pair already
   * queued.
   */
  private volatile List<ValidationInfo> itemsNeedingValidation = new ArrayList<ValidationInfo>();
  private volatile boolean continueValidating = true;
  private volatile boolean isActivelyValidating = false;
  private int validationDelay = 1000;

  /**
   * Starts the thread at once and registers for deletions, so a deletion notice cancels queued
   * work.
   */
  BackgroundValidationEditor(ValidationService validationService, DeleteService deleteService)
  {
    this.validationService = validationService;
    validationThread = new ValidationThread();
    validationThread.start();
    deleteService.addDeletionObserver(this, true);
  }

  public void addValidationObserver(ValidationResultsObserver observer, boolean observeInGreenEventQueue)
  {
    validationObservers.addObserver(observer, observeInGreenEventQueue);
  }

  public void removeValidationObserver(ValidationResultsObserver observer)
  {
    validationObservers.removeObserver(observer);
  }

  public void validateLater(ControlProgram controlProgram)
  {
    markAsNeedingValidating(controlProgram, controlProgram.getEquipmentClassification());
  }

  public void setValidationDelaySeconds(int validationDelaySeconds)
  {
    // Converts to milliseconds, e.g. 3 gives 3000; the thread uses the new value from its next
    // sleep.
    this.validationDelay = validationDelaySeconds * 1000;
  }

  private class ValidationResultsObserverNotification implements ObserverNotification
  {
    private ErrorList errors = null;
    private ControlProgram controlProgram = null;

    public ValidationResultsObserverNotification(ControlProgram controlProgram, ErrorList errors)
    {
      this.controlProgram = controlProgram;
      this.errors = errors;
    }

    public void notify(Object observer)
    {
      ((ValidationResultsObserver) observer).validationResultsChanged(errors, controlProgram);
    }
  }

  private class ValidationCanceledObserverNotification implements ObserverNotification
  {
    public void notify(Object observer)
    {
      ((ValidationResultsObserver) observer).validationCanceled();
    }
  }

  public void delayValidation()
  {
    // Calls nest: two delayValidation calls need two resumeValidation calls before validation runs
    // again.
    delayedValidationCounter++;
  }

  public void resumeValidation()
  {
    delayedValidationCounter--;
    // Extra resumes only print a message; the counter stays negative and isDelayed reports false.
    if (delayedValidationCounter < 0)
    {
      System.out.println("Problem with resuming validation! resumeValidation has been called too many times!");
    }
  }

  public boolean isDelayed()
  {
    return delayedValidationCounter > 0;
  }

  public void cancelCurrentValidation()
  {
    hasValidationBeenCanceled = true;
    // Clearing drops queued items, so they are validated again only if queued anew.
    itemsNeedingValidation.clear();
    notifyObserversOfValidationCanceled();
  }

  public boolean hasValidationBeenCanceled()
  {
    return hasValidationBeenCanceled;
  }

  private synchronized void markAsNeedingValidating(ControlProgram controlProgram, EquipmentClassification equipmentClassification)
  {
    if (isAlreadyMarkedForValidation(controlProgram, equipmentClassification) == false)
    {
      itemsNeedingValidation.add(new ValidationInfo(controlProgram, equipmentClassification));
    }
  }

  private synchronized void markAsNeedingValidating(List<ValidationInfo> validationInfoList)
  {
    Iterator<ValidationInfo> iterator = validationInfoList.iterator();
    while (iterator.hasNext())
    {
      ValidationInfo validationInfo = iterator.next();
      if (isAlreadyMarkedForValidation(validationInfo.controlProgram, validationInfo.equipmentClassification) == false)
      {
        itemsNeedingValidation.add(validationInfo);
      }
    }
  }

  private boolean isAlreadyMarkedForValidation(ControlProgram controlProgram, EquipmentClassification equipmentClassification)
  {
    ValidationInfo soughtInfo = null;

    Iterator iterator = itemsNeedingValidation.iterator();
    while (iterator.hasNext() && soughtInfo == null)
    {
      soughtInfo = (ValidationInfo) iterator.next();
      // Matching is by identity of both the program and the classification, not by equals.
      if (soughtInfo.controlProgram != controlProgram || soughtInfo.equipmentClassification != equipmentClassification)
      {
        soughtInfo = null;
      }
    }
    return soughtInfo != null;
  }

  private class ValidationThread extends Thread
  {
    private List<ValidationInfo> itemsToValidate = new ArrayList<ValidationInfo>();
    private boolean doOver = false;
    private List<ValidationInfo> validatedItems = new ArrayList<ValidationInfo>();

    public void run()
    {

      while (continueValidating)
      {

        // Snapshot the flag, then clear it. A cancel raised during this cycle is then seen by the
        // running validation and, through the snapshot, by the next cycle, which skips validating
        // and notifying once.
        boolean lastValueOfHasValidationBeenCanceled = BackgroundValidationEditor.this.hasValidationBeenCanceled;

        boolean actuallyPerformedValidation = false;
        hasValidationBeenCanceled = false;

        if (delayedValidationCounter <= 0 && lastValueOfHasValidationBeenCanceled == false)
        {
          ValidationInfo validationInfo = null;
          validatedItems.clear();
          itemsToValidate.clear();
          doOver = false;
          // Draining into a private list lets validateLater keep queuing while this cycle runs.
          getItemsToValidate(itemsToValidate);

          try
          {
            isActivelyValidating = true;

            while (itemsToValidate.isEmpty() == false)
            {
              validationInfo = itemsToValidate.remove(0);
              // Passes this editor as the ValidationCancellation, so the validation can read the
              // flag cleared above; errors collect in the item's own ErrorList.
              validationService.validateImmediatelyInternal(validationInfo.controlProgram, validationInfo.equipmentClassification, validationInfo.errorList, BackgroundValidationEditor.this);
              validatedItems.add(validationInfo);
              actuallyPerformedValidation = true;
            }
          }
          catch (ConcurrentModificationException exception)
          {
            // A ConcurrentModificationException ends the loop, and the item being validated never
            // reaches validatedItems.
            doOver = true;
          }

          // Requeue the interrupted item with a fresh ErrorList plus the untouched remainder. For
          // example, with A, B and C queued and the exception on B, A is reported now and B and C
          // are validated next cycle.
          if (doOver && lastValueOfHasValidationBeenCanceled == false && validationInfo != null)
          {
            markAsNeedingValidating(validationInfo.controlProgram, validationInfo.equipmentClassification);
            markAsNeedingValidating(itemsToValidate);
          }
        }
        isActivelyValidating = false;
        // Items validated before an exception are still reported.
        if (actuallyPerformedValidation && lastValueOfHasValidationBeenCanceled == false)
        {
          notifyObserversOfValidationResults_InPotentialDeadlock(validatedItems);
        }

        try
        {
          // Pause between cycles, by default 1000 ms; queued work waits up to this long.
          Thread.sleep(validationDelay);
        }
        catch (InterruptedException interruptedException)
        {
        }
      }
    }
  }

  private synchronized void getItemsToValidate(List<ValidationInfo> destinationList)
  {
    destinationList.addAll(itemsNeedingValidation);
    itemsNeedingValidation.clear();
  }

  private void notifyObserversOfValidationResults_InPotentialDeadlock(List<ValidationInfo> validationInfo)
  {
    Iterator<ValidationInfo> iterator = validationInfo.iterator();
    while (iterator.hasNext())
    {
      ValidationInfo info = iterator.next();
      // One notification per item, each carrying that item's program and ErrorList.
      validationObservers.notifyObservers(new ValidationResultsObserverNotification(info.controlProgram, info.errorList));
    }
  }

  private void notifyObserversOfValidationCanceled()
  {
    validationObservers.notifyObservers(new ValidationCanceledObserverNotification());
  }

  private class ValidationInfo
  {
    private ControlProgram controlProgram;
    private EquipmentClassification equipmentClassification;
    /**
     * Each queued entry gets its own ErrorList, filled by validation and then handed to observers.
     */
    private ErrorList errorList = new ErrorList();

    public ValidationInfo(ControlProgram controlProgram, EquipmentClassification equipmentClassification)
    {
      this.controlProgram = controlProgram;
      this.equipmentClassification = equipmentClassification;
    }
  }

  public void deletionAboutToOccur()
  {
    // Each deletion notice cancels queued validation and tells observers.
    cancelCurrentValidation();
  }
}
