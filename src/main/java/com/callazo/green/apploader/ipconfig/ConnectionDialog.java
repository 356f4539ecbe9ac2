/*
 * A modal dialog that hosts a ConnectionPanel and wraps its connection attempt. The connect method
 * delegates to the panel and records the result in isConnected. On success it hides the dialog; on
 * failure it restores the cursor and stays open. The connection type is only stored here for
 * callers to set and read.
 */
package com.callazo.green.apploader.ipconfig;

import com.callazo.green.apploader.ConnectionType;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JDialog;

@SuppressWarnings("serial")
public class ConnectionDialog extends JDialog {
    public static final String IPConfigTitle = "Connection";

    private boolean isConnected = false;

    private ConnectionType connectionType;
    private ConnectionPanel connectionPanel;

    public ConnectionDialog(Window parentWindow) {
        // Because the dialog is application-modal, setVisible(true) blocks until the dialog is
        // hidden, so a caller can read isConnected right afterwards.
        super(parentWindow, IPConfigTitle, Dialog.ModalityType.APPLICATION_MODAL);
        init();
    }

    private void init() {
        connectionPanel = new ConnectionPanel(this);

        Container container = getContentPane();
        // Whenever the dialog is shown, setVisible calls pack(), which replaces this size with the
        // preferred size.
        this.setSize(new Dimension(200,200));
        container.add(connectionPanel);
    }

    @Override
    public void setVisible(boolean visible) {
        if(visible) {
            pack();
            setLocationRelativeTo(getParent());
        }
        super.setVisible(visible);
    }

    public void connect() {
        Cursor normalCursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Each attempt overwrites the previous result, so isConnected reflects only the latest
        // call.
        isConnected = connectionPanel.connect();
        if(isConnected) {
            setVisible(false);
        } else {
            setCursor(normalCursor);
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public ConnectionPanel getConnectionPanel() {
        return connectionPanel;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }
    public ConnectionType getConnectionType() {
        return connectionType;
    }
}
