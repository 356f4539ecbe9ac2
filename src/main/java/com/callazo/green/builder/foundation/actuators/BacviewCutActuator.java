/*
 * Cuts screen content by handing it first to a copy actuator and then to a delete actuator, both
 * supplied by the caller.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.view.View;

import java.util.List;

public class BacviewCutActuator extends ActuatorAbstract
implements CutActuator
{
    private CopyActuator copyActuator;
    private DeleteActuator deleteActuator;
    private EntityModificationHint hint;
    
    private BacviewCutActuator() {
        super();
    }

    public BacviewCutActuator(CopyActuator copyActuator, DeleteActuator deleteActuator) {
        this.copyActuator = copyActuator;
        this.deleteActuator = deleteActuator;
        this.hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);
    }

    @Override
    public void cut(List screenContent, View view, Object initiator){
    	// The copy must run first, so the content is serialized before the delete removes it. The
    	// delete is asked to refocus.
    	copyActuator.copy(screenContent, view);
    	deleteActuator.delete(screenContent, view, initiator, true);
    }
}
