package com.callazo.salamander.renderer.spec.odt.builder;

import com.callazo.salamander.common.FileUtility;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.types.TemplateName;
import com.callazo.salamander.renderer.spec.odt.ConditionalHandler;
import com.callazo.salamander.renderer.spec.odt.SalOdtDocument;
import com.callazo.salamander.renderer.spec.odt.property.SettingsMap;
import com.callazo.salamander.renderer.spec.odt.writer.BiddersWriter;
import com.callazo.salamander.renderer.spec.odt.writer.CodesAndStandardsWriter;
import com.callazo.salamander.renderer.spec.odt.writer.EquipmentSectionIncludesWriter;
import com.callazo.salamander.renderer.spec.odt.writer.EquipmentWriter;
import com.callazo.salamander.renderer.spec.odt.writer.ProductsWriter;
import com.callazo.salamander.renderer.spec.odt.writer.ProjectInfoWriter;
import com.callazo.salamander.renderer.spec.odt.writer.RelatedSectionsWriter;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Placeholders;
import com.java.ctrlspecbuilder.odt.document.Writer;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;

import java.io.File;

import static com.callazo.salamander.renderer.spec.odt.OdtSpecConstants.PLACEHOLDER_BIDDERS_TABLE;
import static com.callazo.salamander.renderer.spec.odt.OdtSpecConstants.PLACEHOLDER_CODES_AND_STANDARDS;
import static com.callazo.salamander.renderer.spec.odt.OdtSpecConstants.PLACEHOLDER_PRODUCTS_FURNISHED_NOT_INSTALLED;
import static com.callazo.salamander.renderer.spec.odt.OdtSpecConstants.PLACEHOLDER_PRODUCTS_INSTALLED_NOT_FURNISHED;
import static com.callazo.salamander.renderer.spec.odt.OdtSpecConstants.PLACEHOLDER_PRODUCTS_INTEGRATED;
import static com.callazo.salamander.renderer.spec.odt.OdtSpecConstants.PLACEHOLDER_RELATED_SECTIONS;

/**
 * Document builder that fills the specification document using a template and saves it to the folder of the file provided through the constructor.
 *
 */
public class SpecificationBuilder {
    private final Document document;
    private final Project  project;
    private final File     fileToSaveAs;

    /**
     * Constructs a new SpecificationBuilder with the specified project and save as file.
     *
     * @param project    the project to use for conditional handling, project information, and equipment list
     * @param fileToSaveAs the destination file for saving the document
     */
    public SpecificationBuilder(Project project, File fileToSaveAs) {
        this.project = project;
        this.fileToSaveAs = fileToSaveAs;
        // The template is fetched here, in the constructor, so a connection failure surfaces
        // before build is called.
        this.document = getDocument();
    }

    /**
     * Builds the specification document and saves it to the appropriate location.
     * The method includes several steps:
     * <ol>
     *     <li>Applying project information to the document.</li>
     *     <li>Populating placeholders with product lists (furnished but not installed, installed but not furnished, and integrated).</li>
     *     <li>Processing and adding related sections to the document.</li>
     *     <li>Processing and adding bidders information.</li>
     *     <li>Processing and adding codes and standards.</li>
     *     <li>Applying conditional handling based on project settings.</li>
     *     <li>Writing equipment sections and equipment data.</li>
     * </ol>
     *
     * @return the file path of the saved document
     */
    public File build() {
        Settings settings = project.getSettings();

        // project information
        ProjectInfoWriter projectInfoWriter = new ProjectInfoWriter();
        projectInfoWriter.write(document, settings);

        // products lists
        ProductsWriter productsWriter = new ProductsWriter();
        // Each getPlaceHolder call throws if the template lacks the name, which aborts the build
        // before anything is saved.
        productsWriter.write(document, project.getProducts("products_furnished_not_installed"), getPlaceHolder(PLACEHOLDER_PRODUCTS_FURNISHED_NOT_INSTALLED));
        productsWriter.write(document, project.getProducts("products_installed_not_furnished"), getPlaceHolder(PLACEHOLDER_PRODUCTS_INSTALLED_NOT_FURNISHED));
        // The "not furnished, not installed" products fill the integrated placeholder.
        productsWriter.write(document, project.getProducts("products_not_furnished_not_installed"), getPlaceHolder(PLACEHOLDER_PRODUCTS_INTEGRATED));

        // related sections
        RelatedSectionsWriter relatedSectionsWriter = new RelatedSectionsWriter();
        relatedSectionsWriter.write(document, project.getRelatedSections(), getPlaceHolder(PLACEHOLDER_RELATED_SECTIONS));

        // bidders
        BiddersWriter biddersWriter = new BiddersWriter();
        biddersWriter.write(document, project.getBidders(), project.getSettings(), getPlaceHolder(PLACEHOLDER_BIDDERS_TABLE));

        // codes and standards
        CodesAndStandardsWriter codesAndStandardsWriter = new CodesAndStandardsWriter();
        codesAndStandardsWriter.write(document, project.getCodes(), getPlaceHolder(PLACEHOLDER_CODES_AND_STANDARDS));

        // conditionals
        ConditionalHandler conditionalHandler = new ConditionalHandler();
        // Conditionals are applied after the fixed placeholders are filled and before equipment
        // content is written, so the equipment sections added next are not subject to this pass.
        conditionalHandler.processDocument(document, new SettingsMap(settings));

        // equipment
        EquipmentSectionIncludesWriter equipmentSectionIncludesWriter = new EquipmentSectionIncludesWriter(document);
        // The section includes are written before the equipment sections themselves, with both
        // drawn from the same equipment list.
        equipmentSectionIncludesWriter.write(project.getEquipmentList());

        EquipmentWriter equipmentWriter = new EquipmentWriter(document);
        equipmentWriter.write(project.getEquipmentList(), true);

        // cleanup and save
        document.getPlaceholders().cleanAllUnused();
        return Writer.writeOut(document, fileToSaveAs.getParentFile());
    }

    /**
     * Retrieves the placeholder from the document with the given name.
     *
     * @param placeHolderName the name of the placeholder to retrieve
     * @return the placeholder with the given name
     * @throws RuntimeException if the placeholder is not found
     */
    public Placeholder getPlaceHolder(String placeHolderName) {
        // Fails fast with the placeholder and template names rather than returning null to a
        // writer.
        Placeholders placeholders = document.getPlaceholders();
        Placeholder placeholder = placeholders.getPlaceHolder(placeHolderName);
        if (placeholder == null) {
            throw new RuntimeException("Placeholder '" + placeHolderName + "' not found in template '" + document.getName() + "'.");
        }
        return placeholder;
    }

    /**
     * Gets the document object that this document builder is filling.
     *
     * @return the document object that this document builder is filling.
     */
    private Document getDocument() {
        return new Document(FileUtility.removeExtensionFromFileName(fileToSaveAs.getName()), new SalOdtDocument(TemplateName.spec_template_2004.toString(), project.getConnection(), project.getTempFolder()));
    }

}
