package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SwingCalendar;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A displayed field component that allows the user to edit a date field using a calendar popup.
 */
public class DateDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent
		implements SwingCalendar.ChangeObserver {

	/**
	 * The main swing object
	 */
	private JPanel mainPanel;

	/**
	 * The JLabel used to display the date.
	 */
	private JLabel dateLabel;

	/**
	 * The popup menu used for the calendar display.
	 */
	private JPopupMenu datePopup;

	/**
	 * The swing calendar component
	 */
	private SwingCalendar swingCalendar;

	/**
	 * Listener to set this display field as having been selected
	 */
	private MouseListener selectionMouseListener;

	/**
	 * A runnable that is used to display the calendar popup.
	 */
	Runnable displayPopupRunnable = new Runnable() {
		// Posted through invokeLater by callers, so the popup is shown after the current event
		// finishes and mainPanel has a valid height.
		public void run() {
			showDatePopup();
		}
	};

	/**
	 * Constructs a new component.
	 *
	 * @param applicationLanguageInfo the application language information.
	 */
	public DateDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo,
			FrameParentHTMLViewer frameParentHTMLViewer,
            ExternalPopupAssistant externalPopupAssistant) {
		super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
	}

	/**
	 * Creates the UI components.
	 */
	@Override
	protected void setupUI() {
		swingCalendar = new SwingCalendar(getApplicationLanguageInfo());
		// This component observes the calendar, so picking a day triggers dayChanged, which then
		// saves.
		swingCalendar.addChangeObserver(this, true);
		swingCalendar.getComponent().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					save();
				} else if (e.getKeyCode() == KeyEvent.VK_F1) {
					showHelp();
				}
			}
		});
		// Builds the panel
		this.dateLabel = new JLabel(" ");

		mainPanel = new JPanel();

		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

		mainPanel.add(dateLabel);
		mainPanel.add(Box.createHorizontalGlue());

		datePopup = new JPopupMenu();
		// The calendar lives inside a popup menu that opens below the label; it is not part of the
		// panel.
		datePopup.add((Component) swingCalendar.getComponent());

		mainPanel.setBorder(RendererConstants.FOCUSED_RENDERER_BORDER_WITH_BUFFER);
		mainPanel.setBackground(RendererConstants.FOCUSED_BACKGROUND_COLOR);

		// The label starts as a single space so its preferred height is the height of one line of
		// text. That height then fixes both the minimum and the maximum height.
		Dimension preferredSize = dateLabel.getPreferredSize();
		dateLabel.setMinimumSize(new Dimension(20, preferredSize.height));
		dateLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredSize.height));

		dateLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent mouseEvent) {
				if (!swingCalendar.isEnabled()) return;
				if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
					// The popup is deferred with invokeLater rather than shown inside the press
					// handler.
					SwingUtilities.invokeLater(displayPopupRunnable);
				} else if (mouseEvent.getButton() == MouseEvent.BUTTON3) {
					showPopup(mainPanel, mouseEvent.getPoint());
				}
			}
		});

	}

    @Override
    protected JComponent getComponentToAugment() {
        return mainPanel;
    }

    /**
	 * Sets the DisplayedField that is being viewed.
	 */
	@Override
	public void setDisplayedField(DisplayedField displayedField) {
		super.setDisplayedField(displayedField);
		dateLabel.setText(getDate(displayedField));
		swingCalendar.setDate(getCalendar(displayedField));
		dateLabel.setFont(displayedField.getControlProgramLanguageInfo().getFont());
		// The label font and the calendar language follow the control program's language, not the
		// application language.
		swingCalendar.languageInfoChanged(displayedField.getControlProgramLanguageInfo());
	}

    @Override
    public Object getActualUIObject() {
        return getComponent();
    }

    /**
	 * Displays the calendar.
	 */
	public void showDatePopup() {
		datePopup.show(mainPanel, 0, mainPanel.getHeight());
		swingCalendar.getComponent().requestFocus();
	}

	/**
	 * Update the day.
	 */
	@Override
	public void dayChanged() {
		save();
	}

	/**
	 * Save the date
	 */
	private void save() {
		// The popup is hidden before the enabled check, so even a disabled calendar closes its
		// popup on Enter or a day change.
		if (datePopup.isVisible()) {
			datePopup.setVisible(false);
		}

		if (!swingCalendar.isEnabled()) return;

		Calendar calendar = swingCalendar.getDate();
		CJDateContent cjDateContent = CJDateContent.fromCalendar(calendar);
		// Only year, month and day are kept, and the last field is forced to 0. The stored value
		// therefore never carries more than the date.
		CJDateContent date = new CJDateContent(cjDateContent.year, cjDateContent.month, cjDateContent.day, 0);
		displayedField.setValue(date.toString());
		dateLabel.setText(getDate(displayedField));
	}

	/**
	 * Clean up the UI
	 */
	public void finished() {
		datePopup.setVisible(false);
		dateLabel.removeMouseListener(selectionMouseListener);
	}

	/**
	 * Gets the date from the displayed field.
	 *
	 * @param displayedField the displayed field to get the date from.
	 * @return the date display string.
	 */
	private String getDate(DisplayedField displayedField) {
		// Returns a locale SHORT date string for the label, or null if the stored value fails to
		// parse. The exception is printed, not rethrown.
		try {
			CJDateContent cjDateContent = new CJDateContent();
			cjDateContent.parse(displayedField.getValue());
			
			// From the default string representation
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
			
			Calendar calendar = cjDateContent.toCalendar();
			Date date = new Date(calendar.getTimeInMillis());
			return dateFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gets the associated Calendar from the DisplayedField.
	 *
	 * @param displayedField the DisplayedField.
	 * @return the associated Calendar.
	 */
	private Calendar getCalendar(DisplayedField displayedField) {
		// Parses the stored value in the date content format written by save. Any failure
		// silently falls back to the current date and time.
		try {
			CJDateContent cjDateContent = new CJDateContent();
			cjDateContent.parse(displayedField.getValue());
			Date date = new Date(cjDateContent.toCalendar().getTimeInMillis());
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return calendar;
		} catch (Exception e) {
		}
		return Calendar.getInstance();
	}

	/**
	 * Sets the component to definition mode which means it is hooked up to a definition so just marks as "selectable".
	 *
	 * @param selectionListener the SelectionListener that gets notified when a displayed field or UIComponent is selected.
	 */
	@Override
	public void setDefinitionMode(final SelectionListener selectionListener) {
		super.setDefinitionMode(selectionListener);
		// In definition mode the calendar is disabled, so clicks only select the field, and both
		// save and the popup trigger do nothing.
		swingCalendar.setEnabled(false);
		dateLabel.removeMouseListener(selectionMouseListener);
		selectionMouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				selectionListener.selected(displayedField,
						DateDisplayedFieldUIComponent.this,
						!e.isControlDown());
			}
		};
		dateLabel.addMouseListener(selectionMouseListener);
	}

	/**
	 * Highlights this date field UIComponent.
	 *
	 * @param isHighlighted whether the displayed field should be highlighted or not..
	 * @param highlightColor the color to use to highlight.
	 */
	@Override
	public void highlight(boolean isHighlighted, Color highlightColor) {
		RendererConstants.highlightBackground(mainPanel,
				isHighlighted,
				highlightColor);
	}

	/**
	 * Sets the focus on the editor.  The implemenation should make sure the appropriate
	 * editor is active.
	 */
	@Override
	public void setFocus() {
		EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(mainPanel);
		// Focusing opens the calendar popup, deferred until the tab that holds the field is
		// visible.
		SwingUtilities.invokeLater(displayPopupRunnable);
	}

	/**
	 * Sets whether the underlying component is editable or not.  If the component is not editable then
	 * the user will not be able to interact with it.
	 *
	 * @param editable indicates whether the component should be editable or not.
	 */
	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		swingCalendar.setEnabled(editable);
	}
}
