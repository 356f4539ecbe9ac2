/*
 * Opens a BatchFileProcessProgressDialog on the event thread, then reports a count of two files
 * and one success and one failure from the test thread. Back on the event thread, it finds the
 * dialog's list, requires exactly two rows, renders each row, and checks the first row's absolute
 * path.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.BatchFileProcessor;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;

import javax.swing.JList;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The processor tells the file count before the results; the list then shows just the results.
 * Needs a display (DISPLAY, e.g. an Xvfb).
 */
class BatchFileProcessProgressDialogTest {
    static {
        // This runs in a static block, before the test uses any AWT class, because AWT fixes its
        // headless choice when it first reads this property.
        System.setProperty("java.awt.headless", "false");
    }

    @Test
    void resultsFollowTheFileCountWithoutEmptyRows() throws Exception {
        // The one-element array lets the lambda hand back the dialog it created.
        BatchFileProcessProgressDialog[] dialog = new BatchFileProcessProgressDialog[1];
        EventQueue.invokeAndWait(() -> dialog[0] = new BatchFileProcessProgressDialog((Frame) null));
        dialog[0].fileCount(2);
        dialog[0].processingFileComplete(new File("a.csv"), null, BatchFileProcessor.Result.Success);
        dialog[0].processingFileComplete(new File("b.csv"), "bad header", BatchFileProcessor.Result.Failure);
        EventQueue.invokeAndWait(() -> {
            JList list = findList(dialog[0].getContentPane());
            assertEquals(2, list.getModel().getSize());
            for (int i = 0; i < 2; i++)
                list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false);
            assertEquals(new File("a.csv").getAbsolutePath(), list.getModel().getElementAt(0).toString());
            dialog[0].dispose();
        });
    }

    /**
     * Searches nested containers depth first and returns the first JList found, or null if there
     * is none.
     */
    private static JList findList(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JList)
                return (JList) component;
            if (component instanceof Container) {
                JList list = findList((Container) component);
                if (list != null)
                    return list;
            }
        }
        return null;
    }
}
