package com.callazo.logicbuilder.foundation.services.merge;

import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Singleton manager that maintains the logic to inform observers of any merge operation.
 * <p/>
 * See {@link MergeObserver}.
 */
public class MergeObserverManager
{
  /**
   * The single shared instance; the constructor is private, so every add, remove and notify goes
   * through this one object and its two lists.
   */
  public static final MergeObserverManager SINGLETON = new MergeObserverManager();

  /**
   * Observers of symbol insertion merges, kept apart from paste observers so each kind of merge
   * reaches only the observers registered for it.
   */
  private List<MergeObserver> symbolInsertionObservers;

  private List<MergeObserver> logicPastedObservers;

  private MergeObserverManager()
  {
    // Both lists are ArrayLists, so observers are notified in registration order and the same
    // observer added twice is notified twice.
    symbolInsertionObservers = new ArrayList<MergeObserver>();
    logicPastedObservers = new ArrayList<MergeObserver>();
  }

  /**
   * Adds the given observer to the internal list of observers that are notified
   * of merges caused by the user inserting a symbol.
   * @param mergeObserver the observer to be added
   */
  public void addSymbolInsertionObserver(MergeObserver mergeObserver)
  {
    symbolInsertionObservers.add(mergeObserver);
  }

  /**
   * Removes the given observer from the internal list of observers that are notified
   * of merges caused by the user inserting a symbol.
   * @param mergeObserver the observer to be removed
   */
  public void removeSymbolInsertionObserver(MergeObserver mergeObserver)
  {
    // Removes only the first matching entry, found by equals; an observer never added is ignored
    // without error.
    symbolInsertionObservers.remove(mergeObserver);
  }

  /**
   * Adds the given observer to the internal list of observers that are notified
   * of merges caused by the user pasting microblocks.
   * @param mergeObserver the observer to be added
   */
  public void addLogicPastedObserver(MergeObserver mergeObserver)
  {
    logicPastedObservers.add(mergeObserver);
  }

  /**
   * Removes the given observer from the internal list of observers that are notified
   * of merges caused by the user pasting microblocks.
   * @param mergeObserver the observer to be removed
   */
  public void removeLogicPastedObserver(MergeObserver mergeObserver)
  {
    logicPastedObservers.remove(mergeObserver);
  }

  /**
   * Notifies all registered symbolInsertionObservers of a symbol insertion merge.
   * Exceptions thrown by observers are printed and do not stop the notification.
   * @param compoundMemento             the documentChanged CompoundMemento
   * @param destinationControlProgram   the program that is changed by this compoundMemento
   * @param sourceControlProgram        the program that originated the Mementos. (may be null)
   * @param compoundMementoToOriginalID Maps between the microblock IDs in the CompoundMemento
   *                                    to the Microblock IDs in the destination ControlProgram's database
   */
  public void notifySymbolInsertionObservers(CompoundMemento compoundMemento,
                                             ControlProgram destinationControlProgram,
                                             ControlProgram sourceControlProgram,
                                             Map<Long, Long> compoundMementoToOriginalID)
  {
    notifyObservers(symbolInsertionObservers,
                    compoundMemento,
                    destinationControlProgram,
                    sourceControlProgram,
                    compoundMementoToOriginalID);
  }

  /**
   * Notifies all registered logicPastedObservers of a logic paste merge.
   * Exceptions thrown by observers are printed and do not stop the notification.
   * @param compoundMemento         the documentChanged CompoundMemento
   * @param destinationControlProgram   the program to be changed by this compoundMemento
   * @param sourceControlProgram        the program that originated the Mementos. (may be null)
   * @param compoundMementoToOriginalID Maps between the microblock IDs in the CompoundMemento
   *                                    to the Microblock IDs in the destination ControlProgram's database
   */
  public void notifyLogicPastedObservers(CompoundMemento compoundMemento,
                                         ControlProgram destinationControlProgram,
                                         ControlProgram sourceControlProgram,
                                         Map<Long, Long> compoundMementoToOriginalID)
  {
    notifyObservers(logicPastedObservers,
                    compoundMemento,
                    destinationControlProgram,
                    sourceControlProgram,
                    compoundMementoToOriginalID);
  }

  /**
   * Each observer gets the same arguments, including the same map instance, so a change one
   * observer makes to the map is seen by those called after it.
   */
  private void notifyObservers(List<MergeObserver> mergeObservers,
                               CompoundMemento compoundMemento,
                               ControlProgram destinationControlProgram,
                               ControlProgram sourceControlProgram,
                               Map<Long, Long> compoundMementoToOriginalID)
  {
    // The list is iterated directly; adding or removing an observer of this same kind from inside
    // mergeOccurred changes the list during iteration and fails with
    // ConcurrentModificationException.
    for (MergeObserver mergeObserver : mergeObservers)
    {
      // The try is inside the loop, so one failing observer does not prevent later observers from
      // being notified.
      try
      {
        mergeObserver.mergeOccurred(compoundMemento,
                                    destinationControlProgram,
                                    sourceControlProgram,
                                    compoundMementoToOriginalID);
      }
      catch (Exception e)
      {
        // Only Exception is caught; an Error thrown by an observer still ends the loop and reaches
        // the caller.
        e.printStackTrace();
      }
    }
  }


}
