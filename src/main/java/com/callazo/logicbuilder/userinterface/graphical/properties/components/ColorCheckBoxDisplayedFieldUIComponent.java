/*
 * Edits a flag field as a check box beside a color square, storing "1" when checked and "0"
 * otherwise. The square takes its color from the field's editor hint and shows it at full strength
 * when checked and darkened twice when not. Checking the box or left-pressing the square goes
 * through setColorValue, which writes the field, updates both parts and then moves focus to the
 * check box. Definition mode disables both parts and turns clicks into selection reports, and
 * finished removes that listener.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ColorConstants;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.common.swing.ColorBlockComponent;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The UI component for a color style of check box displayed field in the property editor
 * 
 */
public class ColorCheckBoxDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent {
	private JPanel mainPanel;
	private JCheckBox checkBox;
	/**
	 * Shows the field's color; its enabled state also decides whether setColorValue changes
	 * anything.
	 */
	private SelectableColorBlock colorBlock;
	private MouseListener selectionMouseListener;

	public ColorCheckBoxDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo,
			FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
		super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setupUI() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
		checkBox = new JCheckBox();
		colorBlock = new SelectableColorBlock();
		checkBox.setOpaque(false);
		mainPanel.add(checkBox);
		mainPanel.add(colorBlock);
		mainPanel.setOpaque(false);
		checkBox.setOpaque(false);
		colorBlock.setOpaque(false);
		colorBlock.setEnabled(true);

		// get the preferred size of the checkbox to use to determine the maximum
		// size of the color block.  The size of the color block is made the same as
		// the size of the checkbox.
		Dimension checkBoxSize = checkBox.getPreferredSize();
		final int size = checkBoxSize.height;
		final Dimension newSize = new Dimension(size,size);

		colorBlock.setPreferredSize(newSize);
		colorBlock.setMaximumSize(newSize);

		colorBlock.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if(e.getButton()==MouseEvent.BUTTON1) {
					// Toggles from the check box's state, so the square works as a second click
					// target for the box.
					setColorValue(!checkBox.isSelected());
				}
			}

			public void mouseReleased(MouseEvent e) {
				if(e.getButton()== MouseEvent.BUTTON3) {
					showPopup(colorBlock, e.getPoint());
				}
			}
		});
		checkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setColorValue(checkBox.isSelected());
			}
		});
		checkBox.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if(e.getButton()== MouseEvent.BUTTON3) {
					showPopup(checkBox, e.getPoint());
				}
			}
		});
	}

	private void setColorValue(boolean isSelected) {
		// A disabled square means the field is not editable or is in definition mode, so a press
		// on it changes nothing.
		if(!colorBlock.isEnabled()) {
			return;
		}
		displayedField.setValue(isSelected ? "1" : "0");
		select(isSelected);
		// Deferred so focus moves to the check box after the current event is handled, even when
		// the square was clicked.
		SwingUtilities.invokeLater(focusCheckBox);
	}

	public void select(boolean isSelected) {
		checkBox.setSelected(isSelected);
		colorBlock.setSelected(isSelected);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDisplayedField(DisplayedField displayedField) {
		super.setDisplayedField(displayedField);
		// The editor hint must be a ColorConstants.ColorConstant; the color is set before select
		// because updateColor derives the shade from it.
		Color color = ((ColorConstants.ColorConstant)displayedField.getEditorHint()).color;
		colorBlock.setForeground(color);
		// Any value other than "1", including null, shows unchecked.
		boolean isSelected = "1".equals(displayedField.getValue());
		select(isSelected);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getComponent() {
		return mainPanel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getActualUIObject() {
		return getComponent();
	}

	/**
	 * Keeps the base color in realColor and paints either it or a darker shade, so setForeground
	 * here sets the base rather than the painted color.
	 */
	public static class SelectableColorBlock extends ColorBlockComponent {
		private Color realColor;
		private boolean isSelected;

		public void setForeground(Color color) {
			realColor = color;
			updateColor();
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
			updateColor();
		}

		private void updateColor() {
			if(isSelected) {
				super.setForeground(realColor);
			} else {
				// Each darker() scales the RGB parts by 0.7, so two steps give about 0.49 of the
				// base, e.g. 200 becomes 140 and then 98.
				super.setForeground(realColor.darker().darker());
			}
			repaint();
		}
	}

	@Override
	public void finished() {
		// Detaches the selection listener added by setDefinitionMode from both parts.
		checkBox.removeMouseListener(selectionMouseListener);
		colorBlock.removeMouseListener(selectionMouseListener);
	}

	@Override
	public void setDefinitionMode(final SelectionListener selectionListener) {
		super.setDefinitionMode(selectionListener);
		checkBox.setEnabled(false);
		colorBlock.setEnabled(false);
		// Drops the listener from any earlier call so only one reports each click.
		checkBox.removeMouseListener(selectionMouseListener);
		colorBlock.removeMouseListener(selectionMouseListener);

		selectionMouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				selectionListener.selected(displayedField, ColorCheckBoxDisplayedFieldUIComponent.this, !e.isControlDown());
			}
		};

		checkBox.addMouseListener(selectionMouseListener);
		colorBlock.addMouseListener(selectionMouseListener);
	}

	@Override
	public void highlight(boolean isHighlighted, Color highlightColor) {
		if (isHighlighted) {
			// A 2-pixel border in the highlight color frames both parts, and the background is
			// highlighted as well.
			mainPanel.setBorder(BorderFactory.createLineBorder(highlightColor, 2));
		} else {
			mainPanel.setBorder(null);
		}
		RendererConstants.highlightBackground(mainPanel, isHighlighted, highlightColor);
	}

	private Runnable focusCheckBox = new Runnable() {
		public void run() {
			checkBox.requestFocus();
		}
	};

	@Override
	public void setFocus() {
		EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(checkBox);
		SwingUtilities.invokeLater(focusCheckBox);
	}

	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		// Both the check box and the block follow the editable flag.
		checkBox.setEnabled(editable);
		colorBlock.setEnabled(editable);
	}
}
