/*
 * Sets up a test system once for the class: it wires the builder, enters the core test systems,
 * creates and opens a system database, creates an administrator operator from a federated
 * identity, and stores its password and an equipment node under the geographic tree. All tests
 * share that database, and the tests that bind controls share the static session. One test checks
 * that closing a separate session leaves the database open. Another logs in, binds a new number
 * control to the equipment through the system trees card and the set path action. The last renders
 * a microblock row. Teardown closes the shared session, leaves the test systems and closes the
 * Spring context, in that order.
 */
package com.callazo.green.builder.userinterface.graphical.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.addonsupport.web.auth.CreateOperatorFromIdentity;
import com.callazo.green.addonsupport.web.auth.FederatedIdentity;
import com.callazo.green.builder.foundation.BuilderWiring;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.actuators.NewViewActuator;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.NumberControl;
import com.callazo.green.builder.foundation.interaction.NewViewInteraction;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.system.actions.SetExpressionPopupAction;
import com.callazo.green.builder.userinterface.graphical.system.graphic.GraphicViewSystemTreesCard;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNodeRenderer;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.data.Operator;

import java.awt.Point;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A control of a graphic view is bound to equipment of a Derby system: the builder's system
 * session opens the system folder and logs the operator in (a wrong password is refused), the
 * system trees card shows the system's geographic tree, and the tree's "set path" action writes
 * the selected node's path into the focused control. Behind the licence check ({@link
 * BuilderWiring}); the database is opened as the core tests open it, behind the product check
 * that opening an existing system makes against the licence.
 */
class SystemBindingTest
{
    /**
     * The folder of the system created in setup; sessions are pointed at its path.
     */
    private static File system;
    /**
     * Shared by every test that logs in, and closed only after all tests have run.
     */
    private static final SystemSession session = new SystemSession();

    @BeforeAll
    static void systemWithOperator() throws Exception
    {
        BuilderWiring.wireAsFoundationDoes(GraphicView.class);
        CoreTestSystems.enter();
        system = CoreTestSystems.create("vbbind");
        // The database is opened here, before any SystemSession exists, which the first test
        // relies on.
        CoreDatabaseServer.open("vbbind", false, true, CoreDatabaseServer.TOOLS_MODE);
        // The login id given here is the one the password lookup and every login below use; the
        // administrator role is the only role it gets.
        new CreateOperatorFromIdentity().create(new FederatedIdentity() {
            public String getLoginId() { return "alice"; }
            public String getDisplayName() { return "Alice"; }
            public String getSubjectId() { return "alice"; }
            public Set<String> getRoles() { return Set.of("administrator"); }
        });
        // The password and the new nodes are written in one writable session and committed
        // together before any test logs in.
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            Operator.getOperatorNode(cs, "alice").getExpectedChild("password").setValueString("Graphics-1");
            // an equipment is stored with its control program (it is a delta master of its definition)
            cs.getExpectedNode("/trees/geographic").createChild((short) 9, "floor1").createChild((short) 207, "ahu1").setAttribute(CoreNode.DEFINITION,
                    CoreTestSystems.controlProgram(cs, "ahu").getPath());
            cs.commit();
        }
    }

    @AfterAll
    static void close()
    {
        session.closeSession();
        CoreTestSystems.leave();
        Foundation.springContext.close();
    }

    @Test
    void closingASessionLeavesTheDatabaseItFoundOpen() throws Exception
    {
        // the database was opened before the session, as a host process opens it
        SystemSession reused = new SystemSession();
        // A separate session from the shared one, so closing it leaves the shared session alone.
        reused.setSystem(system.getPath());
        reused.login("alice", "Graphics-1");
        reused.closeSession();

        assertFalse(reused.isSessionOpen());
        // The database opened in setup must still be available after the session that used it has
        // closed.
        assertTrue(CoreDatabaseServer.isDatabaseAvailable());
    }

    @Test
    void bindControlToSystemNode() throws Exception
    {
        session.setSystem(system.getPath());
        // A wrong password must throw and leave the session closed before the correct login is
        // tried.
        assertThrows(Exception.class, () -> session.login("alice", "wrong"));
        assertFalse(session.isSessionOpen());
        session.login("alice", "Graphics-1");

        ((NewViewActuator) BuilderWiring.actuators.getActuator(NewViewActuator.class))
                .activate(BuilderWiring.interaction(NewViewInteraction.class, null, null));
        View view = BuilderWiring.viewDirector.getActiveView();
        Control number = ((AddGraphicControlActuator) BuilderWiring.actuators.getActuator(AddGraphicControlActuator.class))
                .add(NumberControl.class, view, new Point(20, 20), new Point(20, 20), this);
        ((SelectActuator) BuilderWiring.actuators.getActuator(SelectActuator.class)).actuate(List.of(number), view, false, false);

        // The card is given the logged-in session and a fresh popup menu; initialize builds its
        // trees for the given view.
        GraphicViewSystemTreesCard card = new GraphicViewSystemTreesCard(session, BuilderWiring.logicGraphicsProperties,
                new JPopupMenu(), BuilderWiring.languageInfo);
        card.initialize(view);
        // Tree index 1 is taken as the geographic tree, where setup placed the equipment node.
        SystemTree geographic = card.getTree(1);
        CoreNode ahu = session.getSession().getExpectedNode("/trees/geographic/floor1/ahu1");
        SystemTreeNode node = geographic.getSystemTreeNode(ahu);
        // Selecting the node in the JTree is the only input the action gets besides the control
        // selected above, since actionPerformed receives a null event.
        geographic.getTree().setSelectionPath(new TreePath(node.getPath()));
        new SetExpressionPopupAction(session, new JPopupMenu(), BuilderWiring.viewDirector, BuilderWiring.actuators,
                BuilderWiring.languageInfo).actionPerformed(null);

        // Binding writes the node's full path as the control's microblock path and marks the view
        // modified.
        assertEquals(ahu.getFullPath(), number.getMicroblockPath());
        assertTrue(view.isModified());
    }

    /** A row whose node is a microblock, as the BACview tree lists an equipment's, is painted with its name. */
    @Test
    void aMicroblockRowIsPainted() throws Exception
    {
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode ahu = cs.getExpectedNode("/trees/geographic/floor1/ahu1");
            // The proxy answers getNode with the equipment node and getDisplayName with the
            // expected text; every other call returns null.
            MicroblockAdapter microblock = (MicroblockAdapter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MicroblockAdapter.class},
                    (proxy, method, args) -> method.getName().equals("getNode") ? ahu : method.getName().equals("getDisplayName") ? "Zone Temp" : null);
            JTree tree = new JTree();
            // The tree is placed in a panel so it has a parent container when the renderer is
            // called.
            new JPanel().add(tree);

            // The arguments mean not selected, not expanded, a leaf, row 0 and no focus; the
            // renderer returns a panel whose child components are searched below.
            JPanel row = (JPanel) new SystemTreeNodeRenderer().getTreeCellRendererComponent(tree, new SystemTreeNode(microblock, null, null),
                    false, false, true, 0, false);

            // Any label child showing the display name is enough; the other children are not
            // checked.
            assertTrue(Arrays.stream(row.getComponents()).anyMatch(c -> c instanceof JLabel && "Zone Temp".equals(((JLabel) c).getText())));
        }
    }
}
