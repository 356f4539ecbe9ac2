/*
 * Supplies set-definition choices for a CCN table cell by reading the row format's definition map
 * through the wrapped CcnUITable. The key, display-attribute and rule setters do nothing, and
 * their getters return null. getElements builds an ordered map from key to text, and
 * getKeyValuePairs turns that same map into a list of entries, so both report the same order.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.ccn.tables.CcnRow;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.ccn.tables.CcnTableCell;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CcnUITable;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CcnDiscreteSetDefValueBinder implements SetDefinitionValueBinder, NoCoreNodeSetDefinitionValueBinder {

    CcnUITable tableWrapper;
    
    public CcnDiscreteSetDefValueBinder(CcnUITable uiTable){
        tableWrapper = uiTable;
    }
    
    @Override
    public NodeAttribute getAttributeForKey() {
        return null;
    }

    @Override
    public NodeAttribute getAttributeForDisplay() {
        return null;
    }

    @Override
    public void setAttributeForKey(NodeAttribute attributeForKey) {
        //ignore
    }

    @Override
    public void setAttributeForDisplay(NodeAttribute attributeForDisplay) {
        //ignore
    }

    @Override
    public String getAllowedRuleString() {
        return null;
    }

    @Override
    public void setAllowedRuleString(String allowedRuleString) {
        //ignore
    }

    @Override
    @SuppressWarnings("unchecked")
    public LinkedHashMap getElements( SetDefinitionAssociation assoc ) {

        CcnTableCell cell = CcnTableCell.getCell( (Association) assoc, tableWrapper, null );
      
        LinkedHashMap linkMap = new LinkedHashMap();
        CcnRow row = cell.getRow();
        Map defMap = row.getFormat().getDefMap();
        // With no definition map, the row's low limit becomes the only choice and serves as both
        // key and text. If reading it fails, the user is notified with error code 3000 and the
        // fallback key "0" is kept, giving {"0"="0"}.
        if(defMap == null){                                             //no set def, use low limit as the setdef text.
            String key = "0";
            try {
                key = row.getLowLimit();
            } catch (CcnException e) {
                String errorMsg = "Error in getting value for expression " + ((SingleValuedAssociation) assoc).getExpression();
                tableWrapper.getNode().getSession().getUserSession().notifyUserOfError(3000, errorMsg);
            }
            linkMap.put( key, key );
        }else{
            //sort the set definition entries by numeric key
            List orderedKeyList = new ArrayList();    //key list to put LinkedHashMap in order of key
            Set keySet  = defMap.keySet();                //Get a set of the entries with order un-kept
            try{
                Iterator keyIter = keySet.iterator();
                while( keyIter.hasNext() ){
                    String key = (String) keyIter.next();
                    // Keys are parsed as integers so that they sort numerically: keys "10", "2"
                    // and "1" come out as 1, 2, 10 instead of the string order 1, 10, 2.
                    Integer keyAsInt = new Integer( key );
                    orderedKeyList.add( keyAsInt );
                }
    
                Collections.sort( orderedKeyList );
    
                Iterator keyIter1 = orderedKeyList.iterator();          //Iterate through an ordered list
                while( keyIter1.hasNext() ){                            //to put LinkedHashMap in order of key
                    Integer key = (Integer) keyIter1.next();            //and insert into HashMap linkMap
                    linkMap.put( key.toString(), defMap.get( key.toString() ));
                }
            }catch( NumberFormatException e ){                          //found key other than a number
                linkMap.putAll(defMap);                                 //insert as is
            }
        }
        return linkMap;
    }

    @Override
    public String getSetDefinitionExpression(SingleValuedAssociation assoc) {
        String expr = assoc.getExpression();
        // Keeps the expression from its first underscore onward, so "row_12" yields "setdef_12".
        // The expression must contain an underscore, because indexOf returning -1 makes substring
        // throw.
        expr = expr.substring(expr.indexOf("_"));
        return "setdef" + expr;
    }

    @Override
    public List<SetDefinitionEntry> getKeyValuePairs( SetDefinitionAssociation setDefAssoc ){
        List setDefEntries = new ArrayList();
        // Reuses getElements, so the entries follow the same numeric or fallback order, and each
        // text is cast to String.
        Map elements = getElements( setDefAssoc );
        Set keySet = elements.keySet();
        for( Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            setDefEntries.add( new SetDefinitionEntry(key, (String) elements.get(key)) );
        }
        return setDefEntries;
    }
}
