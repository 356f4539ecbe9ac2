/*
 * Describes a specification-generation job: a project, the section to generate, the output file
 * type and the destination file. A request for a whole project uses the first initialize. A
 * request for one piece of equipment wraps that equipment in a newly created project and then
 * passes through the same project-based initialize.
 */
package com.callazo.salamander.renderer.requests.spec;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.ServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.spec.SpecService;

import java.io.File;

public class SpecServiceRequest extends ServiceRequest implements SpecService.Request {

    private Project project;
    private SpecService.Section section;
    private SpecService.FileType fileType;

    public SpecServiceRequest(SalConnection connection, RendererObserver rendererObserver) {
        super(connection, rendererObserver);
    }

    /**
     * This overload leaves the equipment untouched, so getEquipment stays null unless the
     * equipment overload set it.
     */
    public void initialize(Project project, SpecService.Section section, SpecService.FileType fileType, File destinationFile)
    {
        this.project = project;
        this.section = section;
        this.fileType = fileType;
        setDestinationFile(destinationFile);
    }

    public void initialize(Equipment equipment, SpecService.Section section, SpecService.FileType fileType, File destinationFile)
    {
        try {
            this.equipment = equipment;
            // The new project is opened on the equipment's own connection and named after its
            // display name. It copies the equipment's metric setting and uses the destination's
            // parent folder for temporary files. For a destination given as a bare name,
            // getParentFile returns null.
            this.project = equipment.getConnection().newProject(equipment.getDisplayName());
            this.project.getSettings().setMetric(equipment.isMetric());
            this.project.setTempFolder(destinationFile.getParentFile());
            project.addEquipment(equipment);

            initialize(project, section, fileType, destinationFile);
        } catch (Exception e) {
            throw new IllegalStateException("Could not build the project for the equipment", e);
        }
    }

    @Override
    public Project getProject()
    {
        return this.project;
    }

    public void setProject(Project value)
    {
        this.project = value;
    }

    @Override
    public SpecService.Section getSectionToGenerate() {
        return this.section;
    }

    public void setSection(SpecService.Section value)
    {
        this.section = value;
    }

    @Override
    public SpecService.FileType getFileType() {
        return this.fileType;
    }

    public void setFileType(SpecService.FileType value) {
        this.fileType = value;
    }

    @Override
    public Equipment getEquipment() {
        return this.equipment;
    }

    @Override
    public Service.Type getType() {
        return Service.Type.SPEC;
    }
}
