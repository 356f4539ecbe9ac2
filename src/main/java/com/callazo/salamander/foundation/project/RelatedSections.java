/*
 * Keeps an ordered list of Section objects and finds them by display name plus section number, or
 * by reference name, ignoring case in both lookups.
 */
package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RelatedSections extends Instance {
    private final List<Section> sections = new ArrayList<Section>();

    public Section addSection(String name, String referenceName, String sectionNumber, boolean isSelected, boolean isEditable){
        Section section = getSection(name,sectionNumber);

        // If a section with the same name and number already exists, it is returned unchanged, and
        // the selected, editable and reference name arguments are ignored.
        if (section == null){
            section = new Section(name,sectionNumber,isSelected,isEditable,referenceName);
            sections.add(section);
        }

        return section;
    }

    public Section getSection(String name,String sectionNumber){
        Section section = null;

        Iterator iterator = sections.iterator();

        while (iterator.hasNext() && section == null){
            Section mySection = (Section) iterator.next();
            if (name.equalsIgnoreCase(mySection.getDisplayName()) && sectionNumber.equalsIgnoreCase(mySection.getSectionNumber())){
                section = mySection;
            }
        }
         return section;
    }

    /**
     * Returns the first section whose reference name matches, or null if none does.
     */
    public Section getSection(String referenceName){
        Section section = null;
        Iterator iterator = sections.iterator();

        while (iterator.hasNext() && section == null){
            Section mySection = (Section) iterator.next();
            if (referenceName.equalsIgnoreCase(mySection.getReferenceName())){
                section = mySection;
            }
        }

        return section;

    }

    public List<Section> getSections()
    {
        // Returns the live list, so changes made by callers affect this object.
        return sections;
    }

    public void removeAllSections(){
        sections.clear();
    }

    public void addSections(List<Section> newSections){
        // Appends the sections as given, without the duplicate check that addSection makes.
        sections.addAll(newSections);

    }

    public boolean areAnySectionsSelected(){
        for (Section section:sections){
            if (section.isSelected()) return true;
        }
        return false;
    }


}
