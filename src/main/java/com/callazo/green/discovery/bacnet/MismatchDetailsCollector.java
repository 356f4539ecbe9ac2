/*
 * Builds the list of mismatch entries that compare what a BACnet module reports about itself
 * against the database node for the same device. createMismatchDetails takes serial number, model
 * and memory download time straight from the device, then builds driver and screen-file entries,
 * then one logic entry plus view entries per program in the module, then entries for database
 * equipment the module lacks. The module pass records each handled program number in
 * programNumbersInModule, and the database pass reads that set, so the two passes must run in that
 * order. Because the set lives on the instance and is never cleared, each collector suits one call
 * of createMismatchDetails.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.field.GatewaySourceFile;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.ViewHelper;
import com.callazo.green.discovery.bacnet.progress.MismatchDetails;
import com.callazo.green.discovery.bacnet.progress.MismatchDetailsImpl;
import com.callazo.green.discovery.bacnet.progress.MismatchType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class MismatchDetailsCollector {

    /**
     * File extensions that mangleEquipmentName appends so database equipment names compare against
     * module file names.
     */
    private static final String EXT_DRIVER = ".driver";
    private static final String EXT_EQUIPMENT = ".equipment";

    private CoreHWDevice devNode;
    private ALCDevice device;

    /**
     * Program numbers seen in the module pass; the database pass skips equipment whose program
     * number is in here.
     */
    private Set<Integer> programNumbersInModule = new HashSet<Integer>();

    MismatchDetailsCollector(CoreHWDevice devNode, ALCDevice device) {
        this.devNode = devNode;
        this.device = device;
    }

    /**
     * Returns entries in a fixed order: serial, model, memory download time, driver, screen file,
     * then module programs with their views, then database-only equipment with their views.
     */
    List<MismatchDetails> createMismatchDetails() throws CJException {
        List<MismatchDetails> list = new ArrayList<MismatchDetails>();

        MismatchDetails item;

        // Serial Number
        item = device.serialNumber;
        // The first three entries are taken from the device unchanged, with no database lookup
        // here.
        list.add(item);

        // Model Number
        item = device.deviceType;
        list.add(item);

        // Memory Download Time
        item = device.memoryDownloadTime;
        list.add(item);

        // Driver File
        item = createMismatchItem(MismatchType.DRIVER, device.driver);
        list.add(item);

        // Screen File
        final SourceFile screenFile = device.bacView == null ? device.touchView : device.bacView;
        item = createMismatchItem(MismatchType.SCREENVIEW, screenFile);
        list.add(item);

        //==================================
        // equipment in the module and in the database

        List eqsInDb = devNode.getEquipment(false);
        List<ALCDevice.Program> programs = device.getPrograms();

        // Must run before the database pass, because it fills programNumbersInModule.
        addMismatchItemsForEquipmentsInModule(list, programs);

        addMismatchItemsForEquipmentsInDatabase(list, eqsInDb);

        return list;
    }

    private List<MismatchDetails> addMismatchItemsForEquipmentsInDatabase(List<MismatchDetails> list, List eqsInDb) throws CJException {
        for (Iterator i = eqsInDb.iterator(); i.hasNext();) {
            final CoreEquipmentNode eq = (CoreEquipmentNode) i.next();
            // Equipment matched by program number in the module pass was already reported, so only
            // database-only equipment gets an entry here, with a blank module side.
            if (!programNumbersInModule.contains(eq.getProgramNumber())) {

                final MismatchDetailsImpl logicItem = createMismatchItemForEquipment(eq);

                final int programNumber = eq.getProgramNumber();
                logicItem.setProgramNumber(programNumber);
                list.add(logicItem);

                // None of these views can be in the module, so each one becomes a database-only
                // view entry.
                final List<File> viewsInDb = CoreNodeUtility.getViewFiles(eq);
                ActionSetFileManager fileManager = new ActionSetFileManager(eq);
                createMismatchDetailsForViews(list, viewsInDb, fileManager);
            }
        }
        return list;
    }

    /**
     * A CoreNotFoundException anywhere in one program ends work on that program only. Entries
     * already added stay in the list, and the program number counts as seen only if that step was
     * reached.
     */
    private List<MismatchDetails> addMismatchItemsForEquipmentsInModule(List<MismatchDetails> list, List<ALCDevice.Program> programs) throws CJException {
        for (Iterator i = programs.iterator(); i.hasNext();) {
            ALCDevice.Program program = (ALCDevice.Program) i.next();

            try {
                final MismatchDetailsImpl logicItem = createMismatchItem(MismatchType.LOGIC, program.logic);
                final int programNumber = program.logic.getProgramNumber();
                logicItem.setProgramNumber(programNumber);
                list.add(logicItem);
                // add a program number so that we know that we have
                // views for this program
                programNumbersInModule.add(programNumber);
                addMismatchDetailsForViews(list, program);

            } catch (CoreNotFoundException e) {
                // ignore the entry.
            }
        }
        return list;
    }

    /**
     * Pairs the module's views for one program with the view files of the database equipment that
     * has the same program number.
     */
    private void addMismatchDetailsForViews(List<MismatchDetails> list, ALCDevice.Program program)
                throws CoreNotFoundException {
        try {
            CoreEquipmentNode eq = devNode.getEquipmentByProgramNumber(program.programNumber);
            final List<File> viewsInDb = CoreNodeUtility.getViewFiles(eq);
            ActionSetFileManager fileManager = new ActionSetFileManager(eq);
            // With exactly one view on each side, the two are paired into one entry whatever their
            // file names.
            if ( (viewsInDb.size() == 1) && (program.views.size() == 1) ) {
                // we have the 1 to 1 case; view in DB corresponding to view in module under the same program number..
                File viewInDb = viewsInDb.get(0);
                SourceFile viewInModule = program.views.get(0);
                MismatchDetails detail = createMismatchDetailsForViews(viewInDb, viewInModule, fileManager);
                list.add(detail);

            } else {
                // Many to many case: add a detail for each view in the module,
                // then one for each view that exists only in the DB.

                for (Iterator it = program.views.iterator(); it.hasNext();) {
                    final SourceFile view = (SourceFile) it.next();

                    // Get the item details for the view from the module.
                    MismatchDetails detail = getViewMismatchDetails(view, fileManager);
                    list.add(detail);

                    File viewFile = view.getFile();
                    viewsInDb.remove(viewFile);
                }

                createMismatchDetailsForViews(list, viewsInDb, fileManager);
            }
        } catch (CoreNotFoundException e) {
            // Reached when no equipment has this program number, or when a file-node lookup above
            // fails. Every module view is then reported with a blank database side.
            for (Iterator it = program.views.iterator(); it.hasNext();) {
                final SourceFile view = (SourceFile) it.next();

                MismatchDetails detail = createMismatchDetailsForViewInTheModule(view);
                list.add(detail);
            }
        }
    }

    /**
     * Gives one entry per database view file, with an empty module name and signature and a null
     * module date. A failed file-node lookup ends the loop and propagates.
     */
    private void createMismatchDetailsForViews(List<MismatchDetails> list, List<File> viewsInDb, ActionSetFileManager fileManager) throws CoreNotFoundException {
        // we need to create a view mismatch for the view only in the DB, not in the
        // module
        for (Iterator it = viewsInDb.iterator(); it.hasNext(); ) {
            File viewFile = (File) it.next();
            CoreNode fileNode = fileManager.getFileNodeFromFile(viewFile);

            MismatchDetails detail = createViewMismatchDetails(fileNode, null, "", "", null);
            list.add(detail);
        }
    }

    /**
     * modDateInDB starts null, but createViewMismatchDetails fills it from the file node when that
     * node is downloadable.
     */
    private MismatchDetails createMismatchDetailsForViews(File viewInDb, SourceFile viewInModule, ActionSetFileManager fileManager) throws CoreNotFoundException {
        // get the view node (containing info about the file)
        CoreNode fileNode = fileManager.getFileNodeFromFile(viewInDb);

        String nameInModule = viewInModule.getRelativePath();
        String downloadSignatureInModule = viewInModule.getDownloadSignature();
        Date modDateInModule = viewInModule.getModificationDate();

        Date modDateInDB = null;

        // create a modification detail for the views
        return createViewMismatchDetails(fileNode, modDateInDB, nameInModule, downloadSignatureInModule, modDateInModule);
    }

    /**
     * Compares absolute paths and removes the first match through the iterator, so the list is not
     * changed under a running loop. It returns false as soon as any entry it reaches, or the
     * target, does not exist on disk, even if a later entry would match.
     */
    private boolean removeFile(List<File> viewsInDb, File viewFile) {
        for(Iterator it = viewsInDb.iterator(); it.hasNext(); ) {
            File myFile = (File)it.next();

            File absMyFile = myFile.getAbsoluteFile();
            File absViewFile = viewFile.getAbsoluteFile();

            if (!absMyFile.exists()) return false;
            if (!absViewFile.exists()) return false;

            if (absMyFile.equals(absViewFile)) {
                // use the iterator here
                it.remove();
                return true;
            }
        }

        return false;
    }

    /**
     * A null view yields a VIEW entry with nothing set. A failed node lookup leaves fileNode null,
     * so the database side stays blank and the module side is still filled.
     */
    private MismatchDetails getViewMismatchDetails(SourceFile view, ActionSetFileManager fileManager) throws CoreNotFoundException {
        MismatchDetailsImpl viewItem = new MismatchDetailsImpl(MismatchType.VIEW);

        if (view == null) {
            return viewItem; // return the empty one
        }

        Date modDateInDB = null;
        String nameInModule = view.getRelativePath();
        String downloadSignatureInModule = view.getDownloadSignature();
        Date modDateInModule = view.getModificationDate();

        CoreNode fileNode = null;
        try {
            // this logic would allow the program to continue
            fileNode = findViewFile(view, fileManager);
        } catch (CoreNotFoundException e) {
            // just ignore the exception here
        }

        return createViewMismatchDetails(fileNode, modDateInDB, nameInModule, downloadSignatureInModule, modDateInModule);
    }

    /**
     * The database name, signature and date are taken only when fileNode is present and flagged
     * DOWNLOADABLE. Otherwise the name and signature stay "" and the date stays as passed in.
     */
    private MismatchDetails createViewMismatchDetails(CoreNode fileNode, Date modDateInDB, final String nameInModule, final String downloadSignatureInModule, final Date modDateInModule) {
        MismatchDetailsImpl viewItem = new MismatchDetailsImpl(MismatchType.VIEW);

        String nameInDB = "";
        String downloadSignatureInDB = "";

        if (fileNode != null) {
            // take the DB values only if the view has the downloadable
            // file attribute set; for views that are not downloadable,
            // we can keep the name blank
            boolean isViewDownloadable = fileNode.getBooleanAttribute(CoreNode.DOWNLOADABLE);
            if (isViewDownloadable) {
                nameInDB = fileNode.getValueString();
                modDateInDB = ViewHelper.getModificationDate(fileNode);
                downloadSignatureInDB = fileNode.getAttribute(CoreNode.DOWNLOAD_SIGNATURE, "");
            }
        }

        viewItem.setFileName(nameInDB, nameInModule);
        viewItem.setDownloadSignature(downloadSignatureInDB, downloadSignatureInModule);
        viewItem.setModificationDate(modDateInDB, modDateInModule);

        return viewItem;
    }

    /**
     * Module-only view entry: the database side is blank and nothing is looked up.
     */
    private MismatchDetails createMismatchDetailsForViewInTheModule(SourceFile view) {
        MismatchDetailsImpl viewItem = new MismatchDetailsImpl(MismatchType.VIEW);

        String nameInModule = view.getRelativePath();
        String downloadSignatureInModule = view.getDownloadSignature();
        Date modDateInModule = view.getModificationDate();

        String nameInDB = "";
        String downloadSignatureInDB = "";

        viewItem.setFileName(nameInDB, nameInModule);
        viewItem.setDownloadSignature(downloadSignatureInDB, downloadSignatureInModule);
        viewItem.setModificationDate(null, modDateInModule);

        return viewItem;
    }

    /**
     * Keeps the text after the last '/'. lastIndexOf gives -1 when there is none, so substring(0)
     * returns the whole name; "a/b/c.x" gives "c.x".
     */
    private String getPlainName(String name) {
        int index = name.lastIndexOf("/");
        name = name.substring(index + 1);
        return name;
    }

    private CoreNode findViewFile(SourceFile view, ActionSetFileManager fileManager) throws CoreNotFoundException {
        File viewFile = view.getFile();
        return fileManager.getFileNodeFromFile(viewFile);
    }

    /**
     * The module side uses the relative path for VIEW and SCREENVIEW and the plain file name
     * otherwise. The database side is filled per type: from the device's driver, its screen
     * attributes, or the equipment with the module file's program number.
     */
    private MismatchDetailsImpl createMismatchItem(MismatchType type, SourceFile sourceFile) throws CJException {

        MismatchDetailsImpl item = new MismatchDetailsImpl(type);

        // values from the DB
        String nameInDB = "";
        String downloadSignatureInDB = "";
        Date modDateInDB = null;
        String referenceNameInDB = "";

        String nameInModule = "";
        String downloadSignatureInModule = "";
        Date modDateInModule = null;
        // Stays null unless the source file is a GatewaySourceFile, and the reference-name pair is
        // set only in that case.
        String referenceNameInModule = null; // start with null since it may not be here

        if (sourceFile != null) {
            if (type == MismatchType.VIEW || type == MismatchType.SCREENVIEW) {
                nameInModule = sourceFile.getRelativePath();
            } else {
                nameInModule = sourceFile.getPlainFileName();
            }
            downloadSignatureInModule = sourceFile.getDownloadSignature();
            modDateInModule = sourceFile.getModificationDate();

            if (sourceFile instanceof GatewaySourceFile) {
                referenceNameInModule = ((GatewaySourceFile) sourceFile).getReferenceName();
            }
        }

        if (type == MismatchType.DRIVER) {
            CoreEquipmentNode driver = devNode.getDriver();
            nameInDB = mangleEquipmentName(driver); // for drivers, they don't use the plain file names
            // For drivers only the names are set from both sides; the module signature and date
            // are cleared here.
            downloadSignatureInModule = null; // put in the same value as server so it gets ignored
            modDateInModule = null; // put in the same value as server so it gets ignored
        } else if (type == MismatchType.SCREENVIEW) {
            nameInDB = DiscoveryUtility.stripDownloadSignature(devNode.getScreenFileName());
            downloadSignatureInDB = devNode.getAttribute(CoreNode.SCREEN_DOWNLOAD_SIGNATURE, "");
            modDateInDB = devNode.getScreenModDate();
        } else if (type == MismatchType.LOGIC) {
            // When no equipment has this program number, the database side stays "" and null.
            try {
                final CoreEquipmentNode eq = devNode.getEquipmentByProgramNumber(sourceFile.getProgramNumber());
                nameInDB = mangleEquipmentName(eq);
                downloadSignatureInDB = eq.getDownloadSignature();
                modDateInDB = eq.getModificationDate();
                // add reference name here.
                referenceNameInDB = eq.getReferenceName();
            } catch (CoreNotFoundException e) {
                // can't find EQ with the same program number
                // This is fine.
            }
        }

        // add the reference name if necessary
        if (referenceNameInModule != null) {
            item.setReferenceName(referenceNameInDB, referenceNameInModule);
        }

        item.setFileName(nameInDB, nameInModule);
        item.setDownloadSignature(downloadSignatureInDB, downloadSignatureInModule);
        item.setModificationDate(modDateInDB, modDateInModule);
        return item;
    }

    /**
     * Mirror of the LOGIC case for equipment that exists only in the database. The module side is
     * blank, and no reference name is set.
     */
    private MismatchDetailsImpl createMismatchItemForEquipment(CoreEquipmentNode eq) throws CJException {
        MismatchDetailsImpl item = new MismatchDetailsImpl(MismatchType.LOGIC);

        // program file attributes
        String nameInModule = "";
        String downloadSignatureInModule = "";
        Date modDateInModule = null; // start with null

        String nameInDB = mangleEquipmentName(eq);
        String downloadSignatureInDB = eq.getDownloadSignature();
        Date modDateInDB = eq.getModificationDate();

        item.setFileName(nameInDB, nameInModule);
        item.setDownloadSignature(downloadSignatureInDB, downloadSignatureInModule);
        item.setModificationDate(modDateInDB, modDateInModule);

        return item;
    }

    /**
     * Strips the download signature from the definition name, then appends ".driver" or
     * ".equipment" depending on the category test. For example, a stripped name "abc" becomes
     * "abc.driver" when in that category and "abc.equipment" otherwise.
     */
    private String mangleEquipmentName(CoreEquipmentNode eq) {
        String name = eq.getDefinitionName();

        // We can mangle the name by adding the extension. We can
        // do this since the definition name starts with the same
        // name as the equipment file.

        // strip the download signature part
        name = DiscoveryUtility.stripDownloadSignature(name);

        // now determine the extension
        String extension;
        if (eq.isInCategory(1048576)) {
            extension = EXT_DRIVER;
        } else {
            extension = EXT_EQUIPMENT;
        }

        return name.concat(extension);
    }
}
