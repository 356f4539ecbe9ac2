/*
 * Applies user edits to a control's expression (its microblock path), its optional property and
 * its hidden flag, and serves as the base class for the other control actuators here. Each
 * undoable edit runs the same sequence: compare with the current value, snapshot into the
 * inherited beforeState, mutate the control, notify the modification observable, snapshot into
 * afterState, then pass both snapshots to the undo/redo token actuator with descriptorKey. The
 * observable, hint, token actuator and descriptor key are shared by every method of one instance,
 * and subclasses reuse them for their own setters.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.LogicSystemSelection;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.LogicBuilderGraphicProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The GraphicControlActuator Object
 */
public class GraphicControlActuator extends ActuatorAbstract implements GqlExpressionActuator {

    /**
     * Receives a notifyChange call after each edit that actually changes the control.
     */
    protected ModificationObservable modificationObservable;
    /**
     * Sent with every notification and undo record from this instance; the two-argument
     * constructor fills it with LocationChanged.
     */
    protected EntityModificationHint hint;

    /**
     * Event descriptor key passed to the undo/redo token actuator with each recorded edit.
     */
    protected String descriptorKey = "event-descriptor.control-property-change";

    public GraphicControlActuator(ModificationObservable modificationObservable,
                                  TokenActuator undoRedoTokenActuator) {
        this(modificationObservable, undoRedoTokenActuator, new EntityModificationHint());
        // Runs after the delegated constructor has stored the new hint, so hint is already
        // non-null here.
        hint.addHint(Hint.LocationChanged);
    }

    public GraphicControlActuator(ModificationObservable modificationObservable,
                                  TokenActuator undoRedoTokenActuator,
                                  EntityModificationHint hint) {
        this.modificationObservable = modificationObservable;
        this.undoRedoTokenActuator = undoRedoTokenActuator;
        this.hint = hint;
    }

    @Override
    public boolean setExpression(String expression, Control control, Object modifiedBy, View view) {
        // When the expression equals the current microblock path, the method takes no snapshots,
        // sends no notification and returns false.
        if (!expression.equals(control.getMicroblockPath())) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setMicroblockPath(expression);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            return true;
        } else
            return false;
    }

    @Override
    public boolean setExpression(SystemSelection systemSelection, Control control, Object modifiedBy, View view) {
        // A logic selection also carries a property and goes through the splitting path below. Any
        // other selection is applied as a plain expression string.
        if (systemSelection instanceof LogicSystemSelection)
            return setExpressionAndProperty(control, view, (LogicSystemSelection) systemSelection, modifiedBy);
        else
            return setExpression(systemSelection.getSelection(), control, modifiedBy, view);
    }

    private boolean setExpressionAndProperty(Control control,
                                             View view,
                                             LogicSystemSelection logicSystemSelection,
                                             Object modifiedBy) {
        String path = logicSystemSelection.getSelection();
        String controlsExpressionValue = control.getMicroblockPath();
        String controlsPropertyValue = null;

        try {
            // getDeclaredMethod sees only methods declared on the control's own runtime class, not
            // inherited ones. When the method is absent, the exceptions are swallowed and the
            // property value stays null.
            Method controlsGetPropertyMethod = control.getClass().getDeclaredMethod("getProperty");
            controlsPropertyValue = (String) controlsGetPropertyMethod.invoke(control);
        }
        catch (NoSuchMethodException ignored) {}
        catch (InvocationTargetException ignored) {}
        catch (IllegalAccessException ignored) {}

        String controlsFullExpressionPath = LogicBuilderGraphicProperties.getFullPath(controlsExpressionValue,
                controlsPropertyValue);
        // The edit is recorded only when the combined expression and property differ from the
        // whole selected path.
        if (!controlsFullExpressionPath.equals(path)) {
            // Both snapshots here are of the view's focused control, not necessarily the control
            // argument.
            beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getFocusedControl());

            try {
                Method controlsSetPropertyMethod = control.getClass().getDeclaredMethod("setProperty", String.class);

                String propertyGQL = logicSystemSelection.getProperty().getPropertyGQL();
                String property = "";
                // Example with a non-empty property GQL: "a.b.c" splits at index 3 into property
                // ".c" (period kept) and path "a.b". With no period, "a/b" becomes property "b"
                // and path "a". With a null or empty GQL, the property is "" and the path is left
                // whole.
                if (propertyGQL != null && propertyGQL.length() > 0) {
                    int periodsLastIndex = path.lastIndexOf('.');
                    if (periodsLastIndex > -1) {
                        property = path.substring(periodsLastIndex);
                        path = path.substring(0, periodsLastIndex);
                    }
                    else {
                        int slashesLastIndex = path.lastIndexOf('/');
                        if (slashesLastIndex > -1) {
                            property = path.substring(slashesLastIndex + 1);
                            path = path.substring(0, slashesLastIndex);
                        }
                    }
                }

                // Reached only when setProperty is declared on the control's class. Otherwise the
                // path was never split, and the full selection becomes the microblock path below.
                controlsSetPropertyMethod.invoke(control, property);

            }
            catch (NoSuchMethodException ignored) {}
            catch (IllegalAccessException ignored) {}
            catch (InvocationTargetException ignored) {}
            control.setMicroblockPath(path);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, view.getFocusedControl());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            return true;
        }
        return false;
    }

    @SuppressWarnings("unused")
    public void setIsHidden(boolean isHidden, Control control, Object modifiedBy, View view) {
        // Changes visibility without snapshots, so observers are told but no undo entry is
        // recorded.
        if (isHidden != control.isHidden()) {
            control.setIsHidden(isHidden);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

}
