/*
 * One UI element bound to a single piece, whose error message the validation callbacks set or
 * clear.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname;

import com.callazo.logicbuilder.foundation.interfaces.ExternalNamedPiece;

public interface ExternalNameUI {
  ExternalNamedPiece getExternalNamed();
  void clearError();
  void setError(String errorMessage);
}
