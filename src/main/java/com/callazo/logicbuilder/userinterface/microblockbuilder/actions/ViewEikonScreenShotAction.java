/*
 * Opens a reusable, non-modal dialog that shows a JPG screenshot for the definition of the current
 * microblock editor, read from a property-page-screenshots folder under the working directory. The
 * constructor registers the action as an editor-change observer. Each change re-checks that the
 * folder exists to enable or disable the action and, if the dialog is showing, swaps in the new
 * definition's image. The dialog is built on first use, its placement is restored from and saved
 * to preferences, and it only ever grows to fit a larger image.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockDefinitionEditorChangeObserver;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class ViewEikonScreenShotAction extends AbstractAction implements MicroblockDefinitionEditorChangeObserver {
    private static final String SCREEN_SHOT_DIRECTORY = "property-page-screenshots";
    private static final String PREF_ID = "EikonScreenShotDialogLocation";
    private JDialog dialog;
    private JFrame parent;
    private JLabel screenShotLabel;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;

    public ViewEikonScreenShotAction(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                     LanguageInfo languageInfo) {
        super("View Eikon Dialog...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        // Registration happens in the constructor, so editorChanged can be called as soon as the
        // action exists, before any dialog has been built.
        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        // Enabled only while the screenshot folder exists; editorChanged re-checks this on every
        // editor change.
        setEnabled(isAvailable());
    }

    private boolean isAvailable(){
        File file = new File(getScreenShotDirectory());
        return file.exists();
    }

    public void actionPerformed(ActionEvent e) {
        // setupUI does nothing after the first call, so every later invocation reuses the same
        // dialog and label. show always reloads the image for the current editor before making the
        // dialog visible.
        setupUI();
        show();
    }

    /**
     * Show the dialog
     */
    private void show(){
        setCurrentScreenShot(currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor());
        dialog.setVisible(true);
    }

    /**
     * Setup the ui
     */
    private void setupUI(){
        if (dialog != null){
            return;
        }

        // JDialog(Frame) creates a modeless dialog, so the main window stays usable and editor
        // changes can update the image while it is open.
        dialog = new JDialog(parent);
        screenShotLabel = new JLabel();

        dialog.setTitle("Eikon Dialog");
        dialog.setSize(500, 500);

        dialog.setLocationRelativeTo(dialog.getParent());
        // Restored after centering so the saved settings win over the default position. They are
        // saved again only when the user closes the window.
        PreferencesAssistant.restoreSettings(dialog, PREF_ID, getClass());
        dialog.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e) {
                PreferencesAssistant.saveSettings(dialog, PREF_ID, getClass());
            }
        });

        dialog.getContentPane().add(screenShotLabel);
        screenShotLabel.setHorizontalAlignment(SwingConstants.CENTER);
    }

    public void editorChanged(MicroblockDefinitionEditor editor) {
        setEnabled(isAvailable());
        
        // While the dialog is hidden nothing is loaded; show() loads the current image when it is
        // reopened.
        if ((dialog != null) && dialog.isVisible()){
            setCurrentScreenShot(editor);
        }
    }

    public String getScreenShotDirectory(){
        // Resolved against user.dir on each call; a user.dir of /work gives
        // /work/property-page-screenshots.
        return System.getProperty("user.dir") + File.separator + SCREEN_SHOT_DIRECTORY;
    }

    /**
     * Set the current screen shot in the label
     */
    private void setCurrentScreenShot(MicroblockDefinitionEditor editor){
        // screenShotLabel is null until the dialog is first built, so editor changes before then
        // are ignored.
        if ((screenShotLabel == null) || (editor == null)){
            return;
        }

        // Cleared first so a missing file leaves only the message text, not the previous
        // definition's image.
        screenShotLabel.setIcon(null);

        String definitionName = editor.getDefinitionName();

        // The file name is the definition name plus '.jpg'; definition 'Foo' looks for
        // property-page-screenshots/Foo.jpg.
        String path = getScreenShotDirectory() + File.separator + definitionName + ".jpg";

        File file = new File(path);
        if (!file.exists()){
            screenShotLabel.setText("No screenshot for '" + definitionName + "' found at '" + path + "'");
            return;
        }

        try{
            ImageIcon icon = new ImageIcon(path);
            makeDialogSizedToFitIcon(icon);
            screenShotLabel.setIcon(icon);
            screenShotLabel.setText(null);
            screenShotLabel.invalidate();
            dialog.validate();
        }catch (Exception e){
            screenShotLabel.setText("Could not read screenshot for '" + definitionName + "' found at '" + path + "'");
            e.printStackTrace();
        }
    }


    /**
     * Grows the dialog, never shrinks it, so that the icon fits with room
     * for the borders and caption.
     *
     * @param	icon	had better not be null
     */
    private void makeDialogSizedToFitIcon(ImageIcon icon) {
        // With a 600x400 image the target is 630x460. On a 500x500 dialog Math.max gives 630x500:
        // the width grows and the height stays.
        int iconWidth = icon.getIconWidth();
        int iconHeight = icon.getIconHeight();
        iconWidth += 30;
        iconHeight += 60;

        Dimension dialogSize = dialog.getSize();
        int newWidth = Math.max(dialogSize.width, iconWidth);
        int newHeight = Math.max(dialogSize.height, iconHeight);

        // When neither side needs to grow, setSize is skipped.
        if ((newWidth == dialogSize.width) && (newHeight == dialogSize.height)) {
            return;
        }

        dialog.setSize(newWidth, newHeight);
    }
}
