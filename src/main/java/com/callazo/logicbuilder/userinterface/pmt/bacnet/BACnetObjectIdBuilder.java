/*
 * Fills in BACnet object instance numbers on table rows with two passes over the same rows. The
 * first pass records, per object type, every instance number currently shown, counting unparseable
 * text as 0. The second pass gives the lowest free number to each row that needs one and adds it
 * to that type's list, so later rows of the same type cannot reuse it. buildObjectIds runs the
 * passes in that order, and the second pass relies on it to find a list for every type.
 */
package com.callazo.logicbuilder.userinterface.pmt.bacnet;

import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BACnetObjectIdBuilder
{
    public BACnetObjectIdBuilder()
    {
    }

    /**
     * startingBuildValue is the lowest number tried; values below 1 are raised to 1.
     */
    public void buildObjectIds(List<AbstractDisplayedFieldUIEditor> visibleProperties, int startingBuildValue)
    {
        HashMap<String, List<Integer>> objectTypes = new HashMap<String, List<Integer>>();
        buildUsedBacnetObjectInstances(objectTypes, visibleProperties);
        buildMissingObjectInstanceNumbers(objectTypes, visibleProperties, startingBuildValue);
    }

    private void buildMissingObjectInstanceNumbers(HashMap<String, List<Integer>> objectTypes, List<AbstractDisplayedFieldUIEditor> visibleProperties, int startingBuildValue)
    {
        for (AbstractDisplayedFieldUIEditor baCnetMappableTableProperty : visibleProperties)
        {
            // get Object Id property
            DisplayedFieldUIComponent objectIdUIComponent = baCnetMappableTableProperty.getUIComponent(BACnetDisplayedFieldUIEditor.Column.OBJECT_INSTANCE.ordinal());
            String objectInstance = objectIdUIComponent.getDisplayedField().getValue();
            // get ObjectType property
            String objectType = baCnetMappableTableProperty.getUIComponent(BACnetDisplayedFieldUIEditor.Column.OBJECT_TYPE.ordinal()).getDisplayedField().getValue();
            // get network visible
            DisplayedFieldUIComponent networkVisibleUI = baCnetMappableTableProperty.getUIComponent(BACnetDisplayedFieldUIEditor.Column.NETWORK_VISIBLE.ordinal());
            String networkVisible = networkVisibleUI.getDisplayedField().getValue();

            // if missing or out of range, assign the next unused Id
            int objectInstanceNumber;
            try
            {
                objectInstanceNumber = Integer.valueOf(objectInstance);
            }
            catch (Exception e)
            {
                objectInstanceNumber = 0;
            }
            // A row needs a new number when it is network visible (text 'true', any case) with a
            // number below 1, or when its number exceeds 9999999 whatever its visibility. An
            // unparseable value counts as 0 here, so it is replaced only on visible rows.
            if (("true".equalsIgnoreCase(networkVisible) && objectInstanceNumber < 1) || objectInstanceNumber > 9999999)
            {
                // Example: with start 0 and the type's used list {0, 1, 2, 5}, the counter begins
                // at 1, skips 1 and 2, and 3 is assigned and added.
                int counter = (startingBuildValue < 1) ? 1 : startingBuildValue;
                // Never null, because the first pass registered this row's type and only the
                // instance field changes between passes.
                List<Integer> usedNumbers = objectTypes.get(objectType);
                while (usedNumbers.contains(counter))
                {
                    counter++;
                }
                objectIdUIComponent.getDisplayedField().setValue(Integer.toString(counter));
                // The displayed field is changed first, and update() then refreshes the component
                // showing it.
                objectIdUIComponent.update();
                usedNumbers.add(counter);
            }
        }
    }

    private void buildUsedBacnetObjectInstances(HashMap<String, List<Integer>> objectTypes, List<AbstractDisplayedFieldUIEditor> visibleProperties)
    {
        for (AbstractDisplayedFieldUIEditor baCnetMappableTableProperty : visibleProperties)
        {
            // get Object Id property
            String objectInstance = baCnetMappableTableProperty.getUIComponent(BACnetDisplayedFieldUIEditor.Column.OBJECT_INSTANCE.ordinal()).getDisplayedField().getValue();
            // get ObjectType property
            String objectType = baCnetMappableTableProperty.getUIComponent(BACnetDisplayedFieldUIEditor.Column.OBJECT_TYPE.ordinal()).getDisplayedField().getValue();

            // get used object numbers
            int objectInstanceNumber;
            try
            {
                objectInstanceNumber = Integer.valueOf(objectInstance);
            }
            catch (Exception e)
            {
                objectInstanceNumber = 0;
            }
            // Every row adds its number, even a 0 from a parse failure or an out-of-range value.
            // Since the counter starts at 1 or above, a 0 entry never blocks an assignment.
            if (objectTypes.get(objectType) == null)
            {
                List<Integer> usedNumbers = new ArrayList<Integer>();
                usedNumbers.add(Integer.valueOf(objectInstanceNumber));
                objectTypes.put(objectType, usedNumbers);
            }
            else
            {
                List<Integer> usedNumbers = objectTypes.get(objectType);
                usedNumbers.add(Integer.valueOf(objectInstanceNumber));
            }
        }
    }
}
