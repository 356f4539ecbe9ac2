package com.callazo.salamander.api.view;

import com.callazo.salamander.api.permissions.FilePermissionsGroup;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * The graphics builder driven without its user interface, as the equipment builder uses it to
 * create, fill, size and save graphics (.view and .bacview files).
 */
public interface ViewRendererAPI
{
    /**
     * Prepares the renderer; call once before any other method.
     *
     * @return whether the renderer is ready
     */
    boolean initialize();

    /**
     * Counterpart of initialize. The boolean reports success.
     */
    boolean stop();

    /**
     * The new view becomes the active view that the add, size, save and close methods act on.
     */
    boolean createNewView(ViewCreatorInteraction viewCreatorInteraction);

    /**
     * Opens an existing file as the active view.
     */
    boolean openView(File file, String viewName, ViewType viewType);

    boolean addSymbolToActiveView(InputStream symbolStream, Locale locale);

    boolean addSymbolToActiveView(InputStream symbolStream);

    boolean saveView(ViewSaveInteraction viewSaveInteraction, boolean isToolsLocked, String createdBy, boolean saveAsPreFiveZeroVersion, boolean isViewBuilderUIVisible);

    /**
     * Afterwards, create or open a view before adding content again.
     */
    boolean closeView();

    /** Stores the equipment description in the active view. */
    void embedEquipmentXml(Element equipment);

    void setPermissions(ViewFileRendererGenerator generator, FilePermissionsGroup equipmentPermissions);

    /**
     * The size variants differ in whether room is left for the navigation tree. setViewSize takes
     * explicit dimensions.
     */
    boolean setViewSizeWithNavigationTree(ViewType viewType);

    boolean setViewSizeWithoutNavigationTree(ViewType viewType);

    boolean setViewSize(ViewType viewType, int width, int height);

    /**
     * Each text control method returns the placed control's bounds, for laying out the next
     * control.
     */
    Rectangle createTextControl(Point location, String text);

    Rectangle createSingleLineTextControl(Point location, String microblockPath, String microblockProperty, String previewText);

    Rectangle createSingleLineTextControlWithLink(Point location, String microblockPath, String microblockProperty, String previewText, String linkPath, String linkAction);

    /**
     * The BACview methods act on an active .bacview view.
     */
    void addContentToBacview(InputStream stream) throws Exception;

    boolean addSingleAlarmToActiveBacview(GenericBacviewAlarm alarm);

    boolean addListOfAlarmsToActiveBacview(List<GenericBacviewAlarm> listOfAlarms);

    List<String> getImagePaths();

    /**
     * The items of the active view, as the layout compactor moves and marks them.
     */
    List<ViewEntity> getViewEntities();

    Dimension getPageSize();

    /** The graphic entry of a .cjv (graphic archive) given as bytes. */
    InputStream streamCjvEntry(byte[] cjvBytes) throws Exception;

    File extractPreviewImage(File fromViewFile, File toFolder) throws Exception;

    /** The resolution the background of a graphic symbol is made for. */
    Dimension getTargetResolution(InputStream viewSymbol) throws Exception;

    void setLocale(Locale locale);

    /**
     * An alarm shown on a BACview screen.
     */
    interface GenericBacviewAlarm
    {
        String getAlarmID();

        String getDescription();

        boolean useHorn();
    }
}
