/*
 * Creates the touch view controls for equipment views and prepares each one for the view it is
 * placed in. The constructor stores the injected factories and fills the active and hidden class
 * lists from the two static lists. getAppliedControlInstance gets a raw adapter from the base
 * class and then sets text-list defaults, language values, a style key chosen by exact class, and
 * a resource size for scrollable controls. getAppliedHeaderControlInstance maps a header aspect to
 * a header class and a fixed id and reuses that path. The palette list is a copy of the active
 * controls, with the hot spot removed for views that are not custom.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.hotspot.ScreenLinkHotSpotControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ScreenLinkImageListControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.ScrollableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.ScreenLinkTextFieldControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.ScreenLinkTextListControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListValueFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.viewport.ViewPortControl;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueInitializer;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleLibrarian;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component("EquipmentTouchViewControlFactory")
@Lazy
public class EquipmentTouchViewControlFactory extends TouchViewControlFactoryBase {

    /**
     * activeControls gets its own ArrayList copy, so later changes to it leave ACTIVE_CONTROLS
     * alone. hiddenControls, however, is the static list itself.
     */
    @Autowired
	public EquipmentTouchViewControlFactory(ControlAdapterFactory controlAdapterFactory, TextListValueFactory textListValueFactory) {
		super();

		this.controlAdapterFactory = controlAdapterFactory;
		this.textListValueFactory = textListValueFactory;

		activeControls = new ArrayList<Class>(ACTIVE_CONTROLS);
        hiddenControls = HIDDEN_CONTROLS;

    }

    /**
     * Raw fixed-size lists. The order here is the order in which getOrderedControlClassesFiltered
     * returns the classes.
     */
    private static final List ACTIVE_CONTROLS = Arrays.asList(new Class[]{
			ScreenLinkTextFieldControl.class,
			ScreenLinkImageControl.class,
			ScreenLinkImageListControl.class,
			ScreenLinkTextListControl.class,
			GQLCheckBoxControl.class,
			GQLRadioButtonControl.class,
			GQLNumberControl.class,
			GQLTimeControl.class,
			GQLDateControl.class,
			GQLDurationControl.class,
			GQLTextToggleControl.class,
			GQLMultiStateControl.class,
			ScreenLinkButtonControl.class,
			ViewPortControl.class,
			TableControl.class,
			OnOffAutoControl.class,
			SetpointControl.class,
			GQLPrimeValueControl.class,
			GQLTimeLocalOverrideControl.class,
			ScreenLinkHotSpotControl.class
	});
	
	/**
	 * Includes the header classes that getAppliedHeaderControlInstance creates.
	 */
	private static final List HIDDEN_CONTROLS = Arrays.asList(new Class[]{
			LabelControl.class,
			HeaderLabelControl.class,
  			GQLHeaderDateControl.class,
 			GQLHeaderTimeControl.class,
 			ScreenLinkImageHeaderControl.class
	});

	@Override
	public Control getAppliedHeaderControlInstance(Aspect.Type aspectType, TouchView touchView) {
		// For example, Aspect.Type.Date selects GQLHeaderDateControl with id "header2". Custom1
		// and Custom2 share one class but get distinct ids "header4" and "header5". Any other
		// aspect leaves controlClass null, and the method returns null.
		Class controlClass = null;
		String controlId = null;
		if (Aspect.Type.ScreenTitle == aspectType) {
			controlClass = HeaderLabelControl.class;
			controlId = "header1";
		}
		else if (Aspect.Type.Date == aspectType) {
			controlClass = GQLHeaderDateControl.class;
			controlId = "header2";
		}
		else if (Aspect.Type.Time == aspectType) {
			controlClass = GQLHeaderTimeControl.class;
			controlId = "header3";
		}
		else if (Aspect.Type.Custom1 == aspectType) {
			controlClass = ScreenLinkImageHeaderControl.class;
			controlId = "header4";
		}
		else if (Aspect.Type.Custom2 == aspectType) {
			controlClass = ScreenLinkImageHeaderControl.class;
			controlId = "header5";
		}
		if (controlClass != null) {
			// The class must be one the base factory can create, because the result is cast and
			// setId is called on it without a null check.
			TouchViewControlAdapter control = (TouchViewControlAdapter) getAppliedControlInstance(controlClass, touchView);
			// The fixed header id is set after creation and replaces whatever id the new instance
			// had.
			control.setId(controlId);
			return control;
		}
		return null;
	}


	@Override
	public Control getAppliedControlInstance(Class controlClass, TouchView touchView) {
		// A null adapter skips all the setup below and is returned as null.
		TouchViewControlAdapter newControlAdapter = (TouchViewControlAdapter) getControlInstance(controlClass);
		if (newControlAdapter != null) {
			TouchViewControl newTouchViewControl = newControlAdapter.getTouchViewControl();
			// The text-list default is built from the touch view's path type, so each new control
			// gets a value made for the view it is placed in.
			if (newTouchViewControl instanceof TextListControlBase)
				// Each EQUIPMENT TextList control maintains its own default value instance
				((TextListControlBase)newTouchViewControl).setDefaultValue(
						textListValueFactory.createTextListValue(touchView.getPathType()));
			// Initialize LanguageValues
			if (newTouchViewControl instanceof LanguageValueUser) {
				LanguageValueInitializer.initializeDefaultValueFor((LanguageValueUser) newTouchViewControl, touchView);
			}
			// Initialize Applied styles.
			if (newTouchViewControl instanceof StyleUser) {
				// These checks compare exact classes, not instanceof, so a subclass of any listed
				// class falls through to the left-aligned default. Four header classes share the
				// header style.
				Class newTouchViewControlClass = newTouchViewControl.getClass();
				// special handling
				if( newTouchViewControlClass == ScreenLinkButtonControl.class) {
					((StyleUser)newTouchViewControl).setStyleKey(StyleLibrarian.DEFAULT_CENTERED_STYLE_KEY);
				}
				else if( newTouchViewControlClass == GQLNumberControl.class) {
					((StyleUser)newTouchViewControl).setStyleKey(StyleLibrarian.DEFAULT_RIGHT_STYLE_KEY);
				}
				else if( newTouchViewControlClass == GQLPrimeValueControl.class) {
					((StyleUser)newTouchViewControl).setStyleKey(StyleLibrarian.PRIME_VALUE_XLARGE_STYLE_KEY);
				}
				else if (newTouchViewControlClass == HeaderLabelControl.class) {
					((StyleUser) newTouchViewControl).setStyleKey(StyleLibrarian.DEFAULT_HEADER_STYLE_KEY);
				}
				else if (newTouchViewControlClass == GQLHeaderDateControl.class) {
					((StyleUser) newTouchViewControl).setStyleKey(StyleLibrarian.DEFAULT_HEADER_STYLE_KEY);
				}
				else if (newTouchViewControlClass == GQLHeaderTimeControl.class) {
					((StyleUser) newTouchViewControl).setStyleKey(StyleLibrarian.DEFAULT_HEADER_STYLE_KEY);
				}
				else if (newTouchViewControlClass == ScreenLinkImageHeaderControl.class) {
					((StyleUser) newTouchViewControl).setStyleKey(StyleLibrarian.DEFAULT_HEADER_STYLE_KEY);
				}
				else {
					((StyleUser)newTouchViewControl).setStyleKey(StyleLibrarian.DEFAULT_LEFT_STYLE_KEY);
				}
			}
			// The resource size comes from the touch view's type, not from the control.
			if( newTouchViewControl instanceof ScrollableControl)
				((ScrollableControl)newTouchViewControl).setResourceSize(touchView.getType().getTouchViewResourceSize());
		}
		return newControlAdapter;
	}

    /**
     * Returns the active control classes as a List. The ScreenLinkHotSpotControl is kept
     * only for custom touch views and removed for all others.
     * @param touchView
     * @return
     */
	@Override
	public List getOrderedControlClassesFiltered(View touchView) {
		List orderedControlClasses;
		// A fresh list is made on each call, so the remove below changes neither activeControls
		// nor the static list. With the 20 classes set by the constructor, a view that is not
		// custom gets 19.
		orderedControlClasses  = new ArrayList<Class>(activeControls);
		if( !(touchView instanceof CustomTouchViewAdapter))
			orderedControlClasses.remove( ScreenLinkHotSpotControl.class );
        return orderedControlClasses;
    }

}
