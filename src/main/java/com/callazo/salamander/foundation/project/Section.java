/*
 * Represents a section that has a display name, a section number, a selection flag, a fixed
 * editable flag and an ordered list of Product children. Children are created and appended through
 * addSectionChild and looked up by exact reference name.
 */
package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Section extends Instance {
    public static final String OLD_SECTION_VERSION = "1995";

    private final boolean isEditable;
    private List<Product> sectionChildren = new ArrayList<Product>();
    private String sectionNumber = "";
    private boolean isSelected = false;

    public Section(String name, String sectionNumber, boolean isSelected, boolean isEditable){
        setDisplayName(name);
        setSectionNumber(sectionNumber);
        setUniqueReferenceName("section");
        setSelected(isSelected);
        this.isEditable = isEditable;
    }

    public Section(String name, String sectionNumber, boolean isSelected, boolean isEditable, String referenceName){
        this(name, sectionNumber,isSelected,isEditable);
        // An empty reference name keeps the name set through setUniqueReferenceName in the
        // four-argument constructor.
        if (!"".equalsIgnoreCase(referenceName)){
            setReferenceName(referenceName);
        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isEditable(){
        return isEditable;
    }

    public Product addSectionChild(String name, String referenceName, String text, boolean isSelected, boolean isEditable, boolean hasText){
        Product child = new Product(name,referenceName,text,isSelected,isEditable, hasText);
        // Always appends, with no duplicate check, so the same reference name can occur twice.
        sectionChildren.add(child);

        return child;
    }

    public Product getSectionChild(String referenceName){
        Product myProduct = null;

        Iterator iterator = sectionChildren.iterator();
        while (iterator.hasNext() && myProduct == null){
            Product product = (Product) iterator.next();
            // Unlike the lookups in RelatedSections, this comparison is case-sensitive. The first
            // match wins.
            if (product.getReferenceName().equals(referenceName)){
                myProduct = product;
            }
        }
        return myProduct;
    }

    public boolean removeSectionChild(Product child){
        return sectionChildren.remove(child);
    }

    public List<Product> getSectionChildren() {
        // Returns the live list, so callers can add or remove children directly.
        return sectionChildren;
    }

    public void setSectionChildren(List<Product> sectionChildren) {
        // Stores the caller's list itself, so later changes made through either reference are
        // shared.
        this.sectionChildren = sectionChildren;
    }

    public String getSectionNumber() {
        return sectionNumber;
    }

    public void setSectionNumber(String sectionNumber) {
        this.sectionNumber = sectionNumber;
    }


    /**
     * Stops at the first selected child and returns false when there are no children.
     */
    public boolean hasSelectedChildren(){
        for (Product sectionChild : sectionChildren){
            if (sectionChild.isSelected()) return true;
        }
        return false;
    }
}
