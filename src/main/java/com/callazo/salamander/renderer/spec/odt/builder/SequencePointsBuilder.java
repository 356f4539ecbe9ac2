package com.callazo.salamander.renderer.spec.odt.builder;

import com.callazo.salamander.common.FileUtility;
import com.callazo.salamander.foundation.project.EquipmentBase;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.TemplateName;
import com.callazo.salamander.renderer.spec.odt.SalOdtDocument;
import com.callazo.salamander.renderer.spec.odt.writer.EquipmentWriter;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Writer;

import java.io.File;
import java.util.List;

/**
 * Document builder that fills a document using a template and saves it to the folder of the given destination file.
 *
 */
public class SequencePointsBuilder {

    /**
     * Populates and saves the document using the provided equipment list.
     *
     * @param equipment      the equipment from which to populate the document.
     * @param destinationFile the file path to save the document to.
     * @return the file path of the saved document.
     */
    public File build(List<EquipmentBase> equipment, File destinationFile) {
        // The project comes from the first item, so an empty list throws
        // IndexOutOfBoundsException, and all items are assumed to share that project.
        Project project = equipment.get(0).getProject(); // better way to get this project?

        // The document takes the destination's base name, but Writer.writeOut is given only the
        // parent folder, so the saved file's name comes from the document name.
        Document document = new Document(FileUtility.removeExtensionFromFileName(destinationFile.getName()),
                new SalOdtDocument(TemplateName.sequence_points_template.toString(), project.getConnection(), project.getTempFolder()));
        EquipmentWriter equipmentWriter = new EquipmentWriter(document);
        // false here against true in SpecificationBuilder selects a different write mode for the
        // same writer.
        equipmentWriter.write(equipment, false);
        return Writer.writeOut(document, destinationFile.getParentFile());
    }

    public File build(EquipmentBase equipment, File destinationFile) {
        Project project = equipment.getProject(); // better way to get this project?

        Document document = new Document(FileUtility.removeExtensionFromFileName(destinationFile.getName()),
                new SalOdtDocument(TemplateName.sequence_points_template.toString(), equipment.getConnection(), project.getTempFolder()));
        EquipmentWriter equipmentWriter = new EquipmentWriter(document);
        equipmentWriter.write(equipment);
        return Writer.writeOut(document, destinationFile.getParentFile());
    }


}
