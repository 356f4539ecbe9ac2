/*
 * Base for touch view editors that holds the path factory passed at construction and offers two
 * helpers: turning a path string into a Path through that factory, and filling a
 * ValidateableComboBox with link targets. The combo filler builds a list whose first entry pairs
 * the label "<no link>" with a null screen. It then appends each linkable screen of the view,
 * skipping the active screen unless global selection is asked for, and installs the list as a new
 * model. initialize only marks the editor as initialized.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

public abstract class AbstractBasicTouchViewEditor extends BasicEditorAbstract {

	protected PathFactory pathFactory;

	public AbstractBasicTouchViewEditor(LanguageInfo languageInfo, PathFactory pathFactory) {
		super(languageInfo);
		this.pathFactory = pathFactory;
	}

	public void initialize() {
		setInitialized();
	}

	protected Path createPath(String pathValue, TouchViewAdapter touchViewAdapter) {
		return pathFactory.createPath(pathValue, touchViewAdapter);
	}

	protected void populateViewScreensTo(ValidateableComboBox comboBox, TouchViewAdapter view) {
		// Defaults to leaving the view's active screen out of the choices.
		populateViewScreensTo(comboBox, view, false);
	}
	
	@SuppressWarnings("unchecked")
	protected void populateViewScreensTo(ValidateableComboBox comboBox, TouchViewAdapter view, boolean globalScreenSelection) {
		List<ComboBoxItemDTO<Screen>> screens = new ArrayList<ComboBoxItemDTO<Screen>>();

		addNoLinkedScreenValue(screens);
		addInactiveScreensFrom(view, screens, globalScreenSelection);

		// A new DefaultComboBoxModel replaces any previous one and selects its first item, so the
		// selection falls back to the "<no link>" entry at index 0.
		comboBox.setModel(new DefaultComboBoxModel(screens.toArray()));
	}

	private void addNoLinkedScreenValue(List<ComboBoxItemDTO<Screen>> screens) {
		// The null is held in a Screen variable so the ComboBoxItemDTO<Screen> constructor gets a
		// typed null, which stands for "no linked screen".
		Screen nullScreen = null;
		screens.add(new ComboBoxItemDTO<Screen>("<no link>", nullScreen));
	}

	private void addInactiveScreensFrom(TouchViewAdapter view,
			List<ComboBoxItemDTO<Screen>> screens, boolean globalScreenSelection) {
		for (Screen screen : view.getTouchView().getScreens()) {
			// Example: with linkable screens A (active), B and C, a false flag yields B and C,
			// while true yields A, B and C; screens that cannot be linked to are always skipped.
			if (screen.canBeLinkedTo() && (globalScreenSelection || !view.activeScreen().equals(screen))) {
				String screenName = screen.fetchDisplayName(view.getTouchView());
				screens.add(new ComboBoxItemDTO<Screen>(screenName, screen));
			}
		}
	}


}
