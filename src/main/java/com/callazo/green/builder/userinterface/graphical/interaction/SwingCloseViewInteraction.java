/*
 * Asks whether to save a view before it closes, using a Swing option dialog, and maps the chosen
 * button to a numeric code. A static auto-no-to-all flag makes confirmSave answer no without
 * showing anything. The flag is shared by every instance and is stored under autoNoToAll in the
 * user Preferences node for this package. The constructor and isAutoNoToAll reload the flag from
 * Preferences, and toggleAutoNoToAll flips it and stores it.
 */
package com.callazo.green.builder.userinterface.graphical.interaction;

import com.callazo.green.builder.foundation.interaction.CloseViewInteraction;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class SwingCloseViewInteraction implements CloseViewInteraction
{
    private Component     parent;
    private LanguageInfo lookup;
    private static boolean autoNoToAll = false;

    public SwingCloseViewInteraction()
    {
        // Rejects construction without the parent and language lookup that confirmSave needs.
        throw new RuntimeException("Cannot instantiate default constructor for this class!");
    }

    public SwingCloseViewInteraction(Component parent, LanguageInfo lookup)
    {
        this.parent = parent;
        this.lookup = lookup;
        // Load the auto-no-to-all setting from preferences
        Preferences prefs = Preferences.userNodeForPackage(SwingCloseViewInteraction.class);
        // The in-memory value serves as the default when the preference has never been stored.
        autoNoToAll = prefs.getBoolean("autoNoToAll", autoNoToAll);
    }

    public int confirmSave(View view)
    {
        return confirmSave(view, false);
    }
    
    // Returns 0 yes, 1 no, 2 yes to all, 3 no to all, 4 cancel
    public int confirmSave(View view, boolean provideToAllOptions)
    {
        if (autoNoToAll)
            return 1;
        
        String yes = lookup.getText("general.yes");
        String no = lookup.getText("general.no");
        String cancel = lookup.getText("general.cancel");
        String yesToAll = lookup.getText("general.yes-to-all");
        String noToAll = lookup.getText("general.no-to-all");

        // The view name fills the {0} placeholder of the localized pattern.
        String pattern = lookup.getText("general.file.confirm-file-save");
        String documentTitle = view.getName();
        String realMessage = MessageFormat.format(pattern, documentTitle);

        String title = lookup.getText("general.file.confirm-file-save-title");

        String[] options;
        if (provideToAllOptions)
            options = new String[] {yes, yesToAll, no, noToAll, cancel};
        else
            options = new String[] {yes, no, cancel};

        // Returns an index into options, or a negative value when the dialog is dismissed without
        // a choice.
        int result = JOptionPane.showOptionDialog(parent, realMessage, title, JOptionPane.YES_NO_CANCEL_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        // Closing the dialog counts as cancel
        if (result < 0)
            return 4;
        // Matched by label, not by index, because the two option layouts differ. With the to-all
        // options, index 2 is no and gives 1; without them, index 2 is cancel and gives 4.
        String resultText = options[result];
        if (resultText.equals(yes))
            return 0;
        else if (resultText.equals(no))
            return 1;
        else if (resultText.equals(yesToAll))
            return 2;
        else if (resultText.equals(noToAll))
            return 3;

        return 4;
    }

    public static boolean isAutoNoToAll() {
        // Load the auto-no-to-all setting from preferences
        Preferences prefs = Preferences.userNodeForPackage(SwingCloseViewInteraction.class);
        autoNoToAll = prefs.getBoolean("autoNoToAll", autoNoToAll);
        return autoNoToAll;
    }

    /**
     * Writes the flipped value at once, so later instances and isAutoNoToAll read it back.
     */
    public static void toggleAutoNoToAll() {
        autoNoToAll = !autoNoToAll; // Change the value

        // Store the setting in preferences
        Preferences prefs = Preferences.userNodeForPackage(SwingCloseViewInteraction.class);
        prefs.putBoolean("autoNoToAll", autoNoToAll);
    }
}
