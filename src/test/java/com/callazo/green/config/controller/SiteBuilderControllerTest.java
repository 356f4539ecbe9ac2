package com.callazo.green.config.controller;

import com.callazo.green.addonsupport.web.auth.CreateOperatorFromIdentity;
import com.callazo.green.addonsupport.web.auth.FederatedIdentity;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commontree.TreePropertyConstants;
import com.callazo.green.config.controller.tasks.draganddrop.DragAndDropTask;
import com.callazo.green.config.controller.test.TestFoundation;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.properties.editors.AreaPropertiesEditor;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeElement;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The part of the site builder window that runs without a window: its controller with the trees,
 * tasks and database lord, driven as the window's actions drive them (through the project's own
 * headless harness, TestFoundation). The system is a new Derby system opened behind the product
 * check, which an existing system's open would make first.
 */
class SiteBuilderControllerTest {

    @BeforeAll
    static void newSystemWithAnOperator() throws Exception {
        CoreTestSystems.enter();
        CoreTestSystems.create("site");
        CoreDatabaseServer.open("site", false, false, CoreDatabaseServer.TOOLS_MODE);
        new CreateOperatorFromIdentity().create(new FederatedIdentity() {
            public String getLoginId() { return "admin"; }
            public String getDisplayName() { return "Admin"; }
            public String getSubjectId() { return "admin"; }
            public Set<String> getRoles() { return Set.of("administrator"); }
        });
        try (CoreDataSession cs = CoreDataSession.open(1)) {
            Operator.getOperatorNode(cs, "admin").getExpectedChild("password").setValueString("pw123456");
            cs.commit();
        }
    }

    @AfterAll
    static void leave() {
        CoreTestSystems.leave();
    }

    @Test
    void logsInBuildsBothTreesEditsSavesAndCountsPoints() throws Exception {
        TestFoundation sitebuilder = new TestFoundation();
        try {
            sitebuilder.openDatabaseDoNotUpgrade("site", "admin", "pw123456");
            assertEquals("Admin", sitebuilder.getUserSession().getDisplayName());

            CoreNode geo = sitebuilder.getSystemRoot(TreePropertyConstants.GEOGRAPHIC_VIEW_ATTRIBUTES.getTreeType());
            CoreNode area = sitebuilder.addArea(geo, "Floor 1", "floor1", null, "first floor");
            CoreNode network = sitebuilder.addBACnetNetwork(sitebuilder.getSystemRoot(TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES.getTreeType()),
                    "MS/TP 1", "mstp1", 1001, MediaType.MS_TP, "trunk 1");
            TreeViewLord trees = sitebuilder.getSiteBuilderController().getTreeViewLord();
            assertNotNull(trees.getTreeView(1).getTreeViewNode(area), "the geographic tree shows the new area");
            assertNotNull(trees.getTreeView(2).getTreeViewNode(network), "the network tree shows the new network");
            // the window's trees expand a node by its children's categories and drag with this task
            assertTrue(geo.hasChildrenOfCategory(2) && network.getParent().hasChildrenOfCategory(4));
            assertNotNull(sitebuilder.getSiteBuilderController().getTaskLord().getTask(DragAndDropTask.class));

            sitebuilder.createEditorSimulateUI(area, ui -> {
                ((AreaPropertiesEditor) ui.getEditor()).getDisplayNameField().setValue("First Floor");
                return true;
            });
            assertTrue(sitebuilder.getDatabaseManager().isModified());
            sitebuilder.saveDatabase();
            assertFalse(sitebuilder.getDatabaseManager().isModified());
            try (CoreDataSession cs = CoreDataSession.open(1)) {
                assertEquals("First Floor", cs.getExpectedNode("/trees/geographic/floor1").getDisplayName());
            }

            CoreNodeElement count = new CoreNodeElement();
            count.startCounting(geo, false, null);
            assertEquals(0, count.getTotalSp());
        } finally {
            sitebuilder.shutdown();
        }
    }

    @Test
    void theUserInterfaceLearnsTheRunModeItStartsIn() {
        List<RunMode.Mode> modes = new ArrayList<>();
        SiteBuilderController[] controller = new SiteBuilderController[1];
        controller[0] = new SiteBuilderController(new SiteBuilderController.UserInterface() {
            public void setupUI() { controller[0].getFoundation().getRunMode().addRunModeObserver(modes::add, false); }
            public void showUI(boolean show) { }
            public void shutdownComplete() { }
        });
        controller[0].initialize(RunMode.Mode.Normal, null, null, null);
        assertEquals(List.of(RunMode.Mode.Normal), modes);
    }
}
