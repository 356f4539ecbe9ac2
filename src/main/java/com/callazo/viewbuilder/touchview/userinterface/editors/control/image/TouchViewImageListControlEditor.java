/*
 * Builds a Swing editor for an image list control, with a preview of the default image above a
 * panel of conditional images. The constructor only stores collaborators, so initialize() must run
 * before load(): init() creates the conditional panel and the bordered preview container that
 * load() reuses. Each load() detaches the listeners from the previously edited control and touch
 * view, attaches them to the new ones, builds a fresh preview panel and reloads the conditional
 * panel. The default image is selection index -1. Clicking the preview asks the actuator to select
 * -1, and selection changes reported by the control are mirrored into the preview highlight and
 * the conditional panel's button states.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.image;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ConditionalActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ImageListControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalsChangeListener;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ImageListControlBase;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewConditionalEditorDialog;
import com.callazo.viewbuilder.touchview.userinterface.editors.image.ImageResourceUserEditor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Editor for Image List controls
 */
public class TouchViewImageListControlEditor extends BasicEditorAbstract implements ConditionalsChangeListener
{
	private TouchViewAdapter touchViewAdapter;
	private TouchViewControlAdapter control;
	private ImageListControlBase imageListControl;
	private final JFrame parentFrame;
	private final ViewDirector viewDirector;
	private LanguageInfo languageInfo;
	private ImageResourceUserEditor imageResourceUserEditor;
	private ImageListControlActuator imageListControlActuator;
	private final CreationEditorDirector creationEditorDirector;
	private final PreferencesContainer preferences;
	private final ConditionalActuator conditionalActuator;
	private final TouchViewConditionalEditorDialog conditionalDialog;
	private final CustomConditionalFactory customConditionalFactory;

	private ConditionalImagePanel conditionalImagePanel;
	private JPanel imagePreviewBorderedPanel;
	private ImagePreviewPanel imagePreviewPanel;

	private BasicEditor rootEditor;
	private boolean hasInitialized = false;

	public TouchViewImageListControlEditor(final JFrame parentFrame, final ViewDirector viewDirector,
	                                       LanguageInfo languageInfo,
	                                       ImageListControlActuator imageListControlActuator,
	                                       CreationEditorDirector creationEditorDirector,
	                                       PreferencesContainer preferences,
	                                       ConditionalActuator conditionalActuator,
	                                       TouchViewConditionalEditorDialog conditionalDialog,
	                                       CustomConditionalFactory customConditionalFactory)
	{
		this.parentFrame = parentFrame;
		this.viewDirector = viewDirector;
		this.languageInfo = languageInfo;
		this.imageListControlActuator = imageListControlActuator;
		this.creationEditorDirector = creationEditorDirector;
		this.preferences = preferences;

		this.conditionalActuator = conditionalActuator;
		this.conditionalDialog = conditionalDialog;
		this.customConditionalFactory = customConditionalFactory;
	}

	/**
	 * Runs once, because initialize() guards it with hasInitialized. The image resource editor is
	 * looked up under getEditClass(), which is ImageListControlBase.class, and then cast. The
	 * director must therefore return an ImageResourceUserEditor for that class, or the cast
	 * throws.
	 */
	private void init()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		imageResourceUserEditor =
			(ImageResourceUserEditor) creationEditorDirector.getCreationEditor(getEditClass());

		conditionalImagePanel =
			new ConditionalImagePanel(this,
			                          imageResourceUserEditor,
			                          imageListControlActuator,
			                          languageInfo,
			                          conditionalActuator,
			                          conditionalDialog,
			                          customConditionalFactory);

		// The bordered container lives as long as the editor. Each load() empties it and adds a
		// new ImagePreviewPanel, inset by 5 pixels vertically and 6 horizontally.
		imagePreviewBorderedPanel = new JPanel();
		imagePreviewBorderedPanel.setLayout(new BoxLayout(imagePreviewBorderedPanel, BoxLayout.Y_AXIS));
		imagePreviewBorderedPanel.setBorder(BorderFactory.createEmptyBorder(5, 6, 5, 6));
	}

	public Class getEditClass()
	{
		return ImageListControlBase.class;
	}

	/**
	 * Returns the wrapped control, not the adapter. Until a load() has succeeded, control is null,
	 * so this throws NullPointerException.
	 */
	public Object getEditedObject()
	{
		return control.getTouchViewControl();
	}

	public void valuesChanged(Object source)
	{
	}

	public void save()
	{
	}

	/**
	 * Fired by the touch view this editor registered with in load(). It needs init() to have run,
	 * because conditionalImagePanel is created there.
	 */
	public void conditionalsChanged()
	{
		conditionalImagePanel.updateConditionalValues();
	}

	/**
	 * Returns false, leaving the editor empty, unless editClass is a TouchViewControlAdapter whose
	 * control is an ImageListControlBase.
	 */
	public boolean load(Object editClass, View owningView, BasicEditor rootEditor)
	{
		// Clearing the editor and the preview container first means a rejected load shows an empty
		// editor rather than the previous control.
		removeAll();
		this.rootEditor = rootEditor;

		imagePreviewBorderedPanel.removeAll();

		// The old control and view are detached before the new input is checked, so even a failed
		// load stops events from the previous control reaching this editor.
		if (imageListControl != null)
		{
			imageListControl.removeConditionalImagesChangeListener(myConditionalImagesChangeListener);
		}

		if (touchViewAdapter != null)
		{
			touchViewAdapter.getTouchView().removeConditionalsChangeListener(this);
		}

		if (!(editClass instanceof TouchViewControlAdapter) ||
		    !(((TouchViewControlAdapter) editClass).getTouchViewControl() instanceof ImageListControlBase))
		{
			validate();
			repaint();
			return false;
		}

		// The cast assumes owningView is a TouchViewAdapter whenever the control check has passed.
		touchViewAdapter = (TouchViewAdapter) owningView;
		touchViewAdapter.getTouchView().addConditionalsChangeListener(this);

		control = (TouchViewControlAdapter) editClass;

		imageListControl = (ImageListControlBase) control.getTouchViewControl();

		imageListControl.addConditionalImagesChangeListener(myConditionalImagesChangeListener);

		imagePreviewPanel = new ImagePreviewPanel(control,
		                                          imageListControl,
		                                          touchViewAdapter,
		                                          languageInfo.getText("editor.default-image"),
		                                          imageListControlActuator,
		                                          imageResourceUserEditor,
		                                          rootEditor);

		// If no conditional image is selected, the listener is called directly with selected -1
		// and unselected -2. For example, the new preview starts unselected, so the first branch
		// runs: the preview is highlighted and only the first button is enabled. The value -2 can
		// never match the unselected -1 test.
		if (imageListControl.getSelectedConditionalImageIndex() == -1)
		{
			myConditionalImagesChangeListener.conditionalImageSelectionChanged(imageListControl, -1, -2);
		}

		// Clicking the preview selects the default image through the actuator.
		imagePreviewPanel.setMouseListener(myMouseListener);
		imagePreviewBorderedPanel.add(imagePreviewPanel);

		// The resulting order, top to bottom, is: preview container, a 5-pixel strut, then the
		// conditional panel.
		add(imagePreviewBorderedPanel);
		add(Box.createVerticalStrut(5));

		conditionalImagePanel.load(control, touchViewAdapter, rootEditor);
		add(conditionalImagePanel);

		validate();
		repaint();

		return true;
	}

	/**
	 * Repeated calls do nothing, so the panels built by init() are never replaced.
	 */
	public void initialize()
	{
		if (hasInitialized)
		{
			return;
		}

		hasInitialized = true;

		init();
	}

	/**
	 * Only selection changes matter here. Add, remove and move events are deliberately ignored.
	 */
	private class MyConditionalImagesChangeListener implements ImageListControlBase.ConditionalImagesChangeListener
	{
		public void conditionalImageAdded(ImageListControlBase imageListControl, int currentIndex)
		{
			// we don't care about this for this class
		}

		public void conditionalImageRemoved(ImageListControlBase imageListControl, int originalIndex)
		{
			// we don't care about this for this class
		}

		public void conditionalImageMovedUp(ImageListControlBase imageListControl, int originalIndex, int newIndex)
		{
		}

		public void conditionalImageMovedDown(ImageListControlBase imageListControl, int originalIndex, int newIndex)
		{
		}

		public void conditionalImageSelectionChanged(ImageListControlBase imageListControl, int selectedIndex,
		                                             int unselectedIndex)
		{
			// Example: moving from the default image to conditional image 2 arrives as selected 2,
			// unselected -1. Because the preview is selected, the second branch clears its
			// highlight and enables all four buttons. The isSelected() checks skip redundant
			// updates. A change between two conditional images, such as 1 to 3, matches neither
			// branch.
			if (selectedIndex == -1 && !imagePreviewPanel.isSelected())
			{
				// default image was selected
				imagePreviewPanel.setSelected(true);
				conditionalImagePanel.enableButtons(true, false, false, false);
			}
			else if (unselectedIndex == -1 && imagePreviewPanel.isSelected())
			{
				// default image was unselected
				imagePreviewPanel.setSelected(false);
				conditionalImagePanel.enableButtons(true, true, true, true);
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so this listener exists before any
	 * load() call registers or removes it.
	 */
	private MyConditionalImagesChangeListener myConditionalImagesChangeListener = new MyConditionalImagesChangeListener();

	private class MyMouseListener extends MouseAdapter
	{
		/**
		 * Passes -1 along with the control, root editor and view from the latest load(). The
		 * actuator performs the actual selection change.
		 */
		public void mouseClicked(MouseEvent e)
		{
			// Set default image to be selected
			imageListControlActuator.setSelectedConditionalImageIndex(-1, control, rootEditor, touchViewAdapter);
		}
	}

	protected MyMouseListener myMouseListener = new MyMouseListener();
}
