/*
 * Fills in N2 point types and point addresses for a list of table rows in three passes that must
 * run in this order. The first gives each enabled row whose type is "-1" a type derived from its
 * BACnet object type, so later passes group it under a real type. The second records, per
 * point-type string, every address already in 1..255, from enabled and disabled rows alike. The
 * third gives each qualifying enabled row the lowest free address for its type and adds it to the
 * same map, so later rows skip it.
 */
package com.callazo.logicbuilder.userinterface.pmt.n2;

import com.callazo.green.common.foundation.pmt.N2PointType;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.pmt.N2Values;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class N2PointAddressBuilder {

    public void build(List<AbstractDisplayedFieldUIEditor> n2TableProperties, int startingBuildValue) {
        // A fresh map on each call, so only addresses still stored in the rows count as used.
        HashMap<String, List<Integer>> pointAddresses = new HashMap<String, List<Integer>>();
        buildPointTypesFromBacnetObjectTypes(n2TableProperties);
        buildUsedPointAddressList(n2TableProperties, pointAddresses);
        buildMissingPointAddresses(n2TableProperties, pointAddresses, startingBuildValue);
    }

    private void buildPointTypesFromBacnetObjectTypes(List<AbstractDisplayedFieldUIEditor> n2TableProperties) {
        for (AbstractDisplayedFieldUIEditor n2MappedTableProperty : n2TableProperties) {

            DisplayedFieldUIComponent pointTypeUI = n2MappedTableProperty.getUIComponent(N2Values.POINT_TYPE.ordinal());
            DisplayedField pointTypeField = pointTypeUI.getDisplayedField();

            DisplayedFieldUIComponent enabledUI = n2MappedTableProperty.getUIComponent(N2Values.ENABLE.ordinal());
            DisplayedField enabledField = enabledUI.getDisplayedField();

            if ("1".equals(enabledField.getValue())) {
                if ("-1".equals(pointTypeField.getValue())) {  // UNCONFIGURED
                String bacnetType = n2MappedTableProperty.getUIComponent(N2Values.OBJECT_TYPE.ordinal()).getDisplayedField().getValue();
                // The derived type's number is stored and the component updated so the combo shows
                // it.
                N2PointType n2PointType = N2PointType.getN2PointType(bacnetType);
                pointTypeField.setValue(Integer.toString(n2PointType.value()));
                pointTypeUI.update();
            }
        }
    }
    }

    private void buildUsedPointAddressList(List<AbstractDisplayedFieldUIEditor> n2TableProperties, HashMap<String, List<Integer>> pointAddresses) {
        for (AbstractDisplayedFieldUIEditor n2MappedTableProperty : n2TableProperties) {
            String pointAddress = n2MappedTableProperty.getUIComponent(N2Values.POINT_ADDRESS.ordinal()).getDisplayedField().getValue();
            String pointType = n2MappedTableProperty.getUIComponent(N2Values.POINT_TYPE.ordinal()).getDisplayedField().getValue();

            // An empty, null or non-numeric address becomes 0 and so reserves nothing.
            int pointAddressNumber;
            try {
                pointAddressNumber = Integer.valueOf(pointAddress);
            } catch (Exception e) {
                pointAddressNumber = 0;
            }
            // Rows with type "-1" or an address outside 1..255 reserve nothing; an address shared
            // by two rows is added twice and both rows keep it.
            if ("-1".equals(pointType)||pointAddressNumber<1||pointAddressNumber>255) continue; // UNCONFIGURED
            if (pointAddresses.get(pointType) == null) {
                List<Integer> usedNumbers = new ArrayList<Integer>();
                usedNumbers.add(pointAddressNumber);
                pointAddresses.put(pointType, usedNumbers);
            } else {
                List<Integer> usedNumbers = pointAddresses.get(pointType);
                usedNumbers.add(pointAddressNumber);
            }
        }
    }

    private void buildMissingPointAddresses(List<AbstractDisplayedFieldUIEditor> n2TableProperties, HashMap<String, List<Integer>> pointAddresses, int startingBuildValue) {
        for (AbstractDisplayedFieldUIEditor n2MappedTableProperty : n2TableProperties) {

            DisplayedFieldUIComponent pointAddressUIComponent = n2MappedTableProperty.getUIComponent(N2Values.POINT_ADDRESS.ordinal());
            String pointAddress = pointAddressUIComponent.getDisplayedField().getValue();
            String pointType = n2MappedTableProperty.getUIComponent(N2Values.POINT_TYPE.ordinal()).getDisplayedField().getValue();

            DisplayedFieldUIComponent enabledUI = n2MappedTableProperty.getUIComponent(N2Values.ENABLE.ordinal());
            DisplayedField enabledField = enabledUI.getDisplayedField();

            int pointAddressNumber;
            try {
                pointAddressNumber = Integer.valueOf(pointAddress);
            } catch (Exception e) {
                pointAddressNumber = 0;
            }
            // Because && binds before ||, a row qualifies when it is enabled and either has a type
            // other than "-1" with an address below 1, or has an address above 255 whatever its
            // type.
            if ("1".equals(enabledField.getValue())&&(!"-1".equals(pointType)&&pointAddressNumber<1||pointAddressNumber>255)) {
                reallyBuildIt(pointAddresses, pointAddressUIComponent, pointType, startingBuildValue);
            }
        }
    }

    /**
     * Searches upward from startingBuildValue, raised to 1 if lower, for the first number this
     * type has not used. With used [1, 2, 4] and a start of 1, the counter passes 1 and 2 and
     * assigns 3, which is then added so the next row of that type gets 5. If the counter passes
     * 255, as with a start of 300, the field is left unchanged.
     */
    private void reallyBuildIt(HashMap<String, List<Integer>> pointAddresses, DisplayedFieldUIComponent pointAddressUIComponent, String pointType, int startingBuildValue) {
        int counter = startingBuildValue < 1 ? 1 : startingBuildValue;
        List<Integer> usedNumbers = pointAddresses.get(pointType);
        if (usedNumbers == null) {
            usedNumbers = new ArrayList<Integer>();
            pointAddresses.put(pointType, usedNumbers);
        }
        while (usedNumbers.contains(counter) && counter <= 255) {
            counter++;
        }
        if (counter <= 255) {
            pointAddressUIComponent.getDisplayedField().setValue(Integer.toString(counter));
            pointAddressUIComponent.update();
            usedNumbers.add(counter);
        }
    }
}
