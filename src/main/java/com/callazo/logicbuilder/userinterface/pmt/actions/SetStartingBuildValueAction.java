/*
 * Asks the user for a new starting value within a fixed range and stores it on the editor, falling
 * back to the minimum for any entry that is out of range or not a number.
 */
package com.callazo.logicbuilder.userinterface.pmt.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.pmt.ViewEditor;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class SetStartingBuildValueAction extends AbstractPmtAction
{
    /**
     * Inclusive bounds; the checks below assume minValue is not greater than maxValue.
     */
    private int minValue;
    private int maxValue;

    public SetStartingBuildValueAction(LanguageInfo languageInfo, String textResourceKey, ViewEditor propertiesEditor, int minValue, int maxValue)
    {
        super(languageInfo, textResourceKey, propertiesEditor, null);
        this.languageInfo = languageInfo;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        int previous = propertiesEditor.getStartingValue();
        // An out-of-range current value is offered as the minimum; for example, with range 1..100
        // and a stored 0, the dialog shows 1.
        if (previous < minValue || previous > maxValue)
        {
            previous = minValue;
        }
        // The dialog is centred on the editor's view, and the prompt text is formatted with the
        // minimum and maximum.
        String input = JOptionPane.showInputDialog(propertiesEditor.getView(), languageInfo.getText("enter_value_between_0_and_1", new Object[]{minValue, maxValue}), previous);
        // Cancel gives null and leaves the starting value unchanged.
        if (input == null)
        {
            return;
        }
        int realInput = minValue;
        try
        {
            realInput = Integer.valueOf(input);
        }
        catch(Exception exception)
        {
            // non-numeric input keeps the minimum value
        }

        // With range 1..100, "250" becomes 1 here, "abc" is already 1 from the catch, and "42"
        // stays 42.
        if (realInput < minValue || realInput > maxValue)
        {
            realInput = minValue;
        }

        propertiesEditor.setStartingValue(realInput);
    }
 }
