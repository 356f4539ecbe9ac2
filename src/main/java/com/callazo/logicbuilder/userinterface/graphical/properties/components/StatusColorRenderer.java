package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ColorConstants;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.common.swing.ColorBlockComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * This class should be used to render a table cell representing DisplayedFields
 * with a value of type ColorConstant.
 */

public class StatusColorRenderer implements TableCellRenderer
{
    /**
     * One panel is reused for every cell this renderer paints, so each call to setColor overwrites
     * what the previous cell showed.
     */
    private JPanel panel;
    private ColorBlockComponent colorBlock;
    private JLabel colorDescriptionLabel;
    private java.util.List defaultColors;

    private LanguageInfo languageInfo;


        /**
     * Constructs the status color renderer to be used for rendering displayed fields with associated status colors.
     * @param languageInfo LanguageInfo for the response language.
     */

    public StatusColorRenderer (LanguageInfo languageInfo)
    {
        this.languageInfo=languageInfo;
        setupUI();
    }

    public void setOpaque(boolean isOpaque){
    	this.panel.setOpaque(isOpaque);
    }

    /**
     * Creates the user interface elements needed for this renderer.
     */
    private void setupUI ()
    {
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        colorBlock = new ColorBlockComponent();
        colorBlock.setPreferredSize(new Dimension(16,16));
        colorDescriptionLabel=new JLabel();
        panel.add(colorBlock);
        panel.add(Box.createHorizontalStrut(5));
        panel.add (colorDescriptionLabel);
        panel.add (new Box.Filler (new Dimension (0,0), new Dimension(1,1),
                        new Dimension (Integer.MAX_VALUE,1)));
        panel.setBackground(RendererConstants.NOT_FOCUSED_BACKGROUND_COLOR);
        // The list is built once per renderer, so getColorValue can only return one of these
        // eleven constants.
        defaultColors = getDefaultColors();

    }

    /**
     * Determines the ColorConstant associated with a particular colorValue.
     * @param colorValue The color value used to find the ColorConstant.
     * @return The appropriate ColorConstant or null if there is no known ColorConstant associated with colorValue.
     */
    public ColorConstants.ColorConstant getColorValue (int colorValue)
    {
        // Returns the first constant whose value matches; a value in none of the defaults gives
        // null.
        ColorConstants.ColorConstant soughtColorConstant=null;
        Iterator iterator = defaultColors.iterator();
        // The loop stops as soon as a match is found, since a match leaves soughtColorConstant
        // non-null.
        while (iterator.hasNext() && soughtColorConstant==null)
        {
            soughtColorConstant = (ColorConstants.ColorConstant) iterator.next();
            if (soughtColorConstant.value!=colorValue)
                soughtColorConstant=null;
        }
        return soughtColorConstant;
    }

    /**
     * Gets the values of the default colors used in the status color editor.
     */
    public static java.util.List getDefaultColors ()
    {
        // A new list is built on every call, so callers can change the returned list without
        // affecting this renderer.
        java.util.List colorValues = new ArrayList();
        colorValues.add(ColorConstants.LIGHT_GRAY);
        colorValues.add(ColorConstants.WHITE);
        colorValues.add(ColorConstants.RED_LOW);
        colorValues.add(ColorConstants.DARK_BLUE);
        colorValues.add(ColorConstants.LIGHT_BLUE);
        colorValues.add(ColorConstants.GREEN);
        colorValues.add(ColorConstants.SPECKLED_GREEN);
        colorValues.add(ColorConstants.YELLOW);
        colorValues.add(ColorConstants.ORANGE);
        colorValues.add(ColorConstants.RED_HIGH);
        colorValues.add(ColorConstants.PURPLE);
        return colorValues;
    }

    /**
     * Gets the table cell renderer component for the ColorConstant cell.
     * @see javax.swing.table.TableCellRenderer
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
                                   boolean isSelected, boolean hasFocus,
                                   int row, int column)
    {
		// The cell value must be a DisplayedField whose value is a decimal integer string.
		DisplayedField displayedField = (DisplayedField)value;
        setColor(displayedField.getValue());
        return panel;
    }

    public Component getMainComponent ()
    {
        return panel;
    }

    /**
     * Sets the displayed color
     * @param colorString The desired color value as a string.
     */
    public void setColor (String colorString)
    {
        // A non-numeric string throws NumberFormatException, and an unknown number makes
        // getColorValue return null, which setColor then dereferences.
        ColorConstants.ColorConstant colorConstant = getColorValue(Integer.parseInt(colorString));
        setColor (colorConstant);
    }

    /**
     * Sets the displayed color
     * @param colorConstant the desired color
     */
    public void setColor (ColorConstants.ColorConstant colorConstant)
    {
        colorBlock.setForeground(colorConstant.color);
        colorDescriptionLabel.setText(languageInfo.getText(colorConstant.descriptionKey));
        // The label text width can change with each color, so the layout is redone before the
        // panel is returned for painting.
        panel.invalidate();
        panel.validate();
    }

}
