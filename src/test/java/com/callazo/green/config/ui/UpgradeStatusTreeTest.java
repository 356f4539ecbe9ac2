/*
 * Checks the text that UpgradeStatusTree writes out for a version section whose first message
 * starts with leading spaces.
 */
package com.callazo.green.config.ui;

import org.junit.jupiter.api.Test;

import java.io.PrintWriter;
import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The status tree of the upgrade wizards, filled as the upgrade reports its messages.
 */
class UpgradeStatusTreeTest {
    @Test
    void anIndentedFirstMessageOfAVersionSectionIsKept() {
        UpgradeStatusTree tree = new UpgradeStatusTree();
        tree.addVersionSection("Processing 7.0 to 8.0 database tasks");
        // The first message of the section is indented by four spaces and the second is not; both
        // must appear in what writeTree prints.
        tree.addMessageToCurrentVersionSection("    Adding trend columns");
        tree.addMessageToCurrentVersionSection("Updating alarms");
        StringWriter out = new StringWriter();
        tree.writeTree(new PrintWriter(out, true));
        // The whole written tree is passed as the failure message, so a failing run shows what was
        // actually printed.
        assertTrue(out.toString().contains("Adding trend columns"), out.toString());
        assertTrue(out.toString().contains("Updating alarms"), out.toString());
    }
}
