/*
 * Extends the executor's control program so a simulator can watch single values. Each factory
 * method wraps one of two things in a SimulationValue whose getValue reads the live value on every
 * call: a property accessor, found by microblock reference name and expression, or an output-wire
 * offset. The inner classes are non-static, so wire values are read through this program
 * instance's OSpace.
 */
package com.callazo.green.gcp.simulator;

import com.callazo.green.gcp.ControlProgramDescriptor;
import com.callazo.green.gcp.executor.ControlProgramImpl;
import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.datatypes.GQLAccessor;

public class SimulatedControlProgramImpl extends ControlProgramImpl implements SimulatedControlProgram {
    public SimulatedControlProgramImpl(ControlProgramDescriptor controlProgramDescriptor) throws Exception {
        super(controlProgramDescriptor);
    }

    public SimulationValue createPropertySimulationValue(String microblockReferenceName, String GQLExpression) throws Exception {
        Microblock microblock = getMicroblock(microblockReferenceName);
        // Returns null instead of throwing when no microblock has that reference name. The
        // accessor is resolved once here, not on each read.
        return (microblock==null) ? null : new MyPropertySimulationValue(microblock.getGQLAccessor(GQLExpression));
    }

    public SimulationValue createWireSimulationValue(String microblockReferenceName, int nibIndex) throws Exception {
        return new MyWireSimulationValue(getOSpaceOffsetForOutputWire(microblockReferenceName, nibIndex));
    }

    private class MyPropertySimulationValue implements SimulationValue {
        private GQLAccessor accessor;
        public Object getValue() {
            try {
                return accessor.get();
            }
            catch(Exception e) {
                return "?";
            }
        }

        private MyPropertySimulationValue(GQLAccessor accessor) {
            this.accessor = accessor;
        }
    }

    private class MyWireSimulationValue implements SimulationValue {
        private int ospaceOffset;
        public Object getValue() {
            return getOSpaceValue(ospaceOffset);
        }

        private MyWireSimulationValue(int ospaceOffset) {
            this.ospaceOffset = ospaceOffset;
        }
    }
}
