/*
 * Shows a status colour as a small coloured square beside its localized name and lets the user
 * pick a new one from a popup menu. setupUI builds the menu from the default colour list and
 * builds the label panel. A left press opens the menu below the panel; choosing an item stores the
 * colour's integer value as a string in the displayed field and redraws the label.
 * setDisplayedField loads the stored value into the label. In definition mode the panel is
 * disabled and a click reports the field to a SelectionListener; highlight and setEditable act on
 * the same panel.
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

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class
        StatusColorDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent {
	private StatusColorLabel colorLabel;
	private JPopupMenu colorPopup;
	/**
	 * Null until setDefinitionMode installs a click listener. AWT ignores removal of a null
	 * listener, so finished and setDefinitionMode can call remove before one exists.
	 */
	private MouseListener selectionMouseListener;

	public StatusColorDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
		super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
	}

	/**
	 * Returns a new list on each call. Its order sets both the menu order and which entry
	 * getColorValue finds first for a repeated value.
	 */
	public static List<ColorConstants.ColorConstant> getDefaultColors() {
		List<ColorConstants.ColorConstant> colorValues = new ArrayList<ColorConstants.ColorConstant>();
		colorValues.add(ColorConstants.LIGHT_GRAY);
		colorValues.add(ColorConstants.WHITE);
		colorValues.add(ColorConstants.RED_LOW);
		colorValues.add(ColorConstants.DARK_BLUE);
		colorValues.add(ColorConstants.LIGHT_BLUE);
		colorValues.add(ColorConstants.GREEN);
		colorValues.add(ColorConstants.SPECKLED_GREEN);
		colorValues.add(ColorConstants.YELLOW);
		colorValues.add(ColorConstants.ORANGE);
		colorValues.add(ColorConstants.RED_HIGH);
		colorValues.add(ColorConstants.PURPLE);
		colorValues.add(ColorConstants.CORAL);
		return colorValues;
	}

	protected void setupUI() {
		final List<ColorConstants.ColorConstant> colorValues = getDefaultColors();
		colorPopup = new JPopupMenu();
		populatePopup(colorValues);
		colorLabel = new StatusColorLabel(getApplicationLanguageInfo(), colorValues);
		// A left press opens the colour menu; a right release opens the popup from showPopup at
		// the click point.
		colorLabel.getMainComponent().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent mouseEvent) {
				if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
					displayPopup();
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					showPopup(colorLabel.getMainComponent(), e.getPoint());
				}
			}
		});
	}

	/**
	 * Adds one ColorMenuItem per constant, in list order.
	 */
	private void populatePopup(List<ColorConstants.ColorConstant> colorValues) {
		Iterator<ColorConstants.ColorConstant> iterator = colorValues.iterator();
		while (iterator.hasNext()) {
			ColorConstants.ColorConstant colorConstant = iterator.next();
			ColorMenuItem colorMenuItem = new ColorMenuItem(colorConstant, getApplicationLanguageInfo());
			colorPopup.add(colorMenuItem);
		}
	}

	public void setDisplayedField(DisplayedField displayedField) {
		super.setDisplayedField(displayedField);
		colorLabel.setFont(displayedField.getControlProgramLanguageInfo().getFont());
		// The stored value must parse as an int, or Integer.parseInt in setColor throws
		// NumberFormatException.
		colorLabel.setColor(displayedField.getValue());
	}

	public JComponent getComponent() {
		return colorLabel.getMainComponent();
	}

	public Object getActualUIObject() {
		return getComponent();
	}

	/**
	 * Does nothing while the panel is disabled, the state that setEditable(false) and
	 * setDefinitionMode leave it in. The menu opens at x 0 and y equal to the panel height, just
	 * under its bottom edge.
	 */
	public void displayPopup() {
		if (!colorLabel.getMainComponent().isEnabled()) {
			return;
		}
		Component component = colorLabel.getMainComponent();
		colorPopup.show(component, 0, component.getHeight());
	}

	/**
	 * The label is refreshed from getValue after writing, so it shows what the field actually
	 * kept.
	 */
	private void setCurrentColor(ColorConstants.ColorConstant colorConstant) {
		displayedField.setValue(Integer.toString(colorConstant.value));
		colorLabel.setColor(displayedField.getValue());
	}

	/**
	 * Menu entry drawing a colour swatch with its numeric value in brackets, e.g. " (3)" for value
	 * 3; selecting it makes that colour current.
	 */
	private class ColorMenuItem extends JMenuItem {

		/**
		 * 150 by 20 pixels, the width and height the overrides below report in place of the
		 * layout's.
		 */
		private Dimension realSize = new Dimension(150, 20);

		public ColorMenuItem(final ColorConstants.ColorConstant colorConstant, LanguageInfo languageInfo) {
			StatusColorRenderer colorComponent = new StatusColorRenderer(languageInfo);
			colorComponent.setOpaque(false);
			colorComponent.setColor(colorConstant);
			JLabel colorLabel = new JLabel(" (" + colorConstant.value + ')');
			// The swatch fills the centre and the bracketed value sits at the right edge.
			setLayout(new BorderLayout());
			add(colorComponent.getMainComponent(), BorderLayout.CENTER);
			add(colorLabel, BorderLayout.EAST);
			addActionListener(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					setCurrentColor(colorConstant);
				}
			});
		}

		// All size queries report the same fixed size.

		public Dimension getMaximumSize() {
			return realSize;
		}

		public Dimension getMinimumSize() {
			return realSize;
		}

		public Dimension getPreferredSize() {
			return realSize;
		}

		public int getWidth() {
			return realSize.width;
		}

		public int getHeight() {
			return realSize.height;
		}
	}

	/**
	 * Panel holding a square colour block, a 5-pixel gap, the colour's description and a
	 * stretchable filler, kept to one line of text.
	 */
	private class StatusColorLabel {

		private JPanel panel;
		private ColorBlockComponent colorBlock;
		private JLabel colorDescriptionLabel;
		private List defaultColors;
		private LanguageInfo languageInfo;


		public StatusColorLabel(LanguageInfo languageInfo, List defaultColors) {
			this.languageInfo = languageInfo;
			setupUI(defaultColors);
		}

		public void setOpaque(boolean isOpaque) {
			panel.setOpaque(isOpaque);
		}

		private void setupUI(List defaultColors) {
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			colorBlock = new ColorBlockComponent();
			colorDescriptionLabel = new JLabel(" ");
			panel.add(colorBlock);
			panel.add(Box.createHorizontalStrut(5));
			panel.add(colorDescriptionLabel);
			// The filler can grow to any width and takes up spare space, so the block and text
			// stay at the left.
			panel.add(new Box.Filler(new Dimension(0, 0), new Dimension(1, 1), new Dimension(Integer.MAX_VALUE, 1)));
			panel.setOpaque(false);
			colorBlock.setOpaque(false);
			colorDescriptionLabel.setOpaque(false);
			this.defaultColors = defaultColors;
			// The label's preferred size with a single space gives one text line's height. The
			// block becomes a square of that side, and the panel and label may widen but not grow
			// taller.
			Dimension preferredSize = colorDescriptionLabel.getPreferredSize();
			colorBlock.setPreferredSize(new Dimension(preferredSize.height, preferredSize.height));
			colorDescriptionLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredSize.height));
			colorDescriptionLabel.setMinimumSize(new Dimension(20, 20));
			panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredSize.height));
			panel.setMinimumSize(new Dimension(20, 20));
		}

		/**
		 * Linear search for the first default constant whose value equals the argument. The loop
		 * stops once one is kept, and it returns null when none match.
		 */
		public ColorConstants.ColorConstant getColorValue(int value) {
			ColorConstants.ColorConstant soughtColorConstant = null;
			Iterator iterator = defaultColors.iterator();
			while (iterator.hasNext() && soughtColorConstant == null) {
				soughtColorConstant = (ColorConstants.ColorConstant)iterator.next();
				if (soughtColorConstant.value != value) {
					soughtColorConstant = null;
				}
			}
			return soughtColorConstant;
		}

		private JComponent getMainComponent() {
			return panel;
		}

		public void setColor(String colorString) {
			ColorConstants.ColorConstant colorConstant = getColorValue(Integer.parseInt(colorString));
			setColor(colorConstant);
		}

		/**
		 * A value matching no default constant shows a black block and the text "Unknown". The
		 * panel is invalidated and validated so its layout follows the new text width.
		 */
		private void setColor(ColorConstants.ColorConstant colorConstant) {
			if (colorConstant == null) {
				colorBlock.setForeground(Color.black);
				colorDescriptionLabel.setText("Unknown");
			} else {
				colorBlock.setForeground(colorConstant.color);
				colorDescriptionLabel.setText(languageInfo.getText(colorConstant.descriptionKey));
			}
			panel.invalidate();
			panel.validate();
		}

		public void setFont(Font font) {
			colorDescriptionLabel.setFont(font);
		}
	}

	/**
	 * Hides the menu if it is still open and detaches the definition-mode click listener.
	 */
	public void finished() {
		colorPopup.setVisible(false);
		colorLabel.getMainComponent().removeMouseListener(selectionMouseListener);
	}

	/**
	 * Disabling the panel keeps displayPopup from opening the menu. The previous selection
	 * listener is removed first, so repeated calls leave only one. A click reports the field with
	 * the third argument true, or false when Ctrl is held.
	 */
	public void setDefinitionMode(final SelectionListener selectionListener) {
		super.setDefinitionMode(selectionListener);
		colorLabel.getMainComponent().setEnabled(false);
		colorLabel.getMainComponent().removeMouseListener(selectionMouseListener);
		selectionMouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				selectionListener.selected(displayedField, StatusColorDisplayedFieldUIComponent.this, !e.isControlDown());
			}
		};
		colorLabel.getMainComponent().addMouseListener(selectionMouseListener);
	}

	/**
	 * Highlighting adds a 2-pixel line border in the highlight colour on top of the background
	 * tint; switching it off removes the border entirely.
	 */
	public void highlight(boolean isHighlighted, Color highlightColor) {
		if (isHighlighted) {
			getComponent().setBorder(BorderFactory.createLineBorder(highlightColor, 2));
		} else {
			getComponent().setBorder(null);
		}
		RendererConstants.highlightBackground(getComponent(), isHighlighted, highlightColor);
	}

	/**
	 * Makes the enclosing tab visible and opens the colour menu, which stays closed if the panel
	 * is disabled.
	 */
	public void setFocus() {
		EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(colorLabel.getMainComponent());
		displayPopup();
	}

	public void setEditable(boolean editable) {
		super.setEditable(editable);
		colorLabel.getMainComponent().setEnabled(editable);
	}
}
