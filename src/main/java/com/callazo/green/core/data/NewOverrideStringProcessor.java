package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
* An iterator for OverrideString that converts into a modified OverrideString. Used during bubbling of linked property 
* changes.
*/


class NewOverrideStringProcessor implements Iterator<NodeAttribute> {
        private Iterator<OverrideString.AttributeValuePair> iterator;
        private OverrideString.AttributeValuePair currentPair;
        private LinkTable linkTable;
        private NodeAttribute linkAttribute;
        short nodeType;
        private LinkTable.LinkData linkData;
        private String oldDefValue;
        private OverrideString newString=null;

        /**
         * @param oldOverrideString original overrideString to modify
         */
    NewOverrideStringProcessor(@Nullable OverrideString oldOverrideString, @NotNull LinkTable linkTable, short nt) {
         this.linkTable = linkTable;
         this.nodeType = nt;
         // Null when the node type has no link attribute. In that case every pair is handled as a
         // plain attribute.
         linkAttribute = findLinkAtttribute(nt);

        if(linkAttribute != null && nt != 7 && nt != 72) {
            CJProduct.logFault("only URL node type expected - found " + NodeType.toString(nt));
        }
        // With a null original string the iterator stays null, so hasNext is false and next throws
        // NoSuchElementException. Nothing is processed and getNewOverrideString returns null.
        if (oldOverrideString != null)
		iterator = oldOverrideString.iterator();
    }

    private NodeAttribute findLinkAtttribute(short nodeType) {
        List<NodeAttribute> linkAttributes = LinkTable.getLinkAttributes(nodeType);
        if(linkAttributes != null) {
            if(linkAttributes.size() > 1) {
                CJProduct.logFault("more than one link attribute not expected");
            }
            // Only the first link attribute is used. Any further ones are logged but never
            // consulted.
            return linkAttributes.get(0);
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        return iterator != null && iterator.hasNext();
    }

    @Override
    public NodeAttribute next() {
        if(iterator == null)
            throw new NoSuchElementException();
        // Clearing linkData here keeps the link of the previous pair from applying to this one.
        // getCurrentValue sets it again, and only for the link attribute.
        linkData = null;
        currentPair = iterator.next();
        return currentPair.getAttribute();
    }

    /**
     * 
     * @return the value of the current NodeAttribute, looking it up in the link table if it is the linkAttribute
     */
    String getCurrentValue() {
        String value = currentPair.getValue();
        if(linkAttribute == currentPair.getAttribute()) {
            linkData = linkTable.getLinkFor(nodeType, value);
            if (linkData != null)
                value = (nodeType == 7 ? "exp:" : "") + linkData.getTo();
        }
        return value;
    }

    /**
     * @param overrideValue the actual new override value; 
     * @return the value to use in the OverrideString. In the case of extended attribute this will be the link id. 
     */
    private String getValueForNewOverride(String overrideValue) {
        if(linkData != null) {
            String oldOverride = linkData.getTo();
            if(!oldOverride.equals(overrideValue)) {
                updatetoLink(overrideValue);
            }
            // The override string holds the link name, not the value. The value itself is kept in
            // the link table.
            return  (nodeType == 7 ? "exp:" : "")+ linkData.getName();
        }
        return overrideValue;
    }

    
    private void updatetoLink(String newOverride) {
        if(nodeType == 7) {
            // Strips the "exp:" prefix so the table stores the bare target. The value is expected
            // to start with that prefix.
            linkTable.updateToLink(linkData, newOverride.substring("exp:".length()));
        } else {
            linkTable.updateToLink(linkData, newOverride);
        }
    }


    /**
     * execute the code required if the linkAttribute is now same as default. We need to either delete the link or update
     * the "from" point for the link so it changes from an override of the old FROM point to an override of the newDef value.
     *     
     *    <p>In the case of TO side of shortcut we don't change the "from". we delete link *unless* the new default value
     * starts with the expression header, then we keep the link and update its "to" value.
     */
    private void updateLinkUsingNewDefValue(String newDefVal) {
        // With no link for the value, no override is written here, so the attribute falls back to
        // the new default.
        if(linkData != null) {
            if(nodeType == 7) {
                if(newDefVal.startsWith("exp:")) {
                    addToString(currentPair.getAttribute(),"exp:"+linkData.getName());
                    if(!newDefVal.equals(linkData.getTo())) {
                        updatetoLink(newDefVal);
                    }
                 } else {
                    linkTable.deleteLink(linkData);
                }
            } else {
                // For node types other than 7 the link is always kept, and its target is moved to
                // the new default when it differs.
                addToString(currentPair.getAttribute(), linkData.getName());
                if(!newDefVal.equals(linkData.getTo())) {
                    updatetoLink(newDefVal);
                }
            }

        }
    }

    /**
     *
     * @param oldDefChild an attribute in the default tree.. only concerned if it is linkAttribute
     */
    void examineOldDef(CoreNode oldDefChild) {
        if(linkAttribute != null) {
            // Must run before examineValues for the same pair. Otherwise oldDefValue still holds
            // the value from an earlier call, or null.
            oldDefValue = oldDefChild.getAttribute(linkAttribute);
        }
    }


    /**
     * add an override for a nonlink attribute
     */
    public void addOverride(NodeAttribute attr, String value) {
        addToString(attr, value);
    }

    private void addToString(NodeAttribute attr, String value) {
        // Created lazily, so the result stays null when no override survives.
        if (newString == null)
            newString = new OverrideString();
        newString.addOverride(attr,value);
    }

    OverrideString getNewOverrideString() {
        return newString;
    }

    /**
     * compare the current attribute in each override in the original string with the value in the new default.
     */
    void examineValues(String newDefVal) {
        if(linkAttribute == currentPair.getAttribute()) {
            String currentValue = getCurrentValue();

            //do we still have an effective override?
            boolean noEffectiveOverride = Objects.equals(oldDefValue, currentValue);

            //do we still have an effective override?
            if(noEffectiveOverride || Objects.equals(currentValue, newDefVal)) {
                updateLinkUsingNewDefValue(newDefVal);  //no link override anymore so must update link table if needed
            } else {
                //still have an override of this linkattribute so add to new string and update linktable
                String valueForNewOverride = getValueForNewOverride(currentValue);
                addOverride(currentPair.getAttribute(), valueForNewOverride);
            }
        } else {
            examineNonlinkAttribute(newDefVal);
        }

    }

    
    private void examineNonlinkAttribute(String newDefVal) {
        String currentValue = currentPair.getValue();
        //do we still have an effective override?
        if (!Objects.equals(currentValue, newDefVal)) {
            addOverride(currentPair.getAttribute(), currentValue);  //have effective override so add it to new oustring
        }
    }
    
    //created for the test class

    void setOldDefStringForTest(String s) {
        oldDefValue = s;
    }
}
