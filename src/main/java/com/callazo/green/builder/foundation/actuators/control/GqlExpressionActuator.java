/*
 * Declares the two ways to set a control's expression, from text or from a system selection; each
 * returns a boolean result.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.foundation.view.View;

public interface GqlExpressionActuator
{
	boolean setExpression(String expression, Control control, Object callingObject, View view);
	boolean setExpression(SystemSelection expressionSelection, Control control, Object callingObject, View view);
}
