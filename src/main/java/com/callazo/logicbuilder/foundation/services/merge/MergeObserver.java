package com.callazo.logicbuilder.foundation.services.merge;

import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;

import java.util.Map;

/**
 * Implementors of this interface must be registered with the
 * {@link MergeObserverManager}.
 * <p/>
 * They can then be notified of microblock merge operations.
 */
public interface MergeObserver
{

  /**
   * Called when a merge occurs.
   *
   * @param compoundMemento             the documentChanged CompoundMemento
   * @param destinationControlProgram   the program that is changed by this compoundMemento
   * @param sourceControlProgram        the program that originated the Mementos. (may be null)
   * @param compoundMementoToOriginalID Maps between the microblock IDs in the CompoundMemento
   *                                    to the Microblock IDs in the destination ControlProgram's database
   */
  public void mergeOccurred(CompoundMemento compoundMemento,
                            ControlProgram destinationControlProgram,
                            ControlProgram sourceControlProgram,
                            Map<Long, Long> compoundMementoToOriginalID);
}
