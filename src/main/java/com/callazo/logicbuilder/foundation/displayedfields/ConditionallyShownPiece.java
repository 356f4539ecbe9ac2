/*
 * Lets a piece carry a ConditionallyShownInfo, read and replaced here, which
 * DisplayedFieldEditor.isShown takes as input.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;

public interface ConditionallyShownPiece {
  ConditionallyShownInfo getConditionallyShownInfo();

  void setConditionallyShownInfo(ConditionallyShownInfo conditionallyShownInfo);
}
