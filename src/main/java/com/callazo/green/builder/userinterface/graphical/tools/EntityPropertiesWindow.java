/*
 * A floating properties window that follows the builder's selection and shows the editor for the
 * focused control, or a centered "no properties" label when there is none. Selection, active-view
 * and language callbacks lead either into selectionChanged or into reloading currentEditor.
 * selectionChanged saves the outgoing editor, asks the editor librarian for a new one and grows
 * the window toward its preferred height within the screen. entityCreated marks a control so that
 * its next selection moves keyboard focus into the editor's first text field. Position and size
 * are read from user Preferences when the window is built and written back by storeState.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.EntityModificationObserver;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.selection.SelectionObserver;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.DimmerListener;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.PreferencesModifiedObserver;
import com.callazo.green.builder.userinterface.graphical.PropertiesWindow;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.ControlEditorLibrarian;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.ActiveLanguageChangeObserver;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.AggregateControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

/**
 * The Component Properties Editor
 */
public class EntityPropertiesWindow 
extends PropertiesWindow
implements SelectionObserver, ViewObserver, EntityModificationObserver,
    PreferencesModifiedObserver, ActiveLanguageChangeObserver {
     
    /**
     * Default window size, used by restoreState when nothing is stored or a stored dimension is
     * under 50.
     */
    public final static int ENTITY_PROPERTIES_WIDTH = 354;
    public final static int ENTITY_PROPERTIES_HEIGHT = 369;

    /** The currently loaded editor. */
    private BasicEditor currentEditor = null;
    
    /**
     * The single panel passed to setPropertyPanel; its content is replaced on every selection
     * change.
     */
    private EntityPropertiesPanel entityPropertiesPanel = new EntityPropertiesPanel();

    /**
     * Shown when the selection is not a Control or no editor is found; its label is added once in
     * setupDefaultInterface, which needs lookup assigned first.
     */
    private JPanel defaultEditorInterface = new JPanel();
 
    private LanguageInfo lookup = null;
    
    private ControlEditorLibrarian editorLibrarian;
    
    /**
     * Set by entityCreated and cleared at the start of every selectionChanged, so it only affects
     * the first selection after a creation.
     */
    private Entity newlyCreatedEntity;
    
    /**
     * Used when a wanted height exceeds the screen; for example, a 1080-pixel screen gives 756.
     */
    private static final double MAX_SCREEN_PERCENTAGE = 0.7;

    @Override    
    public void entityPropertyTransparencyModified(boolean newValue ) {
        // Passes the preference change to the DimmerListener created in the constructor.
        listener.transparencyModified(newValue);
    }

    
    /** Constructor */
    public EntityPropertiesWindow(JFrame owner, ViewDirector viewDirector, LanguageInfo lookup, PreferencesContainer preferences, ControlEditorLibrarian editorLibrarian) {
        super(owner, lookup.getText("component.generic-window-title"), preferences);
        listener = new DimmerListener( this, preferences, "control-properties-window-transparency-enabled", "control-properties-window-transparency-delay");
        this.addWindowFocusListener(listener);
        viewDirector.addSelectionObserver(this);
        // Must be assigned before setupDefaultInterface and selectionChanged below, which read the
        // field.
        this.lookup = lookup;
        viewDirector.addViewObserver(this);
        setupDefaultInterface();
        preferences.getPreferencesDirector().addObserver(this);
        // Must be set before the selectionChanged call below, which asks it for a control editor.
        this.editorLibrarian = editorLibrarian;
            
        Entity focusedEntity = null;
        if (viewDirector.getActiveView() != null) {
            focusedEntity = viewDirector.getActiveView().getFocusedControl();
        }
        // Fills the panel from the current focus, or with the default label when there is no
        // active view, before restoreState sizes and shows the window.
        selectionChanged(viewDirector.getActiveView(), focusedEntity);
        restoreState();
    }

    private void setupDefaultInterface() {
        defaultEditorInterface.setLayout(new BorderLayout());
        defaultEditorInterface.add(
                new JLabel(
                        lookup.getText("component.no-properties-message"),
                        SwingConstants.CENTER
                ),
            BorderLayout.CENTER
        );
    }
    
    /**
     * The method to be implemented by the implementation. This is the observer 
     * pattern and is called by other objects to notify that their state has changed.
     * The observed classes and the arguments are what is important. 
     */
    @Override
    public void selectionChanged(@Nullable View view, @Nullable Entity newFocusedEntity) {
        // The cast throws ClassCastException for a non-Control entity; for a TouchViewAdapter the
        // view's own focused control replaces the argument.
        Control primarySelectedEntity = (Control) newFocusedEntity;
        if ( view instanceof TouchViewAdapter){
        	primarySelectedEntity = view.getFocusedControl();
        }
        
        // Identity comparison; the marker is cleared immediately so later reselection of the same
        // control does not steal focus again.
        boolean isNewlyCreatedControl = (primarySelectedEntity != null && primarySelectedEntity == newlyCreatedEntity);
        newlyCreatedEntity = null;
        
        JComponent editorInterface = defaultEditorInterface;
        String title = lookup.getText("component.generic-window-title");
        if (primarySelectedEntity instanceof Control) {
            // Have the editor save any data that's in progress.
            if (currentEditor != null) {
                // The outgoing editor is not saved when the new selection is an aggregate control
                // while the view has an active control container.
                if (selectedControlIsNotAnActiveContainer(view,
						primarySelectedEntity)) {
                	currentEditor.save();
				}
            }
            // A null result leaves the default label and generic title in place, and the previous
            // editor is no longer referenced.
            currentEditor = editorLibrarian.getControlEditor(primarySelectedEntity, view);
            if (currentEditor != null) {
                // load the found editor
                currentEditor.load(primarySelectedEntity, view, currentEditor);
                editorInterface = currentEditor.getInterface();
                title = primarySelectedEntity.getTitle(lookup);
            }
        } else {
            if (currentEditor != null) {
            	currentEditor.save();
            }
            currentEditor = null;
        }
        
        entityPropertiesPanel.setEditor(editorInterface, title);
        this.setPropertyPanel(entityPropertiesPanel);

        // Focus moves into the editor only for the control created just before this selection.
        if (isNewlyCreatedControl && currentEditor != null) {
            focusFirstComponent(currentEditor.getInterface());
        }
        
        // The height only grows to the preferred height, never shrinks, and width is kept; for
        // example, current 300 and preferred 450 on a 1080 screen gives 450, while preferred 1200
        // gives 756.
        if (currentEditor != null) {
            Dimension preferredSize = this.getPreferredSize();
            Dimension currentSize = this.getSize();
            
            double screenHeight = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
            
            double newHeight = currentSize.getHeight();
            if (currentSize.getHeight() < preferredSize.getHeight()) {
                newHeight = preferredSize.getHeight();
            }

            if (screenHeight < newHeight) {
                newHeight = screenHeight * MAX_SCREEN_PERCENTAGE;
            }
            
            if (newHeight != currentSize.getHeight()) {
                this.setSize(new Dimension(currentSize.width, (int) newHeight));
            }
        }
    }

	/**
	 * Tests whether the selected control is not an active container in the
	 * current view.
	 * 
	 * @param view
	 *            the Active viewTab
	 * @param selectedControl
	 *            the selected control
	 * @return false only if the selected control is an aggregate control while
	 *         the view has an active control container
	 */
	private boolean selectedControlIsNotAnActiveContainer(View view,
			Control selectedControl) {
		if (view instanceof TouchViewAdapter && selectedControl != null
				&& selectedControl instanceof TouchViewControlAdapter) {
			ControlContainer controlContainer = ((TouchViewAdapter) view)
					.activeControlContainer();
			TouchViewControlAdapter adapter = (TouchViewControlAdapter) selectedControl;
			TouchViewControl touchViewControl = adapter.getTouchViewControl();
			// Returns false only when the view has an active container and the wrapped control is
			// an AggregateControl.
			return (controlContainer == null || !(touchViewControl instanceof AggregateControl));
		}
		return true;
	}
    
    /**
     * Holds one editor interface at a time, since setEditor removes everything before adding, and
     * reports the title set with it.
     */
    class EntityPropertiesPanel extends JPanel implements PropertyPanel {
        private JComponent editorInterface = null;
        private String title = null;
        public EntityPropertiesPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        }
        public void setEditor(JComponent editor, String title) {
            this.removeAll();
            this.editorInterface = editor;
            this.title = title;
            this.add(editorInterface);
        }
        public JPanel getPanel() {  // at the moment this class is both a PropertyPanel AND a JPanel
            return this;
        }
        public String getTitle() {
            return title;
        }
    }

    /**
     * Update for when the focused entity isn't particularly important.
     */
    @Override
    public void activeViewChanged(View view) {
        // A null view clears the panel to the default label and saves any open editor.
        if (view == null) {
            selectionChanged(null, null);
        } else {
            selectionChanged(view, view.getFocusedControl());
        }
    }

    @Override
    public void viewOpened(View view) {
        // We don't care.
    }

    @Override
    public void viewClosed(View view) {
        // We don't care.
    }

    @Override
    public void viewSaved(View view) {
        // We don't care.
    }

    @Override
    public void entityCreated(Entity entity, View view, Object createdBy) {
        // Only records the entity; the focus move happens on the next selectionChanged.
        newlyCreatedEntity = entity;
    }

    @Override
    public void entityRemoved(List removedEntities, Object removedBy, View view) {
    }

    @Override
    public void entityModified(Entity entity, View view, Object changedBy, EntityModificationHint hint) {
        // Repaint-only changes never reload the editor.
        if (hint.isHintedAt(Hint.JustRepaintControl)) {
            return;
        }
        
        boolean continueCheckingIfLoadShouldOccur = false;
        
        // If this is a TouchViewAdapter and the load properties editor hint is on 
        // in the hint mask, we do the load.
        if (view instanceof TouchViewAdapter && hint.isHintedAt(Hint.LoadEntityPropertiesWindow)) {
            continueCheckingIfLoadShouldOccur = true;
        }

        // Outside touch views, changes made by the current editor itself are skipped so its own
        // edits do not trigger a reload of its fields.
        if(!continueCheckingIfLoadShouldOccur && !(view instanceof TouchViewAdapter)) {
            if (changedBy != currentEditor) {
                continueCheckingIfLoadShouldOccur = true;
            }
        }
        
        // The reload happens only when the modified entity is the one the editor holds; in a touch
        // view it also requires the LoadEntityPropertiesWindow hint.
        if (continueCheckingIfLoadShouldOccur && currentEditor != null && currentEditor.getEditedObject() == entity) {
            currentEditor.load(currentEditor.<Entity>getEditedObject(), view, currentEditor);
        }
    }

    @Override
    public void entitiesModified(List entityList, View view, Object changedBy, EntityModificationHint hint) {
        // Non-Entity elements are skipped, and the loop stops once the edited entity has been
        // handled, since only that entity can cause a reload.
        for (Object anEntityList : entityList) {
            if (!(anEntityList instanceof Entity)) {
                continue;
            }
            Entity entity = (Entity) anEntityList;
            entityModified(entity, view, changedBy, hint);
            if (currentEditor != null && currentEditor.<Entity>getEditedObject() == entity) {
                break;
            }
        }
    }

    @Override
    public void activeLanguageChanged(View view) {
        // Reloads only while the editor still edits the view's focused control, so texts appear in
        // the new language.
        if (currentEditor != null && currentEditor.<Entity>getEditedObject() == view.getFocusedControl()) {
            currentEditor.load(currentEditor.<Entity>getEditedObject(), view, currentEditor);
        }
    }
    
    public void restoreState() {
        // Uses the same node and keys as storeState.
        Preferences pref = Preferences.userNodeForPackage(getClass());
        int x = pref.getInt("component properties window x", 800);
        int y = pref.getInt("component properties window y", 660);

        // Always use the preferred settings rather than a minimum tied to the screen resolution.
        Dimension defaultWindowSize = new Dimension(ENTITY_PROPERTIES_WIDTH, ENTITY_PROPERTIES_HEIGHT);
        int width = pref.getInt("component properties window width", defaultWindowSize.width);
        int height = pref.getInt("component properties window height", defaultWindowSize.height);
        
        // Stored values under 50, such as a stored 0, fall back to the defaults.
        if (width < 50) {
            width = defaultWindowSize.width;
        }
        if (height < 50) {
            height = defaultWindowSize.height;
        }
        
        double screenHeight = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
        
        // For example, a stored 900 on a 768-pixel screen becomes 537.
        if (screenHeight < height) {
            height = (int) (screenHeight * MAX_SCREEN_PERCENTAGE);
        }

        this.setSize(width, height);
        this.setLocation(x, y);
        this.setVisible(true);
    }
    
    public void storeState() {
        Preferences pref = Preferences.userNodeForPackage(getClass());
        Point p = this.getLocation();
        Dimension size = this.getSize();
        pref.putInt("component properties window x", p.x);
        pref.putInt("component properties window y", p.y);
        // Non-positive sizes are not stored, so the previous value stays; location is written
        // every time.
        if (size.width > 0) {
            pref.putInt("component properties window width", size.width);
        }
        if (size.height > 0) {
            pref.putInt("component properties window height", size.height);
        }
    }
    
    private void focusFirstComponent(JComponent editorPanel) {
        final Component c = getFirstComponent(editorPanel);
        if (c != null) {
            // Deferred to the event queue so the request runs after the current event, once the
            // new editor interface is in place.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    c.requestFocus();
                }
            });
        }
    }
    
    /**
     * Depth-first search for the first JTextField or JTextArea, returning null if none exists.
     * Swing components are themselves Containers, so a JLabel is searched too, yields null and the
     * loop moves to the next sibling.
     */
    private Component getFirstComponent(Container container) {
        Component foundComponent = null;

        Component[] allComponents = container.getComponents();
        for (int index = 0; (foundComponent == null) && (index < allComponents.length); index++) {
            foundComponent = allComponents[index];
            if ( !(foundComponent instanceof JTextField) && 
                 !(foundComponent instanceof JTextArea)   ) {
                    if (foundComponent instanceof Container) {
                        foundComponent = getFirstComponent((Container) foundComponent);
                    } else {
                        foundComponent = null;
                    }
            }
        }
        
        return foundComponent;    
    }
}
