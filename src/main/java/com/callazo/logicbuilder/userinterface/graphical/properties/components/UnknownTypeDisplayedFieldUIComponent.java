/*
 * Shows, as a read-only label, the value of a displayed field whose editor type has no matching
 * editor. initialize creates the label and must run before any other method touches it. In
 * developer mode the tooltip names the editor type, or says it is null; otherwise it reports an
 * internal error. Definition mode adds a click-to-select listener, finished removes it, and update
 * re-applies the current field.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.userinterface.graphical.DeveloperMode;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class UnknownTypeDisplayedFieldUIComponent implements DisplayedFieldUIComponent {
	private JLabel label;
	private DisplayedField displayedField;
	private MouseListener selectionMouseListener;
    public static final Color BACKGROUND_COLOR = new Color(230, 220, 230);

    /**
     * Builds nothing; the label exists only after initialize.
     */
    public UnknownTypeDisplayedFieldUIComponent() {
	}

	public JComponent getComponent() {
		return label;
	}

	public void initialize() {
        label = new JLabel();
        label.setOpaque(true);
        label.setForeground(Color.magenta);
        label.setBackground(BACKGROUND_COLOR);
	}

	public Object getActualUIObject() {
		return getComponent();
	}

	public void setDisplayedField(DisplayedField displayedField) {
		this.displayedField = displayedField;
		String value = displayedField.getValue();
		// An empty value becomes a single space so the label still measures one text line for the
		// height set below.
		if(value.equals("")) {
			value = " ";
		}
		label.setText(value);

		if(DeveloperMode.getInstance().isDeveloperModeEnabled()) {
			EditorType editorType = displayedField.getEditorType();
			// Guards against a field with no editor type, which would otherwise fail on toString.
			String type = editorType == null ? "Null editor type" : editorType.toString();
			label.setToolTipText("Cannot edit unknown type: " + type);
		} else {
			label.setToolTipText("Property is unknown (internal error).");
		}

		label.setFont(displayedField.getControlProgramLanguageInfo().getFont());
		// Height is taken from the font just applied; the width may grow without limit but not
		// drop below 25.
		int preferredHieght = label.getPreferredSize().height;
		label.setMaximumSize(new Dimension(Integer.MAX_VALUE,preferredHieght));
		label.setMinimumSize(new Dimension(25,preferredHieght));
    }

    public DisplayedField getDisplayedField() {
        return displayedField;
    }

    public void setEditable(boolean editable) {
		// not editable
	}

    public void finished() {
        label.removeMouseListener(selectionMouseListener);
    }

    /**
     * Requires an earlier setDisplayedField; it re-reads the same field object.
     */
    public void update() {
        setDisplayedField(displayedField);
    }

    /**
     * Replaces any earlier selection listener so clicks are not reported twice; Ctrl-click passes
     * false as the last argument.
     */
    public void setDefinitionMode(final SelectionListener selectionListener) {
        label.removeMouseListener(selectionMouseListener);
        selectionMouseListener = new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                selectionListener.selected(displayedField, UnknownTypeDisplayedFieldUIComponent.this, !e.isControlDown());
            }
        };
        label.addMouseListener(selectionMouseListener);
    }

	/**
	 * Un-highlighting always returns to the fixed BACKGROUND_COLOR.
	 */
	public void highlight(boolean isHighlighted, Color highlightColor) {
        if(isHighlighted) {
            label.setBackground(highlightColor);
		} else {
			label.setBackground(BACKGROUND_COLOR);
		}
	}

	public void setFocus() {
		EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(getComponent());
	}

}
