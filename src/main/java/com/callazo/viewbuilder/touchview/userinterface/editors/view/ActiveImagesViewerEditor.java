package com.callazo.viewbuilder.touchview.userinterface.editors.view;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.NoTokenSaveEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.userinterface.editors.image.ActiveImageSelectionEditor;

import javax.swing.BoxLayout;

/**
 * This is an editor that allows viewing the images for active image
 * controls.
 */
public class ActiveImagesViewerEditor extends BasicEditorAbstract implements
		NoTokenSaveEditor {
	private ActiveImageSelectionEditor activeImageSelectionEditor;
	private CustomTouchViewAdapter customTouchViewAdapter;

	/**
	 * Constructor
	 * 
	 * @param languageInfo
	 */
	public ActiveImagesViewerEditor(LanguageInfo languageInfo) {
		super(languageInfo);
		// The sub editor is built once here, so it exists before any load() call uses it.
		init(); // Initialize this instance.
	}

	/**
	 * Initializes this instance.
	 */
	private void init() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS)); // Create layout.

		// Create editor for top sub panel containing list of assigned images
		// for the view.
		activeImageSelectionEditor = new ActiveImageSelectionEditor(
				languageInfo, ActiveImageSelectionEditor.Type.Viewer);

		// Add sub editor.
		add(activeImageSelectionEditor.getEditor());
	}

	/**
	 * Initialize.
	 * 
	 * Nothing to do here.
	 */
	@Override
	public void initialize() {
		// Nothing to do here.
	}

	/**
	 * Get the class that this editor is supposed to edit
	 * 
	 * @return the CustomTouchViewAdapter class.
	 */
	@Override
	public Class getEditClass() {
		return CustomTouchViewAdapter.class;
	}

	/**
	 * Get the object being edited.
	 * 
	 * @return The custom touch view adapter.
	 */
	@Override
	public Object getEditedObject() {
		// Null until load() has accepted a CustomTouchViewAdapter.
		return customTouchViewAdapter;
	}

	/**
	 * Saves the edited values without an undo/redo token.
	 * 
	 * @return false always; nothing is saved here.
	 */
	@Override
	public boolean saveWithNoUndoRedoToken() {
		// This editor only displays images, so there is never anything to persist and the result
		// is always false.
		return false;
	}

	/**
	 * Called when values in the editor fields have changed.
	 * 
	 * @param source
	 *            of the change. This can be a field or a control.
	 */
	@Override
	public void valuesChanged(Object source) {
		// Nothing to do here.
	}

	/**
	 * Saves by calling saveWithNoUndoRedoToken().
	 */
	@Override
	public void save() {
		// The result is discarded; save() does nothing beyond the no-token path.
		saveWithNoUndoRedoToken();
	}

	/**
	 * String resource key used to obtain the localized title text displayed in
	 * the editor tab.
	 * 
	 * @return the resouce key.
	 */
	@Override
	public String getTitleResourceKey() {
		return "touchview.active-images.title";
	}

	/**
	 * Load the edited view into this editor.
	 * 
	 * @param editObject
	 *            the object being edited.
	 * @param owningView
	 *            the parent view of this editor.
	 * @param rootEditor
	 *            the top level BasicEditor that this object is a sub editor of.
	 * @return true if the edit object is a CustomTouchViewAdapter, false
	 *         otherwise.
	 */
	@Override
	public boolean load(Object editObject, View owningView,
			BasicEditor rootEditor) {
		// Any other object leaves the previously loaded adapter in place and is reported as not
		// loaded.
		if (editObject instanceof CustomTouchViewAdapter) {
			this.customTouchViewAdapter = (CustomTouchViewAdapter) editObject;

			// Initialize the image panel with the edited view.
			activeImageSelectionEditor.initImagePanel(customTouchViewAdapter);

			// The image panel is initialized before returning, so a successful load always shows
			// the images of this adapter.
			return true;
		}

		return false;
	}
}
