/*
 * Builds a general view request whose view type can follow its graphic identifier. When the
 * identifier is a graphic type listed among the vendors' preferred types, that type takes the
 * place of the one given to the constructor. Unlike the other requests, this one takes the
 * vendors, permissions id and save flag as arguments. Its initialize sets the equipment,
 * destination, size, preview flag, identifier and sizing flag together.
 */
package com.callazo.salamander.renderer.requests.view;

import com.callazo.green.common.CJProduct;
import com.callazo.salamander.api.utility.GraphicTypeUtility;
import com.callazo.salamander.api.view.ViewSize;
import com.callazo.salamander.api.view.ViewType;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.view.ViewService;

import java.io.File;
import java.util.Set;

public class ViewServiceRequest extends ViewRequest implements ViewService.Request {
    /**
     * Computed once when the class loads, from the supported channels at that time, so getViewType
     * does not see any later change to the channels.
     */
    private static final Set<String> SUPPORTED_GRAPHIC_TYPES = GraphicTypeUtility.getPreferredViewTypesByVendor(CJProduct.getSupportedChannels());
    /**
     * Height and width stay zero until setHeight and setWidth are called, because initialize does
     * not set them.
     */
    private int height;
    private int width;
    private GraphicIdentifier identifier;
    private boolean shouldSizeGraphicBasedOnBackground;

    public ViewServiceRequest(SalConnection connection, RendererObserver observer, String creator, ViewType viewType, String supportedVendors, String permissionsId, boolean saveAsPreFiveZeroVersion, boolean isViewBuilderUIVisible) {
        super(connection, observer, creator, viewType, supportedVendors, permissionsId, saveAsPreFiveZeroVersion, isViewBuilderUIVisible);
    }

    public void initialize(Equipment equipment, File destinationFile, ViewSize viewSize, boolean isPreview, GraphicIdentifier identifier, boolean shouldSizeGraphicBasedOnBackground){
        setEquipment(equipment);
        setDestinationFile(destinationFile);
        setViewSize(viewSize);
        setPreview(isPreview);
        setIdentifier(identifier);
        setShouldSizeGraphicBasedOnBackground(shouldSizeGraphicBasedOnBackground);
    }

    @Override
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public GraphicIdentifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(GraphicIdentifier identifier) {
        this.identifier = identifier;
    }

    public boolean shouldSizeGraphicBasedOnBackground() {
        return shouldSizeGraphicBasedOnBackground;
    }

    public void setShouldSizeGraphicBasedOnBackground(boolean shouldSizeGraphicBasedOnBackground) {
        this.shouldSizeGraphicBasedOnBackground = shouldSizeGraphicBasedOnBackground;
    }

    @Override
    public ViewType requestedViewType() {
        return getViewType();
    }

    @Override
    public ViewType getViewType() {
        // The identifier must be set before this runs, since name() is called on it
        // unconditionally. For example, a graphic-type identifier whose name is in the set yields
        // ViewType.getViewType of that name. A non-graphic identifier, or one whose name is not in
        // the set, yields the type given to the constructor.
        boolean graphicTypeSupportedByVendor = SUPPORTED_GRAPHIC_TYPES.contains(identifier.name());

        if (identifier.isGraphicType() && graphicTypeSupportedByVendor) {
            return ViewType.getViewType(identifier.name());
        } else {
            return super.getViewType();
        }
    }

    @Override
    public Service.Type getType() {
        return Service.Type.VIEW;
    }
}
