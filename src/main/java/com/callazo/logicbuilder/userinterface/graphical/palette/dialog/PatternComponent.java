/*
 * Shows the current fill or stroke pattern as a clickable preview inside a bordered panel, and
 * forwards each chosen pattern to the PatternSettable given at construction. A left press on an
 * enabled preview opens a PatternPopup over either the fill patterns or the strokes, built from
 * this object's current ColorPattern. The popup receives this object as its PatternInteraction,
 * and patternChanged is that interface's entry point for a new value. initialize and
 * patternChanged both end in save, which updates the preview, repaints and notifies the settable.
 * isFillPattern is false until initialize sets it, so calling initialize first decides which list
 * and grid displayPopup uses.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette.dialog;

import com.callazo.green.common.foundation.graphics.patterns.Pattern;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.displayedfields.ColorPattern;
import com.callazo.logicbuilder.foundation.interfaces.PatternInteraction;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.PatternPreviewLabel;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.PatternPopup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

public class PatternComponent implements PatternInteraction {
	private LanguageInfo applicationLanguageInfo;
	private FrameParentHTMLViewer frameParentHTMLViewer;
	private PaletteDialog.PatternSettable patternSettable;
	private PatternPreviewLabel currentPatternPreview;
	private ColorPattern figurePatternValue = new ColorPattern();
	/**
	 * A 2-pixel empty margin sits outside a gray line, so the line is inset from the panel's edge.
	 */
	public static final Border BORDER = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLineBorder(Color.gray));
	private PatternPopup patternPopup;
	private JPopupMenu popup;
	private JPanel patternPanel;
	private boolean isFillPattern;

	public PatternComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, PaletteDialog.PatternSettable patternSettable) {
		this.applicationLanguageInfo = applicationLanguageInfo;
		this.frameParentHTMLViewer = frameParentHTMLViewer;
		this.patternSettable = patternSettable;
		setupUI();
	}

	private void setupUI() {
		patternPanel = new JPanel(new BorderLayout());
		currentPatternPreview = new PatternPreviewLabel();
		patternPanel.add(currentPatternPreview);
		patternPanel.setBorder(BORDER);
		currentPatternPreview.setOpaque(true);
		// Left-button popups open on press and right-button menus on release; only the left-press
		// path checks isEnabled here, and showPopup checks it for the right button.
		currentPatternPreview.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent mouseEvent) {
				if (! currentPatternPreview.isEnabled()) return;
				if (mouseEvent.getButton() == MouseEvent.BUTTON1)
					displayPopup();
			}
			public void mouseReleased(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3)
					showPopup(e.getPoint());
			}
		});
		patternPanel.setMinimumSize(new Dimension(20, 20));
		patternPanel.setPreferredSize(new Dimension(100, 20));
		patternPanel.setMaximumSize(new Dimension(100, 20));
	}

	/**
	 * The colours go into the shared ColorPattern that later popups edit, and save then pushes the
	 * pattern to the settable at once.
	 */
	public void initialize(Color foreground, Color background, Pattern pattern, boolean isFillPattern) {
		figurePatternValue.initialize(pattern, foreground, background);
		currentPatternPreview.setForeground(foreground);
		// Stroke previews always get a black background, whatever background is passed; only fill
		// patterns show it.
		currentPatternPreview.setBackground(isFillPattern ? background : Color.BLACK);
		this.isFillPattern = isFillPattern;
		save();
	}
	
	public JComponent getComponent() {
		return patternPanel;
	}
	
	  public Pattern getPattern() {
	    return figurePatternValue.getPattern();
	  }

	/**
	 * A new PatternPopup is built on every call, so it starts from the current figurePatternValue
	 * and the list chosen by isFillPattern.
	 */
	public void displayPopup() {
		if (! currentPatternPreview.isEnabled()) return;
		List patterns = isFillPattern ? PatternLord.getInstance().getPatterns() : PatternLord.getInstance().getStrokes();
		// Fill patterns use a fixed 9 by 4 grid; strokes use one column with one row each, so 5
		// strokes give 5 rows by 1 column.
		int rows = isFillPattern ? 9 : patterns.size();
		int cols = isFillPattern ? 4 : 1;
		patternPopup = new PatternPopup(this, figurePatternValue, patterns, rows, cols);
		// The y offset equals the panel height, so the popup opens just below the panel, aligned
		// with its left edge.
		patternPopup.show(patternPanel, 0, patternPanel.getHeight());
	}

	public void patternChanged(ColorPattern figurePatternValue) {
		// The given object replaces the field, so later popups start from the value just chosen.
		this.figurePatternValue = figurePatternValue;
		save();
	}

	private void save() {
		currentPatternPreview.getPatternPreview().setColorPattern(figurePatternValue);
		patternPanel.repaint();
		patternSettable.setPattern(figurePatternValue.getPattern());
	}
	
    /**
     * Hides the most recent pattern popup; nothing happens if none has been shown yet.
     */
    public void finished() {
      if (patternPopup != null)
    	  patternPopup.setVisible(false);
    }
	
    private void showPopup(Point point) {
      if (! currentPatternPreview.isEnabled()) return;
  	  createPopupIfNecessary();
  	  if (popup != null) {
  		popup.show(currentPatternPreview, point.x, point.y);
  	  }
    }

  	/**
  	 * The context menu is built on first use and then reused for every later right-click.
  	 */
  	private void createPopupIfNecessary() {
  		if (popup != null) return;
		popup = new JPopupMenu();
		popup.add(new InternationalizedMenuItem(new InternationalizedAbstractAction(applicationLanguageInfo, "whats-this") {
		public void actionPerformed(ActionEvent e) {
			showHelp();
		}
      }, applicationLanguageInfo, 1));
    }

	  private void showHelp() {
		    String helpID = null;
		    if (helpID == null) return;
		    frameParentHTMLViewer.displayPageUnderPrefixAddress(helpID);
	  }
}
