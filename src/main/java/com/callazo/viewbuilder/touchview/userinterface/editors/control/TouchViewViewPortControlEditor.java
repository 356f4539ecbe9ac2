/*
 * Swing editor for a ViewPortControl, used when the selected control is a viewport or when a
 * viewport screen is the view's active container; in that second case it edits the parent control
 * that holds the screen. Width and height sliders send sizes straight to the actuator through
 * ViewPortSizeChangeListener. Background and border changes go through valuesChanged to save,
 * which also renders a preview. Sizing and the close button only become active while the viewport
 * screen is open. Listeners are detached while load fills the panels.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ViewPortControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.viewport.ViewPortControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.viewport.ViewPortScreen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor panel for {@link ViewPortControl}
 */
public class TouchViewViewPortControlEditor extends BasicEditorAbstract implements CloseScreenEditor
{
    private ViewPortControlEditActuator editActuator;
	private BackgroundAndBorderPanel backgroundAndBorderPanel = new BackgroundAndBorderPanel();
    private DimensionSliderPanel sliderPanels = new DimensionSliderPanel();

    // view containing the control
    private TouchViewAdapter view;
    private TouchViewControlAdapter control;

	private JPanel mainPanel;

    // The active screen showing the viewport controls
    private ViewPortScreen viewPortScreen;
	private ViewPortSizeChangeListener viewPortSizeChangeListener;
	/**
	 * Replaced on each load inside a viewport so that it acts on the current view.
	 */
	private CloseViewPortListener closeViewPortListener;

	private JButton closeViewPortButton;

	/**
	 * @param editActuator the actuator for the editor
	 * @param languageInfo the locale language of the app
	 */
	public TouchViewViewPortControlEditor(ViewPortControlEditActuator editActuator,
                                          LanguageInfo languageInfo) {
		super(languageInfo);
		this.editActuator = editActuator;
	}

	@Override
	public void initialize()
	{
		// Created before createPanel, which sets its text; it is not placed in the panel here but
		// handed out by getCloseButton.
		closeViewPortButton = new JButton();
		mainPanel = createPanel(getLanguageInfo());
		// Created here but attached only in addListeners during a load.
		viewPortSizeChangeListener = new ViewPortSizeChangeListener();
		setInitialized();
	}

	@Override
	public Class getEditClass() {
		return ViewPortControl.class;
	}

	@Override
	public Object getEditedObject() {
		return control;
	}

	@Override
	public void valuesChanged(Object source) {
		// Updates the panel's state first so that save reads the current color and border choice.
		backgroundAndBorderPanel.updateControlState();
		save();
	}

	@Override
	public void save() {
        this.editActuator.updateBackgroundColor(backgroundAndBorderPanel.getBackgroundColor(), control, this, view);
		this.editActuator.setBorderEnabled(backgroundAndBorderPanel.isBorderEnabled(), control, this, view);
        // The preview is rendered after both the color and the border are applied.
        this.editActuator.renderPreview(control, view);
    }

    @Override
    public boolean load(Object editClass, View _owningView, BasicEditor rootEditor) {
        if (editClass instanceof TouchViewControlAdapter) {
			// The cast happens before any check, so the owning view must be a TouchViewAdapter
			// even when the load is rejected.
			view = (TouchViewAdapter) _owningView;
			TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter) editClass;

			// Accepted either when the control is a viewport or when the active container is a
			// viewport screen, whatever the selected control is.
			if (controlAdapter.getControlClass() == ViewPortControl.class || activeContainerIsViewPort(view)) {
				findViewPortAndParent(controlAdapter, view, activeContainerIsViewPort(view));
				// Fails when no parent control holds the screen; viewPortScreen and view have
				// already been overwritten by then.
				if (control == null) {return false;}

				// Detached before the slider values are set, so setting them does not push a size
				// update to the actuator.
				removeListeners();
				// The maximum is derived by the screen from the whole view's size.
				sliderPanels.setMaxSize(viewPortScreen.getMaxSize(new Size(view.getSize())));
				sliderPanels.setSize(viewPortScreen.getSize());

				ViewPortControl viewPortControl = (ViewPortControl) control.getTouchViewControl();
                backgroundAndBorderPanel.setBackgroundColor(viewPortControl.getViewPortScreen().getBackgroundAsColor());
				backgroundAndBorderPanel.setBorderEnabled(viewPortControl.getBorderEnabled());
				// A transparent background is allowed only for CUSTOM view types.
				backgroundAndBorderPanel.setAllowTransparentBackground(view.getType() == TouchViewType.CUSTOM);
				configureControls(view);
				addListeners();
				return true;
			}
        }

        return false;
    }

	public JPanel createPanel(LanguageInfo languageInfo)
	{
		JPanel viewPortPanel = new JPanel();
		viewPortPanel.setAlignmentY(0.0F);
		viewPortPanel.setLayout(new BoxLayout(viewPortPanel, BoxLayout.Y_AXIS));
        viewPortPanel.add(sliderPanels.createWidthSlider(languageInfo));
        viewPortPanel.add(Box.createVerticalStrut(15));
        viewPortPanel.add(sliderPanels.createHeightSlider(languageInfo));
        viewPortPanel.add(Box.createVerticalStrut(10));
        viewPortPanel.add(backgroundAndBorderPanel.createColorPanel(languageInfo));
		viewPortPanel.add(Box.createVerticalGlue());

		closeViewPortButton.setText(languageInfo.getText("touchview.viewport.close"));
		closeViewPortButton.setAlignmentX(0.5F);
		viewPortPanel.setBorder(BorderFactory.createEmptyBorder(10,10,20,10));
		return viewPortPanel;
	}

	// Finds the viewport screen and control, and the parent control that contains the viewport control
	private void findViewPortAndParent(TouchViewControlAdapter controlAdapter, TouchViewAdapter view, boolean containerIsViewPort) {
		// Inside the screen, the active container is the screen and the edited control is its
		// parent. Otherwise the screen comes from the selected viewport control itself.
		if (containerIsViewPort) {
			viewPortScreen = (ViewPortScreen) view.activeControlContainer();
			control = view.findControlContainerParent(viewPortScreen);
		} else {
			viewPortScreen = ((ViewPortControl) controlAdapter.getTouchViewControl()).getViewPortScreen();
			control = controlAdapter;
		}
	}

	private void configureControls(TouchViewAdapter owningView) {
		Boolean isContainerAViewPort = activeContainerIsViewPort(owningView);

		if (isContainerAViewPort) {
			// Drops the listener from an earlier load before adding the new one, so one click
			// triggers only one close.
			closeViewPortButton.removeActionListener(closeViewPortListener);
			closeViewPortListener = new CloseViewPortListener(owningView);
			closeViewPortButton.addActionListener(closeViewPortListener);
		}

		closeViewPortButton.setVisible(isContainerAViewPort);
        // Sliders are editable only while the viewport screen is the active container.
        sliderPanels.setEnabled(isContainerAViewPort);
	}

	private boolean activeContainerIsViewPort(TouchViewAdapter touchViewAdapter) {
		return touchViewAdapter.activeControlContainer().isType(ControlContainerType.viewPort);
	}

	/**
	 * The adjusting flag lets the actuator tell an ongoing drag from a finished one. The same size
	 * is then written back to the sliders.
	 */
	private void updateViewPortSize(boolean valueIsAdjusting) {
		sliderPanels.updateControlState();
		Size newSize = sliderPanels.getSize();
		editActuator.updateViewPortSize(newSize, valueIsAdjusting, viewPortScreen, control, this, view);
		sliderPanels.setSize(newSize);
	}

	@Override
	public JComponent getInterface() {
		return mainPanel;
	}

	@Override
	public String getHelp() {
		return null;
	}

	@Override
	public View getView() {
		return view;
	}

	private void addListeners() {
		sliderPanels.addValueChangeListener(this.viewPortSizeChangeListener);
		backgroundAndBorderPanel.addValueChangeListener(valueChangeListener);
	}

	private void removeListeners()
	{
		this.sliderPanels.removeValueChangeListener(this.viewPortSizeChangeListener);
		backgroundAndBorderPanel.removeValueChangeListener(valueChangeListener);
	}

	@Override
    public JButton getCloseButton()
	{
		return this.closeViewPortButton;
	}

	private class CloseViewPortListener implements ActionListener {
		private TouchViewAdapter owningView;

		public CloseViewPortListener(TouchViewAdapter _owningView) {
			this.owningView = _owningView;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Makes the view's current active screen active again, acting on the view captured at
			// load time.
			owningView.makeActiveScreen(owningView.activeScreen());
		}
	}

	private class ViewPortSizeChangeListener implements  ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			// Casts the event source to JSlider, so this listener may only be attached to sliders.
			updateViewPortSize(((JSlider) e.getSource()).getValueIsAdjusting());
		}
	}
}
