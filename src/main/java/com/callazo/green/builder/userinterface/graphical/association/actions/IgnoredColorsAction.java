/*
 * Lets the user edit the overlord's set of ignored colors in a modal dialog. The dialog is built
 * once, on the first invocation. On every opening, the picker is reloaded from the overlord's
 * current ignored colors. Closing the dialog, by the close button or the window's close control,
 * goes through onClose. onClose stores the picker's colors back into the overlord as a new
 * IgnoredColors, so the dialog has no cancel path.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.IgnoredColors;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.color.ColorListPickerPanel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowAdapter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class IgnoredColorsAction extends AbstractBuilderAction {
    
    /**
     * Creates a new instance of IgnoredColorsAction
     */
    public IgnoredColorsAction(ImageAssociationOverlord overlord, JDialog parentWindow, LanguageInfo languageInfo) {
        super("image-association-configure.ignored-colors", languageInfo);
        this.overlord = overlord;
        this.languageInfo = languageInfo;
        this.parentWindow = parentWindow;
    }
    
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // initialize must run first, because the picker and dialog fields stay null until the
        // first call builds them.
        initialize();
        // The picker is filled from the overlord on each opening, so it shows the stored set
        // rather than what was left in the picker last time.
        colorListPickerPanel.setColors(overlord.getIgnoredColors().copy());
        // The dialog is modal, so this call blocks until onClose hides it.
        dialog.setVisible(true);
        
    }
    
    
    private void initialize() {
        // A null dialog marks the first call; later calls skip the build and reuse the same
        // components.
        if (dialog == null) {
            JPanel colorPanel = new JPanel();
            // Horizontal glue on both sides centers the picker in its row; the empty border gives
            // a 10-pixel margin.
            colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.X_AXIS));
            colorPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            colorListPickerPanel = new ColorListPickerPanel(languageInfo);
            colorPanel.add(Box.createHorizontalGlue());
            colorPanel.add(colorListPickerPanel);
            colorPanel.add(Box.createHorizontalGlue());

            closeButton = new JButton(languageInfo.getText("general.close"));
            closeButton.addActionListener(closeActionListener);
            JPanel closeButtonPanel = new JPanel();
            closeButtonPanel.setLayout(new BoxLayout(closeButtonPanel, BoxLayout.X_AXIS));
            closeButtonPanel.add(Box.createHorizontalGlue());
            closeButtonPanel.add(closeButton);
            closeButtonPanel.add(Box.createHorizontalGlue());
            // The true argument makes the dialog modal over the parent window.
            dialog = new JDialog(parentWindow, languageInfo.getText("image-association.ignored-colors.title"), true);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Runs when the window's close control is used; onClose also
                    // runs from the close button.
                    onClose();
                }           
            });
            
            
            Container container = dialog.getContentPane();
            container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
            container.add(colorPanel);
            container.add(closeButtonPanel);
            // A 10-pixel rigid area keeps a gap under the close button.
            container.add(Box.createRigidArea(new Dimension(0, 10)));
            dialog.pack();
        }
    }
    
    /**
     * Assumes initialize has run, since it uses the picker and the dialog.
     */
    public void onClose() {
        // Any colors left in the picker are saved, whichever way the dialog is closed.
        overlord.setIgnoredColors(new IgnoredColors(colorListPickerPanel.getColors()));
        dialog.setVisible(false);
    }
    
    
    private class CloseActionListener implements ActionListener {
        
        @Override
        public void actionPerformed( ActionEvent event ) {
            onClose();
        }
   
        
    }
    /**
     * A field initializer runs before the constructor body, so the listener already exists when
     * initialize attaches it to the button.
     */
    private CloseActionListener closeActionListener = new CloseActionListener();
    private JButton closeButton;
    private JDialog dialog = null;
    private LanguageInfo languageInfo;
    private JDialog parentWindow;
    ImageAssociationOverlord overlord;
    ColorListPickerPanel colorListPickerPanel;
}
