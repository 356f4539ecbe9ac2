/*
 * Supplies the sensor-type hooks for the inherited type-field logic. The chosen value is stored in
 * the Sensor_Type child of the edited node, and the available choices are read from a fixed
 * definitions path under the session root.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class SensorTypeField extends AbstractTypeField {
    /**
     * The session is kept so the choices can be looked up from its root whenever they are needed.
     */
    private CoreDataSession sesssion;

    public SensorTypeField(boolean enabled, CoreDataSession session) {
        super(enabled);
        sesssion = session;
    }

    @Override
    public String getFieldName() {
        return "Sensor Type";
    }

    @Override
    protected CoreNode getStorageNode(CoreNode editedNode) throws CoreNotFoundException {
        return editedNode.getChild("Sensor_Type");
    }

    @Override
    protected CoreNode getTypeChoicesParentNode() throws CoreNotFoundException {
        try {
            // The path is evaluated from the root on every call and the result is not cached.
            return sesssion.getRoot().evalToNode("defs/bacnet/cjc/datatypes/ai_sensortypes");
        } catch (CoreExpressionException exception) {
            exception.printStackTrace();
            // An expression failure is printed and reported as null instead of being thrown.
            return null;
        }
    }
}
