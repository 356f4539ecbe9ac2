package com.callazo.green.builder.userinterface.graphical.association.interaction;

import com.callazo.green.builder.foundation.association.interaction.AssociationInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.JOptionPane;

public class SwingAssociationInteractionPrompt implements AssociationInteraction
{
    private Component parent;
    private LanguageInfo lookup;
    private boolean schematicMode = false;

    public SwingAssociationInteractionPrompt()
    {
        // Blocks the no-argument constructor so every instance has a parent component and a
        // language lookup.
        throw new RuntimeException("Cannot instantiate default constructor for this class!");
    }

    public SwingAssociationInteractionPrompt(Component parent, LanguageInfo langInfo)
    {
        this.parent = parent;
        this.lookup = langInfo;
    }

    /**
     * Asks the overlord what to do when given a key for an existing association. This method is used to query the user
     * for one of three options: replace all values, replace current value, no action.
     * @param labelText the label text of the association
     * @param key the key for the association to focus on
     * @return which option to take based on replacing or appending
     */
    public int associationAlreadyExistsReplaceOrAppend(String labelText, String key)
    {
        // Always gives the same fixed answer, without asking the user.
        return 1;
    }

    /**
     * Asks the overlord what to do when trying to create a region that is apparently already in use.
     *
     * @param previousKey the key already associated with the region
     * @param currentKey  the key of the new association
     * @return which option to take based on region already associated
     */
    public int regionAlreadyAssociatedReplaceOrCancel(String previousKey, String currentKey)
    {
        // Always gives the same fixed answer, without asking the user.
        return 2;
    }

    /**
     * Informs the overlord that a color has been ignored.
     *
     * @param labelText the label text of the association
     * @param key       the key for the association to focus on
     * @param color     the color used to ignore point
     * @param location  the location of the point that has been ignored
     */
    public void ignoredColor(String labelText, String key, Color color, Point location)
    {
        // The argument order matches placeholders {0} to {6}: x, y, red, green, blue, label text,
        // key. Numbers are passed as strings so MessageFormat applies no locale grouping, e.g.
        // 1024 stays "1024" rather than "1,024".
        final String[] messageArgs =
                {
                        Integer.toString(location.x),
                        Integer.toString(location.y),
                        Integer.toString(color.getRed()),
                        Integer.toString(color.getGreen()),
                        Integer.toString(color.getBlue()),
                        labelText,
                        key
                };

        // load particular strings
        final String message = MessageFormat.format(lookup.getText("image-association.association-interaction.color-ignored"), messageArgs);
        final String title = lookup.getText("image-association.association-interaction.color-ignored-title");

        // prompt
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Informs the overlord that a border color was found in the image.
     *
     * @param labelText the label text of the association
     * @param key       the key for the association to focus on
     * @param color     the border color found
     * @param location  the location of the point with the border color
     */
    public void borderColor(String labelText, String key, Color color, Point location)
    {
        // Same argument order as ignoredColor: x, y, red, green, blue, label text, key, formatted
        // as strings for the same reason.
        final String[] messageArgs =
                {
                        Integer.toString(location.x),
                        Integer.toString(location.y),
                        Integer.toString(color.getRed()),
                        Integer.toString(color.getGreen()),
                        Integer.toString(color.getBlue()),
                        labelText,
                        key
                };

        // load particular strings
        final String message = MessageFormat.format(lookup.getText("image-association.association-interaction.border-color"), messageArgs);
        final String title = lookup.getText("image-association.association-interaction.border-color-title");

        // prompt
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Returns the set of association types may be used for the ui.
     *
     * @param areColorsUsed is color support enabled
     * @return the set of association types may be used for the ui
     */
    public int getAssociationTypes(boolean areColorsUsed)
    {
        // Schematic mode overrides the colour setting.
        if (schematicMode)
        {
            return 1;
        }
        return areColorsUsed ? 7 : 6;        
    }

    /**
     * Returns the locale that should be used when looking up labels. This is called <em>a lot</em> by the UI and therefore it is recommended to implementers of this method
     * to cache the value for improved performance.
     *
     * @return the locale that should be used when looking up labels
     */
    public Locale getLocale()
    {
        // Delegates to the lookup on every call, with no caching here.
        return lookup.getLocale();
    }

    /**
     * Returns true if all newly created associations should be selected after creation.
     * @return true if newly created associations should be selected
     */
    public boolean selectAfterCreation()
    {
        // Newly created associations are always selected.
        return true;
    }

    /**
     * Determines if schematic mode is used or not. If so then screen points will use offset values.
     * No other assumptions are made.
     *
     * @return true if schematic is in use
     */
    public boolean isSchematicMode()
    {
        return schematicMode;
    }

    /**
     * Sets if schematic mode is used. If so then screen points will use offset values.
     * No other assumptions are made.
     *
     * @param schematicMode true if schematic is in use
     */
    public void setSchematicMode(boolean schematicMode)
    {
        this.schematicMode = schematicMode;
    }
}
