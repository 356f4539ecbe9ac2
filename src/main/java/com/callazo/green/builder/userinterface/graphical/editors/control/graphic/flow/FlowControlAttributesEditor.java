/*
 * Places an alignment editor and a color editor on two tabs and forwards load and listener calls
 * to both. Both sub-editors are field initializers and are built during construction, the color
 * editor without its border-style row. getCurrentAttributes assembles a new FlowControlAttributes
 * from the values each editor holds.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.flow;

import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControlAttributes;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tabbed editor combining the alignment and color attributes of a flow control.
 */
@SuppressWarnings("serial")
public class FlowControlAttributesEditor extends JPanel {

	public FlowControlAttributesEditor(LanguageInfo languageInfo, List<FlowControlAttributes.Wrapping> supportedWrapping) {
		init(languageInfo, supportedWrapping);
	}
	
	private void init(LanguageInfo languageInfo, List<FlowControlAttributes.Wrapping> supportedWrapping) {
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
 		add(getFlowControlAttributesTool(languageInfo, supportedWrapping));
 	}

	/**
	 * These initializers run before the constructor body calls init, so the tab builders can use
	 * both editors.
	 */
	private AlignmentAttributesEditor alignmentAttributesEditor = new AlignmentAttributesEditor();
	private ColorAttributesEditor colorAttributesEditor = new ColorAttributesEditor();

	private Component getFlowControlAttributesTool(LanguageInfo languageInfo, List<FlowControlAttributes.Wrapping> supportedWrapping) {
		
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.add(languageInfo.getText("flowcontrol.attribute.alignment-tab.name"), alignmentAttributesEditor.getAlignmentTool(languageInfo, supportedWrapping));
		// Passing false omits the border-style combo box, so the border style comes only from the
		// loaded attributes.
		tabbedPane.add(languageInfo.getText("flowcontrol.attribute.color-tab.name"), colorAttributesEditor.getColorTool(languageInfo, false));

		// Attaches listeners before any load; ColorAttributesEditor.load later detaches and
		// reattaches its own.
		addListeners();
		
		return tabbedPane;
	}
	
	/**
	 * Both editors receive the same object, so each writes its changes into that shared instance.
	 */
	public void load(FlowControlAttributes attributes) {
		
		alignmentAttributesEditor.load(attributes);
		colorAttributesEditor.load(attributes);
	}
	
	public FlowControlAttributes getCurrentAttributes() {
		
		// Copies only the alignment, wrapping, background and border fields into a fresh object;
		// any other property keeps whatever the FlowControlAttributes constructor gives it.
		FlowControlAttributes allAttributes = new FlowControlAttributes();
		FlowControlAttributes alignmentAttributes = alignmentAttributesEditor.getCurrentAttributes();
		FlowControlAttributes colorAttributes = colorAttributesEditor.getCurrentAttributes();

		allAttributes.setHorizontalAlignment(alignmentAttributes.getHorizontalAlignment());
		allAttributes.setVerticalAlignment(alignmentAttributes.getVerticalAlignment());
		allAttributes.setWrapping(alignmentAttributes.getWrapping());

		allAttributes.setUseBackgroundColor(colorAttributes.getUseBackgroundColor());
		allAttributes.setBackgroundColor(colorAttributes.getBackgroundColor());
		allAttributes.setBorderThickness(colorAttributes.getBorderThickness());
		allAttributes.setBorderColor(colorAttributes.getBorderColor());
		allAttributes.setUseBorder(colorAttributes.getUseBorder());
		allAttributes.setBorderStyle(colorAttributes.getBorderStyle());

		return allAttributes;
	}

	protected void addListeners() {
		alignmentAttributesEditor.addListeners();
		colorAttributesEditor.addListeners();
	}
	
	protected void removeListeners() {
		alignmentAttributesEditor.removeListeners();
		colorAttributesEditor.removeListeners();
	}
}
