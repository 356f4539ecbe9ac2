/*
 * Edits a displayed field's OCL text in a monospaced pane with a column of line numbers beside it
 * and a wrapped error area below. While the pane has focus, a low-priority worker posts
 * setFieldAndValidate to the event thread every two seconds; losing focus runs it once more and
 * stops the loop. Each time the text changes, it is written back to the field and validated. An
 * error colours the text red, shows the message, and, for invalid OCL text errors, highlights the
 * offending line. setupUI must run before setDisplayedField, because the latter uses the pane, the
 * line-number panel and the error area.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.OclTextRule2;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.CutCopyPastePopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

public class OclDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent {

	private JPanel mainPanel;
	private JPanel oclEditorAndLineNumbersPanel;
	private JTextPane oclTextEditPane;
	private JPanel lineNumberPanel;
	private JTextArea errorTextArea;
	private MouseListener selectionMouseListener;
	/**
	 * Preferred pane height last used to build the line-number labels; it starts at 0, so the
	 * first call to recalculateLineNumbers always rebuilds them.
	 */
	private int textEditHeight;
	/**
	 * A single orange painter, shared by every instance, for the error-line highlight.
	 */
	private final static DefaultHighlighter.DefaultHighlightPainter errorHighlighter = new DefaultHighlighter.DefaultHighlightPainter(Color.orange);
	/**
	 * Read once, when the class loads, from the current look and feel; validate restores both the
	 * text pane and the error area to this colour when there are no errors.
	 */
	private static Color defaultTextColor = UIManager.getColor("TextArea.foreground");
	/**
	 * Stop flag for the polling loop started on focus gain; focusLost and finished set it to true.
	 */
	private boolean done = false;
	/**
	 * Text most recently pushed to the field; identical text skips the setValue and validate
	 * calls.
	 */
	private String lastValidatedText;

	public OclDisplayedFieldUIComponent(final LanguageInfo applicationLanguageInfo, final FrameParentHTMLViewer frameParentHTMLViewer,
	                                    final ExternalPopupAssistant externalPopupAssistant) {
		super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
	}

	protected void setupUI() {

		//Where the GUI is created and the components are setup
		oclTextEditPane = new JTextPane();

		mainPanel = new JPanel(new BorderLayout());

		oclEditorAndLineNumbersPanel = new JPanel();

		oclEditorAndLineNumbersPanel.setLayout(new BorderLayout());
		oclTextEditPane.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				// Stops the polling loop before the final, synchronous write and validation.
				done = true;
				setFieldAndValidate();
			}

			@Override
			public void focusGained(final FocusEvent e) {
				done = false;
				// Polls in the background so that typing is validated about every two seconds
				// without waiting for focus loss; the actual work is posted to the event thread
				// through invokeLater.
				final SwingWorker worker = new SwingWorker() {
					public Object construct() {
						while (!done) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									setFieldAndValidate();
								}
							});
							try {
								Thread.sleep(2000);
							}
							catch (final Exception e) {
							}
						}
						return null;
					}
				};
				// Minimum priority keeps the sleep-and-post loop from competing with the interface
				// thread.
				worker.start(Thread.MIN_PRIORITY);
			}
		});
		oclTextEditPane.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(final KeyEvent e) {
				// Only newline, backspace and delete (127) can change the number of lines, so only
				// these keys rebuild the line numbers; other edits leave them as they are.
				if (e.getKeyChar() == '\n' || e.getKeyChar() == '\b' || e.getKeyChar() == 127) {
					recalculateLineNumbers();
				}
			}
		});

		oclTextEditPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					showPopup(oclTextEditPane, e.getPoint());
				}
			}
		});

		lineNumberPanel = new JPanel();
		lineNumberPanel.setLayout(new BoxLayout(lineNumberPanel, BoxLayout.Y_AXIS));

		oclTextEditPane.setBorder(BorderFactory.createEtchedBorder());

		oclEditorAndLineNumbersPanel.add(lineNumberPanel, BorderLayout.WEST);
		oclEditorAndLineNumbersPanel.add(oclTextEditPane, BorderLayout.CENTER);

		// The line numbers share the scroll pane with the editor, so both scroll together
		// vertically.
		final JScrollPane scrollPane = new JScrollPane(oclEditorAndLineNumbersPanel);
		mainPanel.add(scrollPane, BorderLayout.CENTER);
		mainPanel.add(createErrorField(getApplicationLanguageInfo()), BorderLayout.SOUTH);

	}

	private Component createErrorField(final LanguageInfo applicationLanguageInfo) {

		errorTextArea = new JTextArea();
		errorTextArea.setEditable(false);
		errorTextArea.setLineWrap(true);
		errorTextArea.setWrapStyleWord(true);
		errorTextArea.setFont(applicationLanguageInfo.getFont());
		errorTextArea.setBackground(UIManager.getColor("Panel.background"));
		return errorTextArea;
	}

	/**
	 * Runs on the event thread only: the focus-lost handler calls it and the worker posts it
	 * there, so the comparison and the update of lastValidatedText cannot interleave.
	 */
	private void setFieldAndValidate() {
		final String newOCL = oclTextEditPane.getText();
		if (!newOCL.equals(lastValidatedText)) {
			lastValidatedText = newOCL;
			if (displayedField != null) {
				displayedField.setValue(oclTextEditPane.getText());
			}
			validate();
		}
	}

	private void validate() {
		// Assumes a displayed field is set; the field's own validate decides whether the current
		// value is an error.
		final DisplayedFieldError displayedFieldError = displayedField.validate();
		if (displayedFieldError != null) {
			oclTextEditPane.setForeground(Color.RED);
			errorTextArea.setText("OCL Errors: " + displayedFieldError.getMessage(getApplicationLanguageInfo()));
			errorTextArea.setForeground(Color.red);
			// Old highlights are cleared on both branches, so at most the latest error line stays
			// marked.
			oclTextEditPane.getHighlighter().removeAllHighlights();
			highlightError(displayedFieldError);
		}
		else {
			oclTextEditPane.setForeground(defaultTextColor);
			errorTextArea.setText("No OCL Errors");
			errorTextArea.setForeground(defaultTextColor);
			oclTextEditPane.getHighlighter().removeAllHighlights();
		}
	}

	private void highlightError(final DisplayedFieldError displayedFieldError) {
		// Other error types only get the message text; they carry no line offsets to highlight.
		if (!(displayedFieldError instanceof OclTextRule2.InvalidOclTextError)) {
			return;
		}
		final OclTextRule2.InvalidOclTextError oclError = (OclTextRule2.InvalidOclTextError) displayedFieldError;
		final int beginning = oclError.getAbsolutePositionOfBeginningOfLine();
		final int ending = oclError.getAbsolutePositionOfEndingOfLine();

		try {
			// The offsets are absolute positions in the pane's document, covering the whole
			// offending line; if they fall outside the current text, the exception is printed and
			// no highlight is drawn.
			oclTextEditPane.getHighlighter().addHighlight(beginning, ending, errorHighlighter);
		}
		catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	public JComponent getComponent() {
		return mainPanel;
	}

	public Object getActualUIObject() {
		return getComponent();
	}

	public void setDisplayedField(final DisplayedField displayedField) {
		super.setDisplayedField(displayedField);

		// Keeps the control program font's size but switches to a monospaced face, so the
		// characters of each line sit in columns.
		final int fontSize = displayedField.getControlProgramLanguageInfo().getFont().getSize();
		final Font font = new Font("Monospaced", Font.PLAIN, fontSize);
		oclTextEditPane.setFont(font);
		oclTextEditPane.setText(displayedField.getValue());
		// Moves the view to the top of the newly loaded text.
		oclTextEditPane.setCaretPosition(0);
		recalculateLineNumbers();
		validate();
	}

	public void finished() {
		done = true;
		oclTextEditPane.removeMouseListener(selectionMouseListener);
	}

	private void recalculateLineNumbers() {
		// Skips the rebuild when the height has not changed, since the line count is derived from
		// the height alone.
		if (textEditHeight == oclTextEditPane.getPreferredSize().height) {
			return;
		}
		textEditHeight = oclTextEditPane.getPreferredSize().height;
		final Font font = oclTextEditPane.getFont();
		final FontMetrics fontMetrics = oclTextEditPane.getFontMetrics(font);
		final int fontHeight = fontMetrics.getHeight();
		// Line count comes from the height and not from the text, for example a preferred height
		// of 170 with a 16-pixel font height gives 170 / 16 = 10 labels.
		final int numberOfLines = textEditHeight / fontHeight;
		final Border border = oclTextEditPane.getBorder();
		final Insets insets = border.getBorderInsets(oclTextEditPane);
		// Offsetting by the editor border's top inset plus one pixel lines the first label up with
		// the first text line.
		lineNumberPanel.setBorder(BorderFactory.createEmptyBorder(insets.top + 1, 0, 0, 0));
		lineNumberPanel.removeAll();
		for (int lineNumber = 1; lineNumber <= numberOfLines; lineNumber++) {
			final JLabel label = new JLabel(Integer.toString(lineNumber));
			label.setFont(font);
			label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			lineNumberPanel.add(label);
		}
		mainPanel.repaint();
	}

	public void setDefinitionMode(final SelectionListener selectionListener) {
		super.setDefinitionMode(selectionListener);
		// In definition mode the pane is disabled, so clicks select the field instead of editing
		// it.
		oclTextEditPane.setEnabled(false);
		// Removes any listener from an earlier call before adding a new one, so repeated calls do
		// not stack handlers.
		oclTextEditPane.removeMouseListener(selectionMouseListener);
		selectionMouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// The third argument is false when Ctrl is held during the click and true
				// otherwise.
				selectionListener.selected(displayedField, OclDisplayedFieldUIComponent.this,
				                           !e.isControlDown());
			}
		};
		oclTextEditPane.addMouseListener(selectionMouseListener);
	}

	public void highlight(final boolean isHighlighted, final Color highlightColor) {
		RendererConstants.highlightBackground(getComponent(), isHighlighted, highlightColor);
	}

	public void setFocus() {
		EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(oclTextEditPane);
		// Deferred so that focus and caret are set after the tab made visible above has been laid
		// out.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				oclTextEditPane.requestFocus();
				oclTextEditPane.setCaretPosition(0);
			}
		});
	}

	public void setEditable(final boolean editable) {
		super.setEditable(editable);
		oclTextEditPane.setEditable(editable);
	}

	protected CutCopyPastePopupAssistant.CutCopyPasteSelectAllInteraction createCutCopyPasteInteraction() {
		return new CutCopyPastePopupAssistant.TextComponentInteraction(oclTextEditPane);
	}
}
