/*
 * Renders each validation error in a JList as a row holding a level icon and a word-wrapped
 * message, reusing one panel, label and text area for every cell. Each row's height follows its
 * wrapped text: a separate text area that is never shown is sized to the available width to
 * measure the message, and that size is then set on the visible text area. The list's fixed cell
 * height is set to -1 so rows can differ in height. Unselected rows alternate between white and
 * light grey, and the focused cell gets a border in the selection colour.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

public class ErrorListCellRenderer implements ListCellRenderer, InternationalizationObserver {

    private LanguageInfo languageInfo;
    private JPanel panel = new JPanel();
    private JLabel label = new JLabel();
    private JTextArea textArea = new JTextArea();
    private Border focusedBorder;
    private Border notFocusedBorder;
    private ImageIcon errorIcon;
    private ImageIcon warningIcon;
    /**
     * Odd indices use this grey and even indices use white; white also becomes the list's own
     * background in the constructor.
     */
    private Color backgroundColorOdd = new Color(230, 230, 230);
    private Color backgroundColorEven = new Color(255, 255, 255);
    /**
     * Used only to measure text and never added to the panel, so resizing it does not disturb the
     * rendered text area.
     */
    private JTextArea dummyTextArea;

    public ErrorListCellRenderer(LanguageInfo languageInfo, ErrorsPanel.UpdateLayoutList list) {
        this.languageInfo = languageInfo;
        errorIcon = languageInfo.getImageIcon("resources/general/error.png");
        warningIcon = languageInfo.getImageIcon("resources/general/warning.gif");
        // Both borders take their colours from the list as it is at this point; the unfocused one
        // uses the background from before the list is set to white below.
        focusedBorder = BorderFactory.createLineBorder(list.getSelectionBackground(), 1);
        notFocusedBorder = BorderFactory.createLineBorder(list.getBackground(), 1);
        list.setBackground(backgroundColorEven);
        // -1 makes the list ask each returned component for its own height instead of using one
        // height for every row.
        list.setFixedCellHeight(-1);
        textArea.setOpaque(false);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        dummyTextArea = new JTextArea();
        dummyTextArea.setLineWrap(true);
        dummyTextArea.setWrapStyleWord(true);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        panel.add(label);
        panel.add(Box.createHorizontalStrut(3));
        panel.add(textArea);
        panel.add(Box.createHorizontalGlue());

        // Top alignment keeps the icon level with the first line of a message that wraps onto
        // several lines.
        label.setAlignmentY(Component.TOP_ALIGNMENT);
        textArea.setAlignmentY(Component.TOP_ALIGNMENT);
        panel.setAlignmentY(Component.TOP_ALIGNMENT);

        languageInfoChanged(languageInfo);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        ErrorHolder error = (ErrorHolder) value;
        String text = error.getMessage(languageInfo.getLocale());
        dummyTextArea.setText(text);
        textArea.setText(text);
        if (isSelected) {
            textArea.setForeground(list.getSelectionForeground());
            panel.setBackground(list.getSelectionBackground());
        } else {
            textArea.setForeground(list.getForeground());
            // For example, rows 0 and 2 are white and rows 1 and 3 are grey.
            if (index % 2 == 0) {
                panel.setBackground(backgroundColorEven);
            } else {
                panel.setBackground(backgroundColorOdd);
            }
        }
        // FATAL errors show the error icon and WARNING errors show the warning icon.
        if (error.getErrorLevel() == ErrorLevel.FATAL) {
            label.setIcon(errorIcon);
        } else if (error.getErrorLevel() == ErrorLevel.WARNING) {
            label.setIcon(warningIcon);
        }
        if (cellHasFocus) {
            panel.setBorder(focusedBorder);
        } else {
            panel.setBorder(notFocusedBorder);
        }

        //resize the 'dummy' text area to determine what the preferred size of the text area should be
        int width = list.getWidth() - label.getWidth() - 10;
        //set the 'dummy' text area to have the correct width (and some large height) and then get the preferred size
        dummyTextArea.setSize(width, Integer.MAX_VALUE);
        // Width is the list width minus the label width minus 10; for example, 400 - 16 - 10 =
        // 374. With the height set to Integer.MAX_VALUE, only the width limits the wrapping, so
        // the preferred size gives the height needed at that width.
        Dimension preferredSize = dummyTextArea.getPreferredSize();
        //make sure the component will resize down if the list component is resized (i.e. set maximum and minimum allowed sizes)
        textArea.setMaximumSize(new Dimension(width, Integer.MAX_VALUE));
        // The maximum and minimum widths match the measured width so the row shrinks when the list
        // narrows, and the height never drops below 20.
        textArea.setMinimumSize(new Dimension(width, 20));
        //set the correct preferred size on the re-used error JTextArea holder component
        textArea.setPreferredSize(preferredSize);

        //force revalidation of sub-components and then whole cell
        label.invalidate();
        // Invalidating and then validating recomputes the layout with the new sizes before the
        // list measures and paints the returned panel.
        textArea.invalidate();
        panel.invalidate();
        //validate textArea to make sure its sub-component geometry is recalculated correctly
        textArea.validate();
        panel.validate();

        return panel;
    }

    /**
     * Keeps the new LanguageInfo so later cells get their messages in its locale, and gives all
     * three text components its font.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        label.setFont(languageInfo.getFont());
        textArea.setFont(languageInfo.getFont());
        dummyTextArea.setFont(languageInfo.getFont());
    }
}
