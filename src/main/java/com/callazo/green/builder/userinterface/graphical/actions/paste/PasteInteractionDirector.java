/*
 * Builds, once at construction, the list of paste interactions for the view types the view
 * librarian reports as supported, and hands them out as an array for PasteAction to index by view
 * type. Each interaction is given the paste actuator fetched for a view class and cast to the
 * actuator type that interaction expects. Each also shares the foundation's view director and the
 * language info. The touch view interactions are added as a group under a single support check
 * rather than one check per type.
 */
package com.callazo.green.builder.userinterface.graphical.actions.paste;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.actuators.BacviewPasteActuator;
import com.callazo.green.builder.foundation.actuators.GraphicPasteActuator;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBoxDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchPlusViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchPlusViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.CustomTouchViewPasteInteraction;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.EquipmentTouchViewPasteInteraction;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.SystemTouchViewPasteInteraction;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewPasteActuator;

import java.util.ArrayList;

/**
 * Builds the paste interactions for every supported view type.
 */
public class PasteInteractionDirector
{

	public PasteInteractionDirector(Foundation foundation, ToolBoxDirector toolBoxDirector, LanguageInfo languageInfo)
	{
		init(foundation, toolBoxDirector, languageInfo);
	}

	private void init(Foundation foundation, ToolBoxDirector toolBoxDirector, LanguageInfo languageInfo)
	{
		ViewLibrarian viewLibrarian = foundation.getViewLibrarian();
		// Unsupported types get no interaction, so pasting does nothing in views of those types.
		if(viewLibrarian.isViewSupported(GraphicView.class))
			pasteInteractionsList.add(new GraphicPasteInteraction(
					(GraphicPasteActuator)foundation.getActuatorsDirector().getPasteActuator(GraphicView.class),
					foundation.getViewDirector(), languageInfo));
		// Both BACview variants use the same interaction class and differ only in view type,
		// actuator and tool box.
		if(viewLibrarian.isViewSupported(BacviewView2.class))
			pasteInteractionsList.add(new BacviewPasteInteraction(BacviewView2.class,
					(BacviewPasteActuator)foundation.getActuatorsDirector().getPasteActuator(BacviewView2.class),
					toolBoxDirector.getToolBox(BacviewView2.class), foundation.getSerializationDirector(),
					foundation.getViewDirector(), languageInfo));
		if(viewLibrarian.isViewSupported(BacviewView1.class))
			pasteInteractionsList.add(new BacviewPasteInteraction(BacviewView1.class,
					(BacviewPasteActuator)foundation.getActuatorsDirector().getPasteActuator(BacviewView1.class),
					toolBoxDirector.getToolBox(BacviewView1.class), foundation.getSerializationDirector(),
					foundation.getViewDirector(), languageInfo));
		// The express view reuses the actuator fetched for GraphicView, but is registered under
		// ExpressAreaView so PasteAction finds it for those views.
		if(viewLibrarian.isViewSupported(ExpressAreaView.class))
			pasteInteractionsList.add(new ExpressPasteInteraction(
					(GraphicPasteActuator)foundation.getActuatorsDirector().getPasteActuator(GraphicView.class),
					ExpressAreaView.class, foundation.getViewDirector(), languageInfo));

		// See if user can edit any of the touchview flavors
		if (viewLibrarian.isTouchViewTypeSupported())
		{
			// Five touch interactions are added together when touch views are supported; the
			// equipment and system interaction classes are each used for a plain and a plus
			// adapter.
			pasteInteractionsList.add(new EquipmentTouchViewPasteInteraction(EquipmentTouchViewAdapter.class,
					(TouchViewPasteActuator)foundation.getActuatorsDirector().getPasteActuator(EquipmentTouchViewAdapter.class),
					foundation.getViewDirector(), languageInfo));
			pasteInteractionsList.add(new EquipmentTouchViewPasteInteraction(EquipmentTouchPlusViewAdapter.class,
					(TouchViewPasteActuator)foundation.getActuatorsDirector().getPasteActuator(EquipmentTouchPlusViewAdapter.class),
					foundation.getViewDirector(), languageInfo));
			pasteInteractionsList.add(new SystemTouchViewPasteInteraction(SystemTouchViewAdapter.class,
					(TouchViewPasteActuator)foundation.getActuatorsDirector().getPasteActuator(SystemTouchViewAdapter.class),
					foundation.getViewDirector(), languageInfo));
			pasteInteractionsList.add(new SystemTouchViewPasteInteraction(SystemTouchPlusViewAdapter.class,
					(TouchViewPasteActuator)foundation.getActuatorsDirector().getPasteActuator(SystemTouchPlusViewAdapter.class),
					foundation.getViewDirector(), languageInfo));
			// Unlike the four above, this one is given no view class argument.
			pasteInteractionsList.add(new CustomTouchViewPasteInteraction(
					(TouchViewPasteActuator)foundation.getActuatorsDirector().getPasteActuator(CustomTouchViewAdapter.class),
					foundation.getViewDirector(), languageInfo));
		}

	}

	/**
	 * Although declared after init, this initializer runs before the constructor body, so init
	 * adds to an already created empty list.
	 */
	private ArrayList<PasteInteraction> pasteInteractionsList = new ArrayList<PasteInteraction>();


	public PasteInteraction[] getPasteInteractions()
	{
		// The array is sized exactly, so toArray fills and returns it; each call returns a new
		// array, and changing it does not change the list.
		PasteInteraction[] pasteInteractions = new PasteInteraction[pasteInteractionsList.size()];

		return pasteInteractionsList.toArray(pasteInteractions);
	}
}
