/*
 * Debug action that turns microblock internal names typed by the user into their localized display
 * names and puts them on the system clipboard. getNames shows a text-area dialog and returns one
 * entry per line. actionPerformed looks each entry up through the librarian and translates the
 * definition's display-name resource key with the language info. It then joins the results with
 * newlines, keeping the input order.
 */
package com.callazo.logicbuilder.userinterface.debug.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ConvertMicroblockNames extends InternationalizedAbstractAction {
    private final Window parent;
    private final Librarian librarian;
    private final LanguageInfo languageInfo;

    public ConvertMicroblockNames(Window frame, Librarian librarian, LanguageInfo languageInfo) {
        super(languageInfo, "convert-microblock-names");
        this.parent = frame;
        this.librarian = librarian;
        this.languageInfo = languageInfo;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        List<String> enteredNames = getNames();
        // A null list means the dialog was not confirmed with OK, so nothing is converted or
        // copied.
        if (enteredNames == null) {
            return;
        }

        if (enteredNames.isEmpty()) {
            return;
        }

        List<String> displayedNames = new ArrayList<>();
        for(String value : enteredNames) {
            // Lines are passed to the lookup exactly as typed, without trimming, so any
            // surrounding spaces are part of the key.
            Definition definition = librarian.getDefinition(value);
            String nameKey = definition.getDisplayNameResourceKey();
            String name = languageInfo.getText(nameKey);
            displayedNames.add(name);
        }

        String joined = displayedNames.stream().collect(Collectors.joining("\n"));

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        // The clipboard gets the names one per line with no trailing newline; the null owner means
        // no notification when the contents are later replaced.
        toolkit.getSystemClipboard().setContents(new StringSelection(joined), null);
        JOptionPane.showMessageDialog(parent, "The names are on the clipboard");
    }

    private List<String> getNames() {
        JPanel panel = new JPanel(new BorderLayout());
        final JTextArea textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(100, 300));

        panel.add(leftJustify(new JLabel("Enter internal name of microblocks (m$baix1) to convert to their display names (Analog Input)")), BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);

        // With DEFAULT_OPTION and no custom options the dialog shows a single OK button; closing
        // the window returns CLOSED_OPTION, which the check below treats as a cancel.
        int result = JOptionPane.showOptionDialog(parent, panel, "Convert Microblock Names", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
        if (result != JOptionPane.OK_OPTION) {
            return null;
        }

        String s = textArea.getText();

        // String.split drops trailing empty strings, so a final newline adds no entry; blank lines
        // in the middle stay as empty entries.
        String[] split = s.split("\n");

        return Arrays.asList(split);
    }

    /**
     * Wraps the given components in a left-to-right BoxLayout row, used here to hold the prompt
     * label in the north slot.
     */
    private JPanel leftJustify(JComponent... components) {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        for(JComponent comp : components) {
            panel.add(comp);
        }

        return panel;
    }
}
