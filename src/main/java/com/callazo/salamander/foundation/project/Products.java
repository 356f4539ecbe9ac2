/*
 * Groups product Sections under one of three type keys, and uses the key both as the reference
 * name and as the locale key for the display name. Each Section's children are Products, and
 * product lookups walk the sections in insertion order. addProductSection reuses an existing
 * section that matches on name, number and editability rather than adding a duplicate. Project
 * keeps one Products object for each key through setProducts.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.common.LanguageResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Products extends Instance{

    /**
     * These three keys are what Project.setProducts and Project.getProducts dispatch on, and
     * getDisplayName also uses them as resource keys.
     */
    public static final String FURNISHED_NOT_INSTALLED = "products_furnished_not_installed";
    public static final String INSTALLED_NOT_FURNISHED = "products_installed_not_furnished";
    public static final String NOT_FURNISHED_NOT_INSTALLED = "products_not_furnished_not_installed";

    private List<Section> productSections = new ArrayList<Section>();

    private String type;

    public Products(String type) {
        super();
        super.setReferenceName(type);
        setType(type);
    }

    /**
     * Appends the given sections unchecked, in the list's order.
     */
    public void addProductSections( List sections) {
        productSections.addAll(sections);
    }

    /**
     * Returns the existing section when name and number match ignoring case and the editable flag
     * is the same. isSelected takes no part in the match, so a reused section keeps its own
     * selection state.
     */
    public Section addProductSection(String name, String sectionNumber, boolean isSelected, boolean isEditable){
        Section section = getProductSection(name, sectionNumber, isEditable);
        if(section == null){
            section = new Section(name, sectionNumber, isSelected, isEditable);
            productSections.add(section);
        }
        return(section);
    }

    /**
     * All three must match, so two sections that differ only in editability count as different
     * sections.
     */
    public Section getProductSection(String name, String sectionNumber, boolean isEditable){
        Section foundSection = null;
        Iterator sectionIt = productSections.iterator();
        while(sectionIt.hasNext() && foundSection == null){
            Section section = (Section)sectionIt.next();
            if(name.equalsIgnoreCase(section.getDisplayName()) &&
                    sectionNumber.equalsIgnoreCase(section.getSectionNumber()) &&
                    (isEditable == section.isEditable())){
                foundSection = section;
            }
        }
        return(foundSection);
    }

    /**
     * Stops at the first section whose getSectionChild returns a product; gives null if no section
     * has one.
     */
    public Product getProduct(String referenceName){
        Product foundProduct = null;
        Iterator sectionIt = productSections.iterator();
        while(sectionIt.hasNext() && foundProduct == null){
            Section section = (Section)sectionIt.next();
            foundProduct = section.getSectionChild(referenceName);
        }
        return(foundProduct);
    }

    /**
     * Builds a new flat list on each call, section by section in order.
     */
    public List getProducts(){
        List<Product> products = new ArrayList<Product>();
        Iterator sectionIt = productSections.iterator();
        while(sectionIt.hasNext()){
            Section section = (Section)sectionIt.next();
            products.addAll(section.getSectionChildren());
        }
        return(products);
    }

    public boolean removeProductSection( Section productSection ){
        return(productSections.remove(productSection));
    }

    public List<Section> getProductSections() {
        return productSections;
    }

    public void setProductSections( List<Section> productSections ) {
        this.productSections = productSections;
    }

    public void removeAllSections(){
        productSections.clear();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDisplayName(LanguageResource lang){
        String key = getType();
        return(lang.getLocaleString(key));
    }

    /**
     * Looks at each product's isSelected, not the sections' own state. The break leaves only the
     * inner loop, so the outer loop keeps scanning, but the result stays true.
     */
    public boolean areAnySectionsSelected() {
        boolean result = false;
        Iterator sectionIt = productSections.iterator();
        while(sectionIt.hasNext()){
            Section section = (Section)sectionIt.next();
            List<Product> products = section.getSectionChildren();
            for(Product product:products){
                if(product.isSelected()){
                    result = true;
                    break;
                }
            }
        }
        return(result);
    }
}
