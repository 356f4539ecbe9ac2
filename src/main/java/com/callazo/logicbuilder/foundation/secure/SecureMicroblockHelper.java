/*
 * Single shared enum instance that passes security requests to an injected messenger and reads the
 * current control program from an injected container. Both setters must run before the methods
 * that use those fields, because those methods dereference the fields without null checks.
 */
package com.callazo.logicbuilder.foundation.secure;

import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.CurrentControlProgramContainer;

public enum SecureMicroblockHelper{
  INSTANCE;

  private SecureMicroblockMessenger messenger;
  private CurrentControlProgramContainer container;

  SecureMicroblockHelper() {
  }

  public void setMessenger(SecureMicroblockMessenger messenger) {
    this.messenger = messenger;
  }

  public boolean turnSecurityOff() {
    return messenger.turnSecurityOff();
  }

  public void securityChanged() {
    ControlProgram cp = container.getCurrentControlProgram();
    // Only a secure program is moved to the permissions format version; for any other program this
    // method changes nothing.
    if(cp.isSecure()) {
      cp.setFormatVersion(FormatVersion.WithPermissions);
    }    
  }

  public void setCurrentControlProgramContainer(CurrentControlProgramContainer container) {
    this.container = container;
  }

  public boolean isControlProgramOwner() {
    final ControlProgram cp = container.getCurrentControlProgram();
    return isControlProgramOwner(cp);
  }

  public boolean isControlProgramOwner(ControlProgram controlProgram) {
    return (controlProgram != null) && Manager.isOwner(controlProgram.getMarker());
  }
}
