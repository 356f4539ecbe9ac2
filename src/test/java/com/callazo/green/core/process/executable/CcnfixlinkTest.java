/*
 * Builds one equipment node, runs the ccnfixlink builtin on it, and checks that the control-device
 * link is still there afterwards. The equipment gets a definition from a control program and a
 * control device under the network tree. Its control program's entry under the definitions carries
 * an enumerated classification. System ccnfix1 is created and opened once, and one writable
 * session spans setup, the builtin run and the check.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.process.CoreWriter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** ccnfixlink on a Carrier equipment attached to a control device. */
class CcnfixlinkTest
{
    @BeforeAll
    static void installation() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("ccnfix1");
        CoreDatabaseServer.open("ccnfix1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void equipmentWithoutCcnKeepsItsControlDevice() throws Exception
    {
        // Writable because the nodes below are created and committed before the builtin reads
        // them.
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode info = session.getExpectedNode("/defs/gcps").createChild((short) 4, "rtu").createChild((short) 4, "equipment_info");
            ((CoreEnumeratedNode) info.createChild((short) 409, "equipment_classification")).setValue(12); // carrier
            CoreNode equipment = session.getExpectedNode("/trees/geographic").createChild((short) 207, "rtu1");
            // DEFINITION holds the path of the control program found under the name rtu.
            equipment.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(session, "rtu").getPath());
            equipment.setCoreNodeAttribute(CoreNode.CONTROL_DEVICE, session.getExpectedNode("/trees/network").createChild((short) 601, "ccn1"));
            session.commit();

            Ccnfixlink fix = new Ccnfixlink();
            // Gives the builtin a writer for its output before builtinMain runs.
            fix.stdout = new CoreWriter();
            fix.setCurrentNode(equipment);
            fix.builtinMain();
            // Looks the node up again by path, so the check sees its state after the builtin ran.
            assertTrue(session.getExpectedNode("/trees/geographic/rtu1").hasAttribute(CoreNode.CONTROL_DEVICE));
        }
    }
}
