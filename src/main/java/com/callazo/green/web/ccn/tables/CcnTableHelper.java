/*
 * Turns a raw key into a display name, using the set definition found by evaluating setDefPath
 * from the session's current tree location. Without a setDefPath, the key comes back unchanged.
 */
package com.callazo.green.web.ccn.tables;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

public class CcnTableHelper {
    public static String getFormattedValue(String key, String setDefPath, WebBrowserSession wbs) {
        String retVal = key;
        if(setDefPath!=null){
            try {

                // A numeric key is cut to its integer part, so "2.0" and "2.7" both become "2". A
                // key that is not a number is kept as it is.
                double possibleKeyDoubled = Double.parseDouble(key);
                int keyAsInt = (int) possibleKeyDoubled;
                key = Integer.toString(keyAsInt);
            }
            catch (NumberFormatException e) {
                // just use the key
            }


            try{

                // If the expression fails or no entry matches, the result is the normalized key,
                // so "2.0" comes back as "2".
                retVal = key; // default
                CoreNode location = wbs.getCurrentTreeLocation();

                CoreNode setDefNode = location.evalToNode(setDefPath);

                // Looks for the child whose KEY attribute equals the normalized key.
                CoreNode entryNode = setDefNode.getChildByAttribute(CoreNodeConstants.KEY, key);

                //get its displayname
                retVal = entryNode.getDisplayName();

            } catch (CoreExpressionException exception) {
                // do nothing - leave as is
            } catch (CoreNotFoundException exception) {
                // do nothing - leave as is
            }
        }
        return retVal;
    }
}
