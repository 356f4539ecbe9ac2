/*
 * Builds one row for width and one for height. Each row holds a label, a read-only field echoing
 * the value, and a slider between min and max labels, and the two slider values are exposed as a
 * Size. createWidthSlider and createHeightSlider must both run first, because every other method
 * reads the sliders and fields they create. setSize updates the fields directly, but after the
 * user drags a slider they change only when updateControlState is called.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.Size;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class DimensionSliderPanel {

	/**
	 * The value fields are sized to fit three digits of text.
	 */
	private static final String LARGEST_TEXT_VALUE = "999";

	JSlider widthSlider;
	JSlider heightSlider;
	JTextField currentWidthField;
	JTextField currentHeightField;

	@NotNull
	public Size getSize() {
		return new Size(getWidth(), getHeight());
	}

	/**
	 * Width is set before height, and each slider fires its change listeners only when its value
	 * actually changes.
	 */
	public void setSize(@NotNull Size size) {
		setWidth(size.getWidth());
		setHeight(size.getHeight());
	}

	/**
	 * Each range becomes 1 to the given maximum. The slider model pulls a larger current value
	 * down to fit, so a width of 300 with a max of 200 becomes 200, but the text field keeps
	 * showing 300 until updateControlState.
	 */
	public void setMaxSize(@NotNull Size max) {
		widthSlider.setMinimum(1);
		widthSlider.setMaximum(max.getWidth());
		heightSlider.setMinimum(1);
		heightSlider.setMaximum(max.getHeight());
	}

	public JPanel createWidthSlider(@NotNull LanguageInfo languageInfo) {
		widthSlider = new JSlider();
		currentWidthField = new ViewBuilderTextField();
		return createSliderPanel(widthSlider, currentWidthField, "touchview.viewport.width", languageInfo);
	}

	public JPanel createHeightSlider(@NotNull LanguageInfo languageInfo) {
		heightSlider = new JSlider();
		currentHeightField = new ViewBuilderTextField();
		return createSliderPanel(heightSlider, currentHeightField, "touchview.viewport.height", languageInfo);
	}

	private JPanel createSliderPanel(JSlider slider, JTextField currentValueField, String labelKey, LanguageInfo languageInfo) {
		JPanel controlPanel = new JPanel();
		controlPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
		// A fresh JSlider has the range 0 to 100 with value 50, so the field shows 50 until a size
		// is set.
		currentValueField.setText(String.valueOf(slider.getValue()));
		currentValueField.setEditable(false);
		BasicEditorAbstract.sizeField(currentValueField);

		controlPanel.add(new JLabel(languageInfo.getText(labelKey)));
		controlPanel.add(Box.createHorizontalStrut(5));
		controlPanel.add(currentValueField);
		controlPanel.add(Box.createHorizontalStrut(5));
		controlPanel.add(new JLabel(languageInfo.getText("touchview.viewport.min")));
		controlPanel.add(slider);
		controlPanel.add(new JLabel(languageInfo.getText("touchview.viewport.max")));

		// Runs after sizeField, so the minimum, preferred and maximum sizes set here are the ones
		// in effect.
		setFieldSize(currentValueField);

		return controlPanel;
	}

	private void setFieldSize(JComponent component) {
		// Example: if "999" measures 20 pixels in the field's font, the field is 25 pixels wide
		// and of standard height.
		Dimension minimumFieldSize = new Dimension(BasicEditorAbstract.getWidthForText(LARGEST_TEXT_VALUE, component) + 5, BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT);
		component.setMinimumSize(minimumFieldSize);
		component.setPreferredSize(minimumFieldSize);
		component.setMaximumSize(minimumFieldSize);
	}

	public void setEnabled(boolean enabled) {
		heightSlider.setEnabled(enabled);
		widthSlider.setEnabled(enabled);
	}

	public void updateControlState() {
		// Copies both slider values into their read-only fields, the only refresh they get after
		// user drags.
		int height = heightSlider.getValue();
		int width = widthSlider.getValue();
		currentHeightField.setText(String.valueOf(height));
		currentWidthField.setText(String.valueOf(width));
	}

	public void addValueChangeListener(@NotNull ChangeListener valueChangeListener) {
		widthSlider.addChangeListener(valueChangeListener);
		heightSlider.addChangeListener(valueChangeListener);
	}

	public void removeValueChangeListener(@NotNull ChangeListener valueChangeListener) {
		widthSlider.removeChangeListener(valueChangeListener);
		heightSlider.removeChangeListener(valueChangeListener);
	}

	private int getWidth() {
		return widthSlider.getValue();
	}

	private void setWidth(int width) {
		// The check skips redundant work, so the field text changes here only when the value
		// differs.
		if (getWidth() != width) {
			widthSlider.setValue(width);
			widthSlider.updateUI();
			currentWidthField.setText(String.valueOf(width));
		}
	}

	private int getHeight() {
		return heightSlider.getValue();
	}

	private void setHeight(int height) {
		if (getHeight() != height) {
			heightSlider.setValue(height);
			heightSlider.updateUI();
			currentHeightField.setText(String.valueOf(height));
		}
	}

}
