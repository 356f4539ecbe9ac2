package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.pmt.definition.ReadOnly;

/**
 * A call-back interface for microblock builder to interact with the user
 * when editing a ReadOnly property.
 */

public interface EditReadOnlyInteraction
{
  /**
   * Shows the prompt; the result is then read through getReadOnly.
   */
  public void promptForInfo();


  public ReadOnly getReadOnly();
}
