/*
 * Static helpers for library imports. They open and check a clipping archive and hand it to a
 * LibraryInfo, convert between event templates and list items, strip file extensions, and reload
 * definitions after components are extracted. addZipToInfo returns a user message on failure and
 * null on success. Its success path leaves the container ready for applySystemClipping, with the
 * sysfrag entry selected and a paste context built.
 */
package com.callazo.green.controller.proxy;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.proxy.ProxyEventTemplate;
import com.callazo.green.core.proxy.library.ComponentType;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.proxy.library.ZipLibrary;

import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class LibraryUtility {

    /**
     * A missing file returns at once; on every other path the container's previous library is
     * closed and cleared first, so a failed open leaves the container with no library.
     */
    public static String addZipToInfo(File file, LibraryInfo libraryContainer) {
        if (!file.exists())
            return MessageFormat.format(LibraryResource.SYSFRAG_FILE_NOT_FOUND, file.getAbsolutePath());

        if (libraryContainer.getZipLibrary() != null)
            libraryContainer.getZipLibrary().close();

        libraryContainer.setZipLibrary(null);
        ZipLibrary zipLib = null;
        try {
            zipLib = new ZipLibrary(file.getPath(), Library.SYSFRAG_TYPE , Library.READ_MODE);

        } catch (LibraryInvalidException e) {
            return MessageFormat.format(LibraryResource.SYSFRAG_INVALID_ERROR, e.getMessage());
        }

        // The archive must come from the same server revision; otherwise it is closed and the
        // version message is returned.
        if (zipLib.getVersion() != CJProduct.getServerRevision()) {
            zipLib.close();
            zipLib = null;
            return LibraryResource.WRONG_SYSFRAG_VERSION;
        }

        // This selects the sysfrag entry, resets conflicts and builds the paste context on the
        // container.
        libraryContainer.prepareForSysfragImport(zipLib);
        return null;
   }

    public static List getFragmentsFromInfo(LibraryInfo libraryContainer) {
        // Needs a prior successful addZipToInfo, so the sysfrag entry is selected.
        return libraryContainer.getZipLibraryEntry().getFragments();
    }

    public static List<EventTemplateListItem> convertEventTemplateListToEventTemplateListItemList(List<ProxyEventTemplate> list, boolean isInUse){
        List<EventTemplateListItem> items = new Vector<EventTemplateListItem>();
        Iterator<ProxyEventTemplate> iterator = list.iterator();
        while(iterator.hasNext()){
            ProxyEventTemplate node = iterator.next();
            // Every item gets the same in-use flag, and the order of the input list is kept.
            EventTemplateListItem item = new EventTemplateListItem(node, isInUse);
            items.add(item);
        }
        return items;
    }

    public static List<ProxyEventTemplate> convertEventTemplateItemListToEventTemplateList(List<?> list){
        List<ProxyEventTemplate> items = new Vector<ProxyEventTemplate>();
        for (Object item : list) {
            // Each element must be an EventTemplateListItem, otherwise the cast throws
            // ClassCastException.
            items.add(((EventTemplateListItem) item).getTemplate());
        }
        return items;
    }

    public static String removeFileNameExtension(String fileName) {
        // Only the last period counts: "a.b.zip" gives "a.b", ".zip" gives an empty string, and a
        // name with no period comes back unchanged.
        int indexOfLastPeriod = fileName.lastIndexOf('.');
        if (indexOfLastPeriod == -1)
            return fileName;

        String nameOnly = fileName.substring(0, indexOfLastPeriod);

        return nameOnly;
    }

    /*
     * Definition conflict resolution
     */
    public static void reloadUpdatedDefinitions(List componentList, CoreDataSession cs) throws Exception {
        // Copying into a TreeSet drops duplicate components and orders the rest by their natural
        // ordering before definitions are picked out.
        List definitions = getDefinitionComponents(new TreeSet<Library.Component>(componentList));

        for (Object definitionObject : definitions) {
            Library.Component definitionComponent = (Library.Component) definitionObject;
            try {
                // A definition the session cannot find is skipped; any other exception stops the
                // loop and reaches the caller.
                reload(definitionComponent, cs);
            } catch (CoreNotFoundException exception) {
                // Definition not found, this is ok.
            }
        }
    }

    private static List<Library.Component> getDefinitionComponents(Set componentList) throws Exception {
        // Keep only the equipment, driver and report definition components.
        List<Library.Component> definitions = new Vector<Library.Component>();
        for (Object definitionObject1 : componentList) {
            Library.Component entry = (Library.Component) definitionObject1;
            if (entry.getType() == ComponentType.EQUIPMENT ||
                    entry.getType() == ComponentType.DRIVER ||
                    entry.getType() == ComponentType.REPORT)
                definitions.add(entry);
        }
        return definitions;
    }

    private static void reload(Library.Component definitionComponent, CoreDataSession cs) throws Exception {
        // find definition
        String definition = definitionComponent.getName();
        // Report definitions are found through CoreReportNode; equipment and driver definitions
        // are both found through EquipmentDefinitionBuilder and reloaded the same way.
        if (definitionComponent.getType() == ComponentType.REPORT) {
            // we are an report definition
            final CoreReportNode definitionNode = CoreReportNode.getDefinition(cs, definition);

            // Reload Definition
            definitionNode.reloadDefinition(null);
        } else {
            // Find equipment
            CoreEquipmentNode definitionNode = EquipmentDefinitionBuilder.findEquipmentDefinition(definition, cs);

            // Reload Definition
            definitionNode.reloadDefinition(null);
        }


    }

}
