/*
 * Answers read-only questions about the Project passed to the constructor, which is the only state
 * held. It filters equipment by type or by selected ICEs, checks whether products or ICE
 * categories have selections, looks for user-defined points, compares the bidders with a single
 * default entry, and checks section number formats. Overloads without a list argument pass
 * project.getEquipmentList() to the list-taking versions, so the same filters can also run over
 * any subset of equipment.
 */
package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class allows you to query project object for certain frequently needed items
 */
public class ProjectQuery {
    private Project project;

    public ProjectQuery(Project project) {
        this.project = project;
    }

    public List findEquipmentWithSelectedICE(String partialRefName) {
        // Delegates with the project's full equipment list.
        return findEquipmentWithSelectedICE(project.getEquipmentList(), partialRefName);
    }

    /**
     * Returns the equipment once for every selected ICE whose reference name contains the partial reference name.
     */
    public List findEquipmentWithSelectedICE(List equipmentList, String partialRefName) {
        List resultList = new ArrayList();
        List iceList;
        Iterator iterator;
        Equipment equipment;
        ICE ice;
        Iterator iceIterator;

        iterator = equipmentList.iterator();
        while (iterator.hasNext()) {
            equipment = (Equipment) iterator.next();
            // Matching is a case-sensitive substring test done by findICEsByPartialRefName.
            iceList = findICEsByPartialRefName(equipment, partialRefName);
            iceIterator = iceList.iterator();
            while (iceIterator.hasNext()) {
                ice = (ICE) iceIterator.next();
                // There is no break after a match. Equipment with two selected ICEs "fanA" and
                // "fanB", searched with "fan", is added twice.
                if (ice.isSelected())
                    resultList.add(equipment);
            }
        }

        return resultList;
    }

    public List findEquipmentByType(String[] equipmentTypes) {
        return findEquipmentByType(project.getEquipmentList(), equipmentTypes);
    }

    public List findEquipmentByType(List equipmentList, String[] equipmentTypes) {
        List masterList = new ArrayList();
        // Results are joined in the order of the types given, with no de-duplication. For {"AHU",
        // "ahu"} each AHU appears twice, because the single-type match ignores case.
        for (int i = 0; i < equipmentTypes.length; i++) {
            masterList.addAll(findEquipmentByType(equipmentList, equipmentTypes[i]));
        }
        return masterList;
    }

    public List findEquipmentByType(List equipmentList, String equipmentType) {
        Equipment myEquipment;
        Iterator iterator;
        List resultList = new ArrayList();

        //find any equipment of the specified type
        iterator = equipmentList.iterator();
        while (iterator.hasNext()) {
            myEquipment = (Equipment) iterator.next();

            // The type must match the whole string, ignoring case. A null type from getType()
            // would throw a NullPointerException.
            if (myEquipment.getType().equalsIgnoreCase(equipmentType))
                resultList.add(myEquipment);
        }

        return resultList;
    }

    public List findEquipmentByType(String equipmentType) {
        return findEquipmentByType(project.getEquipmentList(), equipmentType);
    }

    public boolean hasEquipmentOfType(String equipmentType) {
        boolean value = false;
        List equipmentList = findEquipmentByType(equipmentType);
        // The full match list is built before its size is tested. Any match gives true, and an
        // empty equipment list gives false.
        if (equipmentList.size() > 0) value = true;
        return value;
    }

    public boolean hasEquipmentOfType(String[] equipmentTypes) {
        boolean value = false;
        List equipmentList = findEquipmentByType(equipmentTypes);
        if (equipmentList.size() > 0) value = true;
        return value;
    }

    public boolean isRelatedProductSectionSelected(String productsReferenceName, String productReferenceName) {
        Products products = null;

        boolean isSelected = false;

        // An unknown products name returns null here, and the method answers false.
        products = project.getProducts(productsReferenceName);
        if (products != null) {
            Iterator sectionIterator = products.getProductSections().iterator();
            // The outer loop stops after a section that holds a match. The inner loop still scans
            // the rest of that section's products.
            while (sectionIterator.hasNext() && isSelected == false) {
                Section section = (Section) sectionIterator.next();
                Iterator productIterator = section.getSectionChildren().iterator();
                while (productIterator.hasNext()) {
                    Product product = (Product) productIterator.next();
                    String referenceName = product.getReferenceName();
                    if (referenceName.equalsIgnoreCase(productReferenceName) && product.isSelected()) {
                        isSelected = true;
                    }
                }
            }
        }
        return isSelected;
    }

    public boolean isProductSelected(String productsReferenceName) {
        boolean found = false;
        // There is no null check, so the products must exist for this reference name.
        Products products = project.getProducts(productsReferenceName);
        List sections = products.getProductSections();
        Iterator sectionsIterator = sections.iterator();
        Section section;
        List productList;
        Iterator productIterator;
        Product product;

        while (sectionsIterator.hasNext() && found == false) {
            section = (Section) sectionsIterator.next();
            productList = section.getSectionChildren();
            productIterator = productList.iterator();
            while (productIterator.hasNext() && found == false) {
                product = (Product) productIterator.next();
                // found takes each product's selection in turn. Both loops stop at the first
                // selected product in any section.
                found = product.isSelected();
            }
        }
        return found;
    }

    public boolean doesICECategoryHaveSelection(List equipmentList, String iceCatReferenceName) {
        Iterator iterator = equipmentList.iterator();
        Equipment equipment;
        ICECategory iceCat;
        while (iterator.hasNext()) {
            equipment = (Equipment) iterator.next();
            // Equipment without a category of this name is skipped.
            iceCat = equipment.getIceCategory(iceCatReferenceName);
            if (iceCat != null) {
                // Returns true at the first equipment whose named category has at least one
                // selected ICE.
                List selectedIces = iceCat.getSelectedIces(true);
                if (selectedIces.size() > 0){
                    return true;
                }
            }
        }
        return false;
    }

    public boolean userDefinedPointsExist() {
        boolean value = false;

        List equipmentList = project.getEquipmentList();
        Iterator iterator = equipmentList.iterator();
        Equipment equipment;
        PointList softwarePoints;
        int size;
        PointList hardwarePoints;

        while (iterator.hasNext() && value == false) {
            equipment = (Equipment) iterator.next();
            // The suffix test is case-sensitive. Predefined equipment whose type ends in
            // "interface" has its user software points checked, other predefined equipment has its
            // user hardware points checked, and equipment that is not predefined is ignored.
            if (equipment.getType().endsWith("interface") && equipment.isPredefined()) {
                try {
                    softwarePoints = equipment.getUserSoftwarePoints();
                    size = softwarePoints.getSize();
                    if (size > 0)
                        value = true;
                } catch (Exception e) {
                    //do nothing
                }
            } else if (equipment.isPredefined()) {
                try {
                    hardwarePoints = equipment.getUserHardwarePoints();
                    size = hardwarePoints.getSize();
                    if (size > 0)
                        value = true;
                } catch (Exception e) {
                    //do nothing
                }
            }
        }

        return value;
    }

    public List findICEsByPartialRefName(Equipment equipment, String partialRefName) {
        List value;
        List iceList;
        Iterator iterator;
        ICE ice;
        String refName;

        value = new ArrayList();
        iceList = equipment.getAllIces();
        iterator = iceList.iterator();

        //collect every ICE whose reference name contains the partial name
        while (iterator.hasNext()) {
            ice = (ICE) iterator.next();

            refName = ice.getReferenceName();
            // indexOf is case-sensitive, and an empty partial name matches every ICE.
            if (refName.indexOf(partialRefName) > -1) {
                value.add(ice);
            }
        }

        return value;
    }

    /**
     * Indicates if the existing project bidders differ from the single default bidder.
     */
    public boolean haveBiddersBeenModified() {
        List bidderList = project.getBidders().getBidders();
        // Starts as true, so any list size other than one, including an empty list, counts as
        // modified.
        boolean isModified = true;
        Bidder bidder;

        if (bidderList.size() == 1) {
            bidder = (Bidder) bidderList.get(0);
            // A single bidder counts as unmodified only when all three fixed values match,
            // ignoring case.
            if ("Automated Logic Corporation".equalsIgnoreCase(bidder.getManufacturer())
                  && "WebCTRL".equalsIgnoreCase(bidder.getProduct())
                  && "Any".equalsIgnoreCase(bidder.getSupplier())) {
                return false;
            }
        }

        return isModified;
    }

    /**
     * Return true if the section number does not match the standard (version).
     */
    public boolean isSectionNumberMismatch(boolean isCSI2004, String sectionNumber){
        boolean result = false;

        // An empty section number is never a mismatch.
        if (sectionNumber.length() != 0) {
            if (isCSI2004) {
                //the CSI 2004 format contains a space and is at least 8 characters
                if (sectionNumber.indexOf(' ') == -1 || sectionNumber.length() < 8) {
                    result = true;
                }
            } else {
                //the older format is exactly 5 characters without a space
                if (sectionNumber.indexOf(' ') > -1 || sectionNumber.length() != 5) {
                    result = true;
                }
            }
        }

        return result;
    }
}
