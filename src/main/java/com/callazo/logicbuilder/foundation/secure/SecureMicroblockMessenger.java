package com.callazo.logicbuilder.foundation.secure;

/**
 * Lets the foundation layer ask for security to be turned off without knowing how the request is
 * presented.
 */
public interface SecureMicroblockMessenger {
  /**
   * Asks to turn security off
   * @return true if security turned off
   */
  public boolean turnSecurityOff();
}
