package com.callazo.salamander.foundation.project;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 *
 * Keeps track of one ICE category within a piece of equipment.
 *
 */
public class ICECategory extends Instance {
    private Equipment equipment = null;
    private List<ICE> iceList = new Vector<ICE>();
    private boolean isMultiSelect = false;
    private boolean isUseInCtrlSpecBuilder = true;
    private boolean isUseInEngineering = true;



    /**
     * Display and reference names are set through Instance.
     */
    public ICECategory(Equipment equipment, String referenceName, String displayName, boolean isMultiSelect, 
                            boolean isUseInCtrlSpecBuilder, boolean isUseInEngineering)
    {
        super.setDisplayName(displayName);
        super.setReferenceName(referenceName);
        this.isMultiSelect = isMultiSelect;
        this.equipment = equipment;
        setUseInCtrlSpecBuilder(isUseInCtrlSpecBuilder);
        setUseInEngineering(isUseInEngineering);
    }


    public List<ICE> getAllVisibleIces()
    {
       List<ICE> visibleIceList = new Vector<ICE>();
       Iterator<ICE> iterator = iceList.iterator();
       while (iterator.hasNext())
       {
           ICE ice = iterator.next();
           if(!ice.isHidden())
               visibleIceList.add(ice);
       }
       return visibleIceList;
    }


    public void selectFirstIce()
    {
        // Fails with an exception when the category has no ices.
        ICE ice = iceList.get(0);
        ice.setSelection(true);
    }


    /**
     * Returns all ices in this category, regardless of selection or hidden status.
     */
    public List<ICE> getAllIces()
    {
        // Returns the live list, not a copy.
        return iceList;
    }


    public ICE getIce(String referenceName)
    {
        Iterator iterator = iceList.iterator();
        while (iterator.hasNext())
        {
            ICE ice = (ICE)iterator.next();
            String myReferenceName = ice.getReferenceName();
            // Matching ignores case, and the first match wins; a null reference name on an ice
            // throws.
            if(myReferenceName.equalsIgnoreCase(referenceName))
                return ice;
        }

        return null;
    }


    public boolean isHidden()
    {
        // A category with no visible ices, or no ices at all, counts as hidden.
        return (getAllVisibleIces().size() <= 0);
    }


    public List<ICE> getSelectedIces(boolean includeLinks)
    {
        List<ICE> selectedIceList = new Vector<ICE>();
        Iterator<ICE> iterator = iceList.iterator();
        while (iterator.hasNext())
        {
            ICE ice = iterator.next();
            // With includeLinks set, ices pulled in by a link count as selected.
            if(ice.isSelected() || (includeLinks && ice.isIncluded()))
                selectedIceList.add(ice);
        }

        return selectedIceList;
    }


    public List<String> getNonSelectedIceLabels(boolean includeLinks)
    {
        List<String> nonSelectedIceList = new Vector<String>();
        Iterator<ICE> iterator = iceList.iterator();
        while (iterator.hasNext())
        {
            ICE ice = iterator.next();
            // The opposite of getSelectedIces: with includeLinks set, ices pulled in by a link
            // count as selected and are not listed.
            if(includeLinks)
            {
                if(!ice.isSelected() && !ice.isIncluded())
                    nonSelectedIceList.add(ice.getReferenceName());
            }
            else if(!ice.isSelected())
                nonSelectedIceList.add(ice.getReferenceName());
        }
        return nonSelectedIceList;
    }


    public boolean isMultiSelect()
    {
        return isMultiSelect;
    }


    public void clearSelection()
    {
        Iterator<ICE> iterator = iceList.iterator();
        while (iterator.hasNext())
        {
            ICE ice = iterator.next();
            // Both flags are passed as false to setSelection for every ice.
            ice.setSelection(false, false);
        }
    }


    public Equipment getEquipment()
    {
        return equipment;
    }

    public ICE addIce(String iceReferenceName, String displayName, boolean selected, boolean bHidden, boolean bBreaksZNRules,
                        boolean isUseInCtrlSpecBuilder, boolean isUseInEngineering, boolean isGlobalIce )
    {
        ICE ice = new ICE(this, iceReferenceName, displayName, selected, bHidden, bBreaksZNRules, isUseInCtrlSpecBuilder,
                            isUseInEngineering, isGlobalIce );
        return addIce(ice);
    }

    public ICE addIce(ICE ice)
    {
        iceList.add(ice);
        // The added ice takes this category's equipment, replacing any it had.
        ice.setEquipment(getEquipment());
        return ice;
    }
    
    /**
     * Returns whether this category is used in the control spec builder.
     * 
     * @return  value of the flag
     */
    public boolean isUseInCtrlSpecBuilder() {
        return isUseInCtrlSpecBuilder;
    }

    /**
     * Sets whether this category is used in the control spec builder.
     * 
     * @param mTrueFalse  value of the flag
     */
    public void setUseInCtrlSpecBuilder(boolean mTrueFalse) {
        isUseInCtrlSpecBuilder = mTrueFalse;
    }
    
    /**
     * Returns whether this category is used in engineering.
     * 
     * @return  value of the flag
     */
    public boolean isUseInEngineering() {
        return isUseInEngineering;
    }

    /**
     * Sets whether this category is used in engineering.
     * 
     * @param mTrueFalse  value of the flag
     */
    public void setUseInEngineering(boolean mTrueFalse) {
        isUseInEngineering = mTrueFalse;
    }
}
