/*
 * Shows, as a read-only coloured label, the value of a displayed field whose property is unknown.
 * initialize must be called before setDisplayedField, because it creates the label that every
 * other method uses. In developer mode a right-click opens a popup menu, built once, whose Copy
 * item puts the field's property path on the system clipboard and whose Correct item, present only
 * when a CorrectionInteraction was supplied, hands the field to it. Definition mode attaches a
 * click-to-select listener, finished removes it, and update re-applies the current field.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.UnknownPropertyDisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.DeveloperMode;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class UnknownPropertyDisplayedFieldUIComponent implements DisplayedFieldUIComponent {
	private CorrectionInteraction correctionInteraction;
	private LanguageInfo applicationLanguageInfo;
	private UnknownPropertyDisplayedField displayedField;
	private JLabel label;
	private MouseListener selectionMouseListener;
    /**
     * Used as the normal background and restored whenever highlighting is turned off.
     */
    public static final Color BACKGROUND_COLOR = new Color(255, 160, 160);
	private JPopupMenu popup;

	/**
	 * Callback that the popup's Correct item invokes with the current field.
	 */
	public interface CorrectionInteraction {
		void correct(UnknownPropertyDisplayedField displayedField);
	}

	public UnknownPropertyDisplayedFieldUIComponent(CorrectionInteraction correctionInteraction, LanguageInfo applicationLanguageInfo) {
		this.correctionInteraction = correctionInteraction;
		this.applicationLanguageInfo = applicationLanguageInfo;
	}

	public void initialize() {
		setupUI();
	}

	private void setupUI() {
		label = new JLabel();
		label.setOpaque(true);
		label.setForeground(Color.white);
		label.setBackground(BACKGROUND_COLOR);
		label.setMinimumSize(new Dimension(20,20));
		label.setPreferredSize(new Dimension(200,20));

		// Developer mode is checked only when the label is built, so enabling it later adds no
		// popup to this label.
		if(DeveloperMode.getInstance().isDeveloperModeEnabled()) {
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					if(e.getButton() == MouseEvent.BUTTON3) {
						displayPopupMenu(e.getPoint());
					}
				}
			});
		}
	}

    public void finished() {
        label.removeMouseListener(selectionMouseListener);
    }

	public JComponent getComponent() {
		return label;
	}

	public Object getActualUIObject() {
		return getComponent();
	}

	public void setDisplayedField(DisplayedField displayedField) {
		// Throws ClassCastException for any field that is not an UnknownPropertyDisplayedField.
		this.displayedField = (UnknownPropertyDisplayedField) displayedField;
		String value = displayedField.getValue();
		// An empty value is shown as a single space so the label still measures one line of text
		// for the height used below.
		if(value.equals("")) {
			value = " ";
		}
		label.setText(value);

		if(DeveloperMode.getInstance().isDeveloperModeEnabled()) {
			label.setToolTipText("Missing Property (right click to copy): ");
		} else {
			label.setToolTipText("Property is unknown (internal error).");
		}

		label.setFont(displayedField.getControlProgramLanguageInfo().getFont());
		// The height comes from the font set just above; the width may grow without limit but not
		// shrink below 25.
		int preferredHieght = label.getPreferredSize().height;
		label.setMaximumSize(new Dimension(Integer.MAX_VALUE,preferredHieght));
		label.setMinimumSize(new Dimension(25,preferredHieght));
	}

	public void update() {
		// Re-reads the value from the same field object, so setDisplayedField must have been
		// called first.
		setDisplayedField(displayedField);
	}

	public DisplayedField getDisplayedField() {
		return displayedField;
	}

	public void setEditable(boolean editable) {
		// not editable
	}

	public void highlight(boolean isHighlighted, Color highlightColor) {
        if(isHighlighted) {
            label.setBackground(highlightColor);
		} else {
			label.setBackground(BACKGROUND_COLOR);
		}
	}

    /**
     * Removes any earlier selection listener before adding the new one, so only one is ever
     * attached; Ctrl-click passes false as the last argument.
     */
    public void setDefinitionMode(final SelectionListener selectionListener) {
        label.removeMouseListener(selectionMouseListener);
        selectionMouseListener = new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                selectionListener.selected(displayedField, UnknownPropertyDisplayedFieldUIComponent.this, !e.isControlDown());
            }
        };
        label.addMouseListener(selectionMouseListener);
    }

	private void displayPopupMenu(Point point) {
		buildPopupMenu();

		popup.show(label, point.x, point.y);
	}

	private void buildPopupMenu() {
		// The menu is built on the first right-click and reused; its actions read displayedField
		// when clicked, so they act on the current field.
		if(popup != null) {
			return;
		}

		popup = new JPopupMenu();

		popup.add(new JMenuItem(new AbstractAction("Copy") {
			public void actionPerformed(ActionEvent e) {
				StringSelection selection = new StringSelection(displayedField.getPropertyPath().toString());
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
			}
		}));

		// Without a correction callback the menu holds only Copy.
		if(correctionInteraction != null) {
			popup.addSeparator();
			popup.add(new JMenuItem(new AbstractAction("Correct") {
				public void actionPerformed(ActionEvent e) {
					correctionInteraction.correct(displayedField);
				}
			}));
		}

	}

	public void setFocus() {
		// Only brings the enclosing tab into view; the label does not request focus.
		EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(getComponent());
	}

}
