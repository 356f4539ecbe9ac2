/*
 * Builds a Project model from a specification XML element by running one reader per part in a
 * fixed order: header name, versions, settings, three products groups, related sections, bidders,
 * building codes, equipment and history. Most steps look up a child element, create a fresh model
 * object, run a dedicated reader Command on the pair and store the result on the Project. History
 * instead fills the Project's existing History, and equipment asks the Project's connection for
 * each Equipment before reading it. When no codes element is present, building codes are read from
 * a newly added empty one, so reading can change the XML tree passed in.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.common.Command;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.History;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.utility.LocaleUtility;

import java.util.Iterator;
import java.util.Locale;

import org.dom4j.Element;

public class ProjectReader implements Command, PDDConstants {

    private Element projectElement = null;
    private Project projectInstance = null;

    public ProjectReader(Element projectElement, Project projectInstance) {
        this.projectElement = projectElement;
        this.projectInstance = projectInstance;
    }

    public void execute() throws Exception {
        // Both checks run before any reader, so a null or wrongly named root throws and leaves the
        // Project untouched. The name match ignores case, so "Specification" also passes.
        if (projectElement == null)
            throw new Exception("Project is null.");

        if (!projectElement.getName().equalsIgnoreCase("specification"))
            throw new Exception("Incorrect project element: " + projectElement.getName());

        // Each step can throw, and a failure stops the remaining steps, leaving the Project
        // holding whatever the earlier steps set.
        readProjectHeader();
        readVersions();
        readSettings();
        readStyles();
        readProducts();
        readRelatedSections();
        readBidders();
        readBuildingCodes();
        readEquipment();
        readHistory();
    }

    private void readProjectHeader() throws Exception {
        projectInstance.setDisplayName(projectElement.attributeValue("name"));
    }

    private void readVersions() throws Exception {
        Element versionsElement = projectElement.element("versions");
        // The versions child is passed as found; VersionsReader looks up its version children by
        // name.
        VersionsReader reader = new VersionsReader(versionsElement, projectInstance);
        reader.execute();
    }

    private void readSettings() throws Exception {
        Element settingsElement = projectElement.element("settings");
        Settings settingsInstance = new Settings();

        SettingsReader reader = new SettingsReader(settingsElement, settingsInstance);
        reader.execute();

        projectInstance.setSettings(settingsInstance);
    }

    private void readStyles() throws Exception {
        // Styles are not read
    }

    private void readProducts() throws Exception {
        // The three groups are read one after another. Each builds its own Products named by its
        // reference_name and passes it to setProducts.
        readProducts("products_furnished_not_installed");
        readProducts("products_installed_not_furnished");
        readProducts("products_not_furnished_not_installed");
    }

    private void readProducts(String referenceName) throws Exception {
        // Note that this only reads the Product elements themselves. Sections and section products
        // are read by ProductsReader.execute().

        String xpathExpression = "products[@reference_name='" + referenceName + "']";
        // selectSingleNode evaluates the relative XPath against the specification element and
        // returns the first products child whose reference_name attribute equals the given name,
        // for example products[@reference_name='products_installed_not_furnished'].
        Element productElement = (Element)projectElement.selectSingleNode(xpathExpression);

        Products productInstance = new Products(referenceName);
        ProductsReader reader = new ProductsReader(productElement, productInstance);
        reader.execute();

        projectInstance.setProducts(productInstance);
    }

    private void readRelatedSections() throws Exception {
        Element relatedSectionsElement = projectElement.element("relatedsections");
        RelatedSections relatedSectionsInstance = new RelatedSections();

        RelatedSectionsReader reader = new RelatedSectionsReader(relatedSectionsElement, relatedSectionsInstance);
        reader.execute();

        projectInstance.setRelatedSections(relatedSectionsInstance);
    }

    private void readBidders() throws Exception {
        Element biddersElement = projectElement.element("bidders");
        Bidders biddersInstance = new Bidders();

        BiddersReader reader = new BiddersReader(biddersElement, biddersInstance);
        reader.execute();

        projectInstance.setBidders(biddersInstance);
    }

    private void readBuildingCodes() throws Exception {
        Element codesElement = projectElement.element("codes");
        BuildingCodes codesInstance = new BuildingCodes();

        // The boolean passed to BuildingCodesReader is false when the document has its own codes
        // element and true when defaults are used.
        if (codesElement != null) {
            // Use building codes from PDD
            BuildingCodesReader reader = new BuildingCodesReader(codesElement, codesInstance, false);
            reader.execute();
        } else {
            // Use default building codes
            codesElement = projectElement.addElement("codes"); // make a node to read
            BuildingCodesReader reader = new BuildingCodesReader(codesElement, codesInstance, true);
            reader.execute();
        }

        projectInstance.setCodes(codesInstance);
    }

    private void readEquipment() throws Exception {
        // A missing equipmentsection element means no equipment is read and nothing is added to
        // the Project.
        Element equipmentSection = projectElement.element("equipmentsection");
        SalConnection connection = projectInstance.getConnection();

        if (equipmentSection != null) {
            Iterator iterator = equipmentSection.elementIterator("equipment");
            while (iterator.hasNext()) {
                Element equipmentElement = (Element) iterator.next();
                String type = equipmentElement.attributeValue("type");

                // Equipment elements are handled in document order, and each found Equipment is
                // appended to the Project after its reader runs.
                EquipmentVersion versionHandler = Dom4JUtility.getVersionFromPddElement(equipmentElement);
                // When the element has no locale attribute, the default is
                // Locale.ENGLISH.toString(), which is "en", before LocaleUtility converts it.
                Locale locale = new LocaleUtility().toLocale(equipmentElement.attributeValue("locale",
                        Locale.ENGLISH.toString()));

                Equipment equipmentInstance = null;
                // The version-specific lookup is tried only when a version was obtained from the
                // element. A null version and a null result from that lookup both lead to the type
                // and locale lookup below.
                if (versionHandler != null) {
                    equipmentInstance = connection.getEquipment(type, versionHandler, locale);
                }
                if (equipmentInstance == null) {
                    // No equipment found for the PDD's version; fall back to lookup by type and locale.
                    equipmentInstance = connection.getEquipment(type, locale);
                }

                // The Project is attached before EquipmentReader runs, so the reader works on an
                // Equipment already linked to this Project.
                equipmentInstance.setProject(projectInstance);

                EquipmentReader reader = new EquipmentReader(equipmentElement, equipmentInstance);
                reader.execute();

                projectInstance.addEquipment(equipmentInstance);
            }
        }
    }

    private void readHistory() throws Exception {
        Element historyElement = projectElement.element("history");
        // Unlike the other parts, history is read into the History object the Project already
        // holds, so nothing is set back afterwards.
        History historyInstance = projectInstance.getHistory();

        HistoryReader reader = new HistoryReader(historyElement, historyInstance);
        reader.execute();
    }

    public String getTitle() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }

}
