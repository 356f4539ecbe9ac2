/*
 * Callback through which a logic list comparison reports each mismatch or success.
 */
package com.callazo.logicbuilder.foundation;

public interface LogicListCompareInteraction {

   public void reportMismatch(String message);

   public void sucess();
}
