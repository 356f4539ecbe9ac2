/*
 * Swing control that shows the current fill pattern in a small swatch, next to a button that opens
 * a palette dialog of patterns. Choosing a pattern and pressing OK goes through changePattern,
 * which updates the swatch and notifies PatternChoiceListeners only when the pattern object
 * differs. With a DrawingAttributes attached, the panel observes it, starts from its fill pattern
 * and paints the swatch and palette buttons in its colours. The static PATTERNS array is filled
 * once from PatternLord, without the not-filled and solid entries. It supplies both the default
 * pattern and the palette buttons.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.DrawingAttributes;
import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.Pattern;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.MetalButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class PatternPickerPanel extends JPanel implements DrawingAttributes.DrawingAttributesChangeObserver {

    private LanguageInfo lookup;
    /**
     * Supplies the fill pattern and colours. While it is null, the swatch and buttons paint with
     * white as the pattern colour and black as the background.
     */
    private DrawingAttributes drawingAttributes;

    public PatternPickerPanel(LanguageInfo lookup) {
        this.lookup = lookup;
        init(lookup);
    }

    /**
     * Switching unregisters this panel from the old attributes before registering with the new
     * ones, so only the current object notifies it. The same reference passed again is ignored.
     * New non-null attributes set the swatch to their fill pattern, or to PATTERNS[0] when they
     * have none. Setting null keeps the current pattern.
     */
    public void setDrawingAttributes(DrawingAttributes drawingAttributes) {
        if (this.drawingAttributes!=drawingAttributes) {
            if (this.drawingAttributes!=null) {
                    this.drawingAttributes.removeDrawingAttributesChangeObserver(this);
            }

            this.drawingAttributes = drawingAttributes;

            if (this.drawingAttributes!=null) {
                this.drawingAttributes.addDrawingAttributesChangeObserver(this, true);
                changePattern(this.drawingAttributes.getFillPattern() != null ? this.drawingAttributes.getFillPattern() : PATTERNS[0]);
            }
        }
    }

    /**
     * The swatch starts with no pattern. init gives it PATTERNS[0], which needs PatternLord to
     * offer at least one pattern besides the two removed ones.
     */
    private PatternChoicePanel patternChoicePanel = new PatternChoicePanel(null);
    private int max_height = 25;
    private JButton patternButton;

    private void init(LanguageInfo lookup) {
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // The swatch is fixed at 40 by 25 pixels: preferred, maximum and minimum size are all the
        // same, so BoxLayout cannot stretch it.
        Dimension colorChoicePanelSize = new Dimension(40, max_height);
        patternChoicePanel.setPreferredSize(colorChoicePanelSize);
        patternChoicePanel.setMaximumSize(colorChoicePanelSize);
        patternChoicePanel.setMinimumSize(colorChoicePanelSize);
        patternChoicePanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

        // No listener can be registered yet, so this first changePattern notifies nobody.
        changePattern(PATTERNS[0]);

        patternButton = new JButton(lookup.getText("pattern-picker-panel.pattern-choice-button.pattern"));
        patternButton.addActionListener(patternButtonListener);

        this.add(patternChoicePanel);
        this.add(Box.createRigidArea(new Dimension(5, 0)));
        this.add(patternButton);
        this.add(Box.createHorizontalGlue());
    }

    /**
     * Colours are read from drawingAttributes at paint time, so a repaint is all a change needs.
     */
    public void drawingAttributesChanged(DrawingAttributes da) {
        repaint();
    }

    private static Color DISABLED_COLOR = new Color(153, 153, 153);
    private static Color DISABLED_PATTERN_COLOR = new Color(96, 96, 96);


    /**
     * Returns early when the state is unchanged. Otherwise the swatch and the button follow the
     * new state, and the swatch switches to its gray disabled look.
     */
    public void setEnabled(boolean b) {
        if (b==isEnabled()) return;

        patternChoicePanel.setEnabled(b);
        patternButton.setEnabled(b);
        super.setEnabled(b);
        repaint();
    }

    /**
     * Null is ignored, so this method never clears the swatch.
     */
    public void setCurrentPattern(Pattern pattern) {
        if (pattern!=null) {
            changePattern(pattern);
        }
    }

    public Pattern getCurrentPattern() {
        return patternChoicePanel.getPattern();
    }

    /**
     * Compares by identity. Setting the same Pattern object again neither repaints nor notifies.
     * Any other object does both, even one that would paint alike.
     */
    private void changePattern(Pattern newPattern) {

        if ((patternChoicePanel.getPattern()==null) || (patternChoicePanel.getPattern()!=newPattern)) {
            patternChoicePanel.setPattern(newPattern);

            patternChoicePanel.invalidate();
            patternChoicePanel.repaint();
            notifyPatternChoiceListeners();
        }
    }

    /**
     * Swatch whose border colour shows its enabled state and whose pattern is painted inside the
     * border insets.
     */
    private class PatternChoicePanel extends JPanel {
        private Pattern pattern;

        public PatternChoicePanel(Pattern pattern) {
            init();
            this.pattern = pattern;
        }

        /**
         * Builds a new swatch with the same pattern and enabled state.
         */
        public PatternChoicePanel copy() {
            PatternChoicePanel newPatternChoicePanel = new PatternChoicePanel(getPattern());
            newPatternChoicePanel.setEnabled(isEnabled());
            return newPatternChoicePanel;
        }

        private void init() {
            this.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        }

        public void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            super.paint(g);
            if (pattern != null) {
                Border border = getBorder();
                Insets insets = border.getBorderInsets(this);
                // The content area is the size minus the border insets. For example, a 40 by 25
                // swatch with a 1-pixel line border paints a 38 by 23 pattern.
                Dimension contentDimension = new Dimension(this.getSize().width - (insets.right + insets.left),  this.getSize().height - (insets.bottom + insets.top));

                g.translate(insets.top, insets.left);

                // When enabled, the swatch uses the attributes' pattern colour and background,
                // falling back to the default background when none is set. When disabled, it uses
                // the two fixed gray constants.
                if (isEnabled()) {
                    pattern.paint(g2 , drawingAttributes!=null ? (drawingAttributes.getFillPatternColor()) : Color.WHITE, drawingAttributes!=null ? (drawingAttributes.getBackgroundColor()!=null ? drawingAttributes.getBackgroundColor():drawingAttributes.getDefaultBackgroundColor()) : Color.BLACK, contentDimension);
                }
                else {
                    pattern.paint(g2 , DISABLED_COLOR, DISABLED_PATTERN_COLOR,  contentDimension);
                }
                g.translate(-insets.top, -insets.left);
            }
        }

        public Pattern getPattern() {
            return pattern;
        }

        public void setPattern(Pattern pattern) {
            this.pattern = pattern;
        }

        /**
         * The border turns black when enabled and gray when disabled. An unchanged state returns
         * before the border is touched.
         */
        public void setEnabled(boolean b) {
            if (b==isEnabled()) return ;
            if (b) {
                setBorder(BorderFactory.createLineBorder(Color.BLACK));
            }
            else {
                setBorder(BorderFactory.createLineBorder(DISABLED_COLOR));
            }
            super.setEnabled(b);

        }
    }

    private PatternButtonListener patternButtonListener = new PatternButtonListener();

    /**
     * Preselects a pattern in the palette, shows the palette in a modal OK/Cancel dialog, and
     * applies the selection only on OK. OK_OPTION and YES_OPTION share the value 0.
     */
    private class PatternButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {

            patternPalettePanel.loadPattern();
            int optionReturned = JOptionPane.showConfirmDialog(PatternPickerPanel.this, patternPalettePanel, lookup.getText("pattern-picker-panel.title.pattern"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (optionReturned == JOptionPane.YES_OPTION) {
                changePattern(patternPalettePanel.getSelectedPattern());
            }
        }
    }

    /**
     * Callback fired after the picker's pattern changes. The argument is the picker itself.
     */
    public static interface PatternChoiceListener {
        public void patternChanged(PatternPickerPanel colorPicker);
    }

    /**
     * Raw list of PatternChoiceListener. Duplicates are allowed, so a listener added twice is
     * called twice, and remove drops one occurrence.
     */
    private ArrayList patternChoiceListeners = new ArrayList();

    public void addPatternChoiceListener(PatternChoiceListener patternChoiceListener) {
        patternChoiceListeners.add(patternChoiceListener);
    }

    public void removePatternChoiceListener(PatternChoiceListener patternChoiceListener) {
        patternChoiceListeners.remove(patternChoiceListener);
    }

    /**
     * Listeners are called in registration order.
     */
    private void notifyPatternChoiceListeners() {
        for (int i = 0; i < patternChoiceListeners.size(); i++) {
            ((PatternChoiceListener) patternChoiceListeners.get(i)).patternChanged(this);
        }
    }

    /**
     * One palette is built per picker and reused by every dialog, so its selection stays between
     * openings until loadPattern resets it.
     */
    private PatternPalettePanel patternPalettePanel = new PatternPalettePanel();

    private class PatternPalettePanel extends JPanel {

        private PatternPalettePanel() {
                init();
        }

        /**
         * Builds rows of four buttons, and the last row takes the remainder. For example, ten
         * patterns give rows of 4, 4 and 2: at i=8 the count shrinks to 10-8=2, and the next step
         * reaches i=10 and stops.
         */
        private void init() {
            this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            int patternUILineCount = 4;
            for (int i = 0; (i < PATTERNS.length)&&(patternUILineCount > 0); i+=patternUILineCount) {

                JPanel buttonPanel = new JPanel();
                buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
                // the last row holds only the remaining patterns
                if (patternUILineCount > PATTERNS.length - i) {
                    patternUILineCount = PATTERNS.length - i;
                }
                for (int j = 0; j < patternUILineCount; j++) {
                    PatternChoiceButton patternChoiceButton = new PatternChoiceButton(PATTERNS[i + j]);
                    patternChoiceButton.addActionListener(myButtonListener);
                    buttonPanel.add(patternChoiceButton);
                    buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
                    // Buttons are kept in PATTERNS order for the selection lookups.
                    patternChoiceButtonsList.add(patternChoiceButton);
                }
                buttonPanel.add(Box.createHorizontalBox());
                this.add(buttonPanel);
                this.add(Box.createRigidArea(new Dimension(0, 5)));
            }
        }

        List<PatternChoiceButton> patternChoiceButtonsList = new java.util.ArrayList<PatternChoiceButton>();

        private void loadPattern()  {
            // Without drawingAttributes the current swatch pattern is selected.
            Pattern patternToSelect = drawingAttributes == null ? getCurrentPattern() : drawingAttributes.getFillPattern() != null ? drawingAttributes.getFillPattern() : PATTERNS[0];
            selectPattern(patternToSelect);
        }

        /**
         * Clears every button, then selects the last one whose pattern is the same object. With no
         * match, nothing stays selected.
         */
        private void selectPattern(Pattern patternToSelect) {
            PatternChoiceButton patternMatchingButton = null;
            for (PatternChoiceButton patternChoiceButton : patternChoiceButtonsList) {
                patternChoiceButton.setSelected(false);
                if (patternChoiceButton.getPattern() == patternToSelect) {
                    patternMatchingButton = patternChoiceButton;
                }
            }
            if (patternMatchingButton != null) {
                patternMatchingButton.setSelected(true);
            }
        }

        /**
         * Returns the pattern of the first selected button, or null when none is selected.
         */
        private Pattern getSelectedPattern() {
            for (PatternChoiceButton patternChoiceButton : patternChoiceButtonsList) {
                if (patternChoiceButton.isSelected()) {
                    return patternChoiceButton.getPattern();
                }
            }
            return null;
        }

        private class ButtonListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                // A click only moves the highlight. The swatch changes only after the dialog's OK.
                selectPattern(((PatternChoiceButton) e.getSource()).getPattern());
            }
        }

        private ButtonListener myButtonListener = new ButtonListener();

        private class PatternChoiceButton extends MetalButton {

            private Pattern pattern;

            /**
             * Selection swaps between a 5-pixel black line border and an equally wide empty
             * border, so the button size does not change.
             */
            public void setSelected(boolean b) {
                super.setSelected(b);
                if (b) {
                    setBorder(SelectedBorder);
                }
                else {
                    setBorder(UnselectedBorder);
                }
            }

            public PatternChoiceButton(Pattern pattern) {
                init();
                this.pattern = pattern;
            }

            private void init() {
                this.setBorder(UnselectedBorder);
                // The total size adds the border on both sides: 40+2*5 by 25+2*5 gives 50 by 35
                // pixels, fixed through preferred, maximum and minimum size.
                Dimension totalDimension = new Dimension(PatternChoiceButtonSize.width + (2 * BorderWidth), PatternChoiceButtonSize.height + (2 * BorderWidth))  ;
                this.setPreferredSize(totalDimension);
                this.setMaximumSize(totalDimension);
                this.setMinimumSize(totalDimension);
            }

            public void paint(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;

                super.paint(g2);
                // The pattern is painted at 40 by 25 inside the 5-pixel border, with the same
                // colour rules as the enabled swatch.
                g.translate(BorderWidth, BorderWidth);
                pattern.paint(g2 , drawingAttributes!=null ? (drawingAttributes.getFillPatternColor()) : Color.WHITE, drawingAttributes!=null ? (drawingAttributes.getBackgroundColor()!=null ? drawingAttributes.getBackgroundColor():drawingAttributes.getDefaultBackgroundColor()) : Color.BLACK, PatternChoiceButtonSize);
                g.translate(-BorderWidth, -BorderWidth);
            }

            public Pattern getPattern() {
                return pattern;
            }
        }

    }
    private static Pattern PATTERNS[];

    static {
        // Not-filled and solid are removed from the list PatternLord returns, and the rest goes
        // into PATTERNS. This runs once, when the class is initialised.
        java.util.List<FillPattern> patternsList = PatternLord.getInstance().getPatterns();
        patternsList.remove(PatternLord.NOT_FILLED);
        patternsList.remove(PatternLord.SOLID_PATTERN);
        PATTERNS = new Pattern[patternsList.size()];
        int i = 0;
        for (Pattern pattern : patternsList) {
            PATTERNS[i++] = pattern;
        }
    }

    private static Dimension PatternChoiceButtonSize = new Dimension(40, 25);

    private static final int BorderWidth = 5;
    private static final Border SelectedBorder = BorderFactory.createLineBorder(Color.BLACK, BorderWidth);
    private static final Border UnselectedBorder = BorderFactory.createEmptyBorder(BorderWidth, BorderWidth, BorderWidth, BorderWidth);
}
