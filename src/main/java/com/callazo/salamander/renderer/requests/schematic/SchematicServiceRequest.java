/*
 * Collects the settings for rendering one equipment schematic: the equipment, the destination
 * file, the schematic type and two flags. initialize fills all five in one call through the
 * setters, and the setters also let single values change afterwards. getSchematicType gives the
 * kind of drawing and is separate from getType, which always names the SCHEMATIC service.
 */
package com.callazo.salamander.renderer.requests.schematic;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.ServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.schematic.SchematicService;

import java.io.File;

public class SchematicServiceRequest extends ServiceRequest implements SchematicService.Request {
    private SchematicType type;
    /**
     * Both flags stay false until initialize or their setters run.
     */
    private boolean shouldRemoveJobBuilderShapes;
    private boolean makeForSpecification;

    public SchematicServiceRequest(SalConnection connection, RendererObserver rendererObserver) {
        super(connection, rendererObserver);
    }

    /**
     * Every argument goes through its setter, so a setter overridden in a subclass also takes
     * effect during initialization.
     */
    public void initialize(Equipment equipment, File destinationFile, SchematicType type,
                           boolean shouldRemoveJobBuilderShapes, boolean makeForSpecification) {
        setEquipment(equipment);
        setDestinationFile(destinationFile);
        setType(type);
        setShouldRemoveJobBuilderShapes(shouldRemoveJobBuilderShapes);
        setMakeForSpecification(makeForSpecification);
    }

    @Override
    public SchematicType getSchematicType() {
        return this.type;
    }

    public void setType(SchematicType value) {
        this.type = value;
    }

    @Override
    public boolean shouldRemoveJobBuilderShapes(){
        return this.shouldRemoveJobBuilderShapes;
    }

    public void setShouldRemoveJobBuilderShapes(boolean value){
        this.shouldRemoveJobBuilderShapes = value;
    }

    @Override
    public boolean makeForSpecification() {
        return this.makeForSpecification;
    }

    public void setMakeForSpecification(boolean value) {
        this.makeForSpecification = value;
    }

    /**
     * Reads and writes the inherited equipment field directly, which is the same field that
     * initialize fills through setEquipment.
     */
    @Override
    public Equipment getEquipment() {
        return this.equipment;
    }

    @Override
    public void setEquipment(Equipment value) {
        this.equipment = value;
    }

    @Override
    public Service.Type getType() {
        return Service.Type.SCHEMATIC;
    }
}
