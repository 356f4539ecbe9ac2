/*
 * Turns a node into a one-letter sort key. Device nodes use their system status offset by 100,
 * other nodes use their color number, and a fixed table maps the number to a letter, with "A" for
 * any value not in the table. When getFieldValues is true, values are refreshed before they are
 * read; any throwable gives 0.
 */
package com.callazo.green.core.tools;

import com.callazo.green.core.data.CoreNode;

import org.jdom.Element;

/**
 * Plugin that produces a sort value from a node's color or device status
 *
 */
public class ColorSortValuePlugin implements XmlDataExtractorValuePlugin{

    @Override
    public String getValue(CoreNode node, Element valueElement, boolean getFieldValues) {
        int colorNumber;
        try {
            //devices are sorted by their system status
            if(node.isInCategory(4096)){
                String statusString = null;

                // When getFieldValues is false, the status is not read and statusString stays
                // null, so the result is 5 + 100 = 105, giving "C".
                if(getFieldValues){
                    CoreNode status = node.evalToNode("driver/device/system_status");
                    if(getFieldValues) status.makeFresh(1);
                    statusString = status.getValueString();
                }

                // "<null>" is treated like null, as unknown status 5.
                if(statusString == null || statusString.equals("<null>")){//Unknown, and not able to be determined.
                    colorNumber = 5;
                }else{
                    colorNumber = Integer.parseInt(statusString);
                }

                // For example, status text "2" gives 102, which maps to "G".
                colorNumber += 100; //device statuses are offset by 100 from colors
            }else{
                CoreNode color = node.findMyColor();

                if(getFieldValues) color.makeFresh(1);
                String colorString = color.getValueString();

                // A color that is missing or "<null>" counts as 0 and maps to "D".
                if(colorString == null || colorString.equals("<null>")){
                    colorNumber = 0;
                }else{
                    colorNumber = Integer.parseInt(colorString);
                }
            }

        }catch(Throwable th){
            // Also catches NumberFormatException: "abc" gives 0, so "D", even for a device, with
            // no offset of 100.
            colorNumber = 0;
        }

        String sort;
        // Numbers 11, 12, 16 and up to 99, and 106 and above, fall through to "A", which sorts
        // before every other letter.
        switch(colorNumber){
            case 0:
                sort = "D"; break;
            case 1:
                sort = "P"; break;
            case 2:
                sort = "J"; break;
            case 3:
                sort = "M"; break;
            case 4:
                sort = "O"; break;
            case 5:
                sort = "U"; break;
            case 6:
                sort = "R"; break;
            case 7:
                sort = "N"; break;
            case 8:
                sort = "L"; break;
            case 9:
                sort = "K"; break;
            case 10:
                sort = "Q"; break;
            case 13:
                sort = "I"; break;
            case 14:
                sort = "F"; break;
            case 15:
                sort = "E"; break;
            case 100:
                sort = "S"; break;
            case 101:
                sort = "T"; break;
            case 102:
                sort = "G"; break;
            case 103:
                sort = "H"; break;
            case 104:
                sort = "B"; break;
            case 105:
                sort = "C"; break;
            default:
                sort = "A";
        }
        return sort;
    }
}
