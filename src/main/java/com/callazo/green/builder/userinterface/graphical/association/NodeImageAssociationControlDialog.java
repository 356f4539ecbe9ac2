/*
 * Wraps a modal Swing dialog around a NodeImageAssociationControl so that an image control in a
 * graphic view can be edited through the CustomControlEditor entry points. The dialog, the control
 * and the progress overlord are built on the first show and reused by later shows. show prepares
 * the control, registers this object as a zone-detection listener, restores the saved bounds and
 * then blocks in setVisible until the modal dialog closes. After that it saves the bounds, tells
 * the control it is closing, renders the preview again and notifies observers of the view and
 * control changes. Closing by the window button or by close() removes the listener and disposes
 * the dialog.
 */
package com.callazo.green.builder.userinterface.graphical.association;

import com.callazo.green.builder.foundation.LengthyOperationProgressUpdate;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ProgressUpdate;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.foundation.association.ZoneDetectionType;
import com.callazo.green.builder.foundation.association.interaction.ImageAssociationControlInteraction;
import com.callazo.green.builder.foundation.entities.CustomControlEditor;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.PreferencesDirector;
import com.callazo.green.builder.userinterface.graphical.ProgressOverlord;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.jdom.Element;

public class NodeImageAssociationControlDialog implements ImageAssociationControlInteraction, CustomControlEditor, ProgressUpdate, ImageAssociationOverlord.ZoneDetectionTypeListener {
    private JFrame parent;
    private ViewDirector viewDirector;
    private ModificationObservable modificationObservable;
    private SerializationDirector serializerDirector;
    private LanguageInfo lookup;
    private PreferencesDirector preferencesDirector;
    private FileChooserAssistant fileChooserAssistant;
    private ProgressOverlord progressOverlord;
    private LanguageFontRelations languageFontRelations;
    private JDialog dialog;
    private NodeImageAssociationControl control;
    private SystemSession systemSession;
    /**
     * Fixed key handed out by getDescriptorKey; nothing in this class changes it.
     */
    private String descriptorKey = "event-descriptor.association-edit";

    public String getDescriptorKey() {
        return descriptorKey;
    }

    public NodeImageAssociationControlDialog(JFrame parent, ViewDirector viewDirector, ModificationObservable modificationObservable, SerializationDirector serializerDirector, LanguageInfo lookup, PreferencesDirector preferencesDirector, FileChooserAssistant fileChooserAssistant, LanguageFontRelations languageFontRelations, SystemSession systemSession) {
        this.parent = parent;
        this.viewDirector = viewDirector;
        this.modificationObservable = modificationObservable;
        this.serializerDirector = serializerDirector;
        this.lookup = lookup;
        this.preferencesDirector = preferencesDirector;
        this.fileChooserAssistant = fileChooserAssistant;
        this.languageFontRelations = languageFontRelations;
        this.systemSession = systemSession;
    }

    private void setupUI() {
        // Guard so the dialog, control, progress overlord and F-key bindings are created once;
        // later calls to show reuse them, which Swing allows after dispose.
        if (dialog != null) return;
        // Modal, so the setVisible call in show does not return until the dialog is hidden or
        // disposed.
        dialog = new JDialog(parent, true);
        Element root = new Element("Root");
        control = new NodeImageAssociationControl(dialog, this, lookup, root, viewDirector, serializerDirector, preferencesDirector, fileChooserAssistant, languageFontRelations);
        progressOverlord = new ProgressOverlord();
        // The overlord reports to this object as its ProgressUpdate, but update ignores every
        // report.
        progressOverlord.initialize(this);
        // The close button does nothing by itself; the listener routes it to close() so the
        // zone-detection listener is removed before the dialog is disposed.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        // Must run after the dialog exists, since the method returns early when dialog is null.
        attachFKeySelectedAssociationChangeTraversal();
    }


    /**
     * This method is called when a control needs to be edited.
     *
     * @param control The control to edit.
     * @param view    the view that the control is in.
     * @return true if we can edit the given control.
     */
    public boolean edit(Control control, View view) {
        // Anything other than an ImageControl inside a GraphicView is declined with false and
        // nothing is shown.
        if (!(view instanceof GraphicView) || !(control instanceof ImageControl)) return false;
        show((ImageControl) control, (GraphicView) view);
        return true;
    }

    /**
     * This method is called when a control needs to be edited.
     *
     * @param control The control to edit.
     * @param view    the view that the control is in.
     * @param point   the point (in view coordinates) over which this edit was initiated.
     * @return true if we can edit the given control.
     */
    public boolean edit(Control control, View view, Point point) {
        // The point is ignored; editing does not depend on where it was started.
        return edit(control, view);
    }

    public void show(ImageControl control, GraphicView view) {
        setupUI();
        // Gives the image control a map for this view before the editor is initialised, so the
        // overlord and title have one to work with.
        if (control.getImageMap() == null) control.createNewImageMap(view);

        this.control.initialize(control, view, systemSession, view.getLanguageFontRelation().getFont());
        this.control.aboutToShow(view);
        // Registered on every show; close removes it, so registrations do not pile up when the
        // dialog is shown again.
        this.control.getOverlord().addZoneDetectionTypeListener(this, true);
        setDialogTitle();
        // The same panel is added on each show; Swing removes a component from its old parent when
        // it is added again, so it is not duplicated.
        dialog.getContentPane().add(this.control.getMainPanel());
        restorePosition();
        // Blocks here while the user edits; every line below runs only after the dialog has
        // closed.
        dialog.setVisible(true);
        // Dispose does not reset the bounds, so the closed dialog still reports the size and
        // location the user left it at.
        savePreferences();
        this.control.closing();
        control.renderPreview(view);
        // Observers are always told that traits, bounds and location changed, with this editor as
        // the source, whether or not the user changed anything.
        modificationObservable.viewChange(view, this);
        EntityModificationHint hint = new EntityModificationHint();
        hint.addHint(Hint.TraitChanged);
        hint.addHint(Hint.BoundaryChanged);
        hint.addHint(Hint.LocationChanged);
        modificationObservable.notifyChange(control, view, this, hint);
    }

    /**
     * Each of the four keys defaults to -1, and the saved bounds are used only when all four are
     * present. Otherwise, for example on the first run, the dialog takes the parent frame's size
     * and location.
     */
    private void restorePosition() {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        int x = prefs.getInt("color-map-x", -1);
        int y = prefs.getInt("color-map-y", -1);
        int width = prefs.getInt("color-map-width", -1);
        int height = prefs.getInt("color-map-height", -1);

        if (x != -1 && y != -1 && width != -1 && height != -1) {
            dialog.setSize(width, height);
            dialog.setLocation(x, y);
        } else {
            dialog.setSize(parent.getSize());
            dialog.setLocation(parent.getLocation());
        }
    }

    private void savePreferences() {
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        prefs.putInt("color-map-x", dialog.getLocation().x);
        prefs.putInt("color-map-y", dialog.getLocation().y);

        // Width and height are stored only when positive, so a zero size never overwrites a usable
        // one. Location is always stored, so a missing size makes restorePosition fall back to the
        // parent bounds.
        if (dialog.getSize().width > 0) {
            prefs.putInt("color-map-width", dialog.getSize().width);
        }

        if (dialog.getSize().height > 0) {
            prefs.putInt("color-map-height", dialog.getSize().height);
        }
    }

    private void setDialogTitle() {
        String title = lookup.getText("image-association.title");
        // With a map loaded the title becomes the looked-up text, then " - ", then the map's
        // original source image name.
        if (control.getOverlord().getImageMap() != null)
            title = title + " - " + control.getOverlord().getImageMap().getOriginalSourceImageName();
        dialog.setTitle(title);
    }

    public void close() {
        control.getOverlord().removeZoneDetectionTypeListener(this);
        dialog.dispose();
    }

    /**
     * Does nothing; this editor has nothing to save.
     */
    public void save(Component parent) {

    }

    /**
     * Returns false if and only if this editor has not modified any state in potentially
     * any view.
     *
     * @return false if this editor has not modified any state in potentially any views.
     */
    public boolean isDocumentModified() {
        // Always false, matching save, which has nothing to write.
        return false;
    }

    public void newImage(File file) {

    }

    public void addViewObserver(ViewObserver viewObserver) {
        viewDirector.addViewObserver(viewObserver);
    }

    public ProgressOverlord getProgressOverlord() {
        return progressOverlord;
    }

    /**
     * Progress reports are ignored.
     */
    public void update(LengthyOperationProgressUpdate update) {
    }

    /**
     * F3 selects the previous association and F4 the next. WHEN_IN_FOCUSED_WINDOW makes the keys
     * work whichever child of the dialog holds focus.
     */
    private void attachFKeySelectedAssociationChangeTraversal() {
        if (dialog == null) return;
        JRootPane rootPane = dialog.getRootPane();
        rootPane.registerKeyboardAction(
                new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        control.selectPreviousAssociation();
                    }
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW
        );
        rootPane.registerKeyboardAction(
                new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        control.selectNextAssociation();
                    }
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW
        );
    }

    /**
     * Changes are ignored; the listener registration in show has no visible effect in this class.
     */
    public void zoneDetectionTypeChanged(ZoneDetectionType zoneDetectionType) {
    }
}
