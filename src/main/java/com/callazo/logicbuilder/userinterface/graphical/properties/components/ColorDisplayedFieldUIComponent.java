/*
 * Edits a colour-valued displayed field through a colour block that opens a modal colour chooser
 * dialog. setDisplayedField reads the field's string value as an integer RGB and paints the block
 * with it. Confirming the dialog passes the chosen colour to save, which writes it back as integer
 * RGB text. The dialog is built on first use and then reused, seeded each time from the block's
 * foreground. Definition mode disables the block and adds a click listener that reports selection,
 * which finished later removes.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.common.swing.ColorBlockComponent;
import com.callazo.logicbuilder.userinterface.common.swing.ColorChooser;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ColorDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent {

	/**
	 * Last colour loaded from the field or saved from the chooser, kept in step with the block's
	 * foreground.
	 */
	private Color currentColor;

	private JPanel mainPanel;

	private ColorBlockComponent colorBlock;

	private ColorChooser colorChooser;

	private JDialog colorChooserDialog;

	/**
	 * Set only in definition mode and null until then; each later call replaces it rather than
	 * adding another.
	 */
	private MouseListener selectionMouseListener;

	public ColorDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo,
			FrameParentHTMLViewer frameParentHTMLViewer,
            ExternalPopupAssistant externalPopupAssistant) {
		super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
	}

	@Override
	protected void setupUI() {
		colorBlock = new ColorBlockComponent();

		mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(colorBlock);

		// A fixed height of 20 and a width between 20 and 100 keep the swatch a thin bar in the
		// property layout.
		mainPanel.setMinimumSize(new Dimension(20, 20));
		mainPanel.setPreferredSize(new Dimension(100, 20));
		mainPanel.setMaximumSize(new Dimension(100, 20));

		// Left press opens the chooser and right release opens the context popup. Both hooks do
		// nothing useful once the block is disabled, which setEditable(false) and setDefinitionMode
		// both do.
		colorBlock.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent mouseEvent) {
				if (!colorBlock.isEnabled()) return;
				if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
					displayDialog();
				}
			}

            @Override
            public void mouseReleased(MouseEvent e) {
                if(e.getButton() == MouseEvent.BUTTON3) {
                    showPopup(colorBlock, e.getPoint());
                }
            }
        });
	}

	@Override
	public void setDisplayedField(DisplayedField displayedField) {
		super.setDisplayedField(displayedField);
		// The value must be decimal integer text, as save writes it, or parseInt throws
		// NumberFormatException; for example -65536 gives opaque red, since new Color(int) ignores
		// the alpha bits.
		currentColor = new Color(Integer.parseInt(displayedField.getValue()));
		colorBlock.setForeground(currentColor);
	}

    @Override
	public JComponent getComponent() {
		return mainPanel;
	}

    @Override
    public Object getActualUIObject() {
        return getComponent();
    }

    private void ensureDialogIsCreated() {
		// The dialog and chooser are created once and kept for every later opening.
		if (colorChooserDialog != null) {
			return;
		}

		colorChooser = new ColorChooser(getApplicationLanguageInfo());
		// The dialog is modal, so setVisible in displayDialog blocks until it closes; only the OK
		// action calls save, and Cancel leaves the field unchanged.
		colorChooserDialog = JColorChooser.createDialog(mainPanel,
				"Pick a Color",
				true,
				colorChooser,
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						save(colorChooser.getColor());
					}
				},
				new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
					}
				}
		);
	}

	private void displayDialog() {
		if (!colorBlock.isEnabled()) return;

		ensureDialogIsCreated();

		Font appFont = getApplicationLanguageInfo().getFont();

		colorChooserDialog.setFont(appFont);
		// The font and the localized title are reapplied on every opening, replacing the fixed
		// title given at creation.
		colorChooserDialog.setTitle(getApplicationLanguageInfo().getText("color-picker"));

		// Seeding from the block makes each opening start at the colour currently shown.
		colorChooser.setColor(colorBlock.getForeground());
		
		colorChooserDialog.setVisible(true);
	}

	private void save(Color newColor) {
		currentColor = newColor;
		colorBlock.setForeground(newColor);
		// getRGB includes the alpha byte, so opaque colours store negative numbers (white is -1),
		// which setDisplayedField reads back unchanged.
		displayedField.setValue(Integer.toString(newColor.getRGB()));
		mainPanel.repaint();
	}

	@Override
	public void finished() {
		// Removing a null listener does nothing, so this call has no effect if definition mode was
		// never set.
		colorBlock.removeMouseListener(selectionMouseListener);
	}

	@Override
	public void setDefinitionMode(final SelectionListener selectionListener) {
		super.setDefinitionMode(selectionListener);
		colorBlock.setEnabled(false);
		// Removing the previous listener first leaves only one selection listener if definition
		// mode is set more than once.
		colorBlock.removeMouseListener(selectionMouseListener);
		selectionMouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				selectionListener.selected(displayedField,
						ColorDisplayedFieldUIComponent.this,
						!e.isControlDown());
			}
		};
		colorBlock.addMouseListener(selectionMouseListener);
	}

	@Override
	public void highlight(boolean isHighlighted, Color highlightColor) {
		RendererConstants.highlightBackground(mainPanel,
					isHighlighted,
					highlightColor);
	}

	@Override
	public void setFocus() {
		// This only makes the enclosing tab visible; nothing is given keyboard focus because
		// editing happens through the dialog.
		EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(colorBlock);
	}

	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		// The block is enabled only when editable, so a read-only colour cannot be changed
		// through this component.
		colorBlock.setEnabled(editable); // check how to handle read only.
	}

}
