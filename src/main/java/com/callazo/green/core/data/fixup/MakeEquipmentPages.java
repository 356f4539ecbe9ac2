/*
 * Runs only for non-phantom definitions at server revision 6 or later. It first copies each
 * resource listed under the GCP definition's resources child out of the context's zipped equipment
 * file into the system directory. It then has EquipmentPageMaker build the configuration pages
 * from the same GCP node. A missing file, a failed extraction or a not-found lookup is traced and
 * logged to the node's session rather than thrown, so page building still runs afterwards.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentPageMaker;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.URLUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Responsible for adding definition related configuration pages *and*
 * for ensuring that the config page resources are available in the
 * extracted system directory.
 */
public class MakeEquipmentPages implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(MakeEquipmentPages.class);
    public boolean isValid(int serverRevision) {
        return serverRevision >= 6;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        // Phantom definitions get neither resources nor pages.
        if(eqDef.isPhantom())
            return;

        CoreNode gcpsChild = eqDef.getGCPDefinition();

        // category 1048576 marks a driver definition
        extractDefinitionResources(gcpsChild, eqDef.isInCategory(1048576),
                context.eqFile);

        // Takes the equipment name, definition builder and microblock order helper from the
        // context, and runs even when extraction logged errors.
        EquipmentPageMaker.makeEquipmentPages(gcpsChild, eqDef, context.equipmentName, context.defBuilder,
                                              context.mbOrderHelper);
    }                         



    /**
     * Extracts the definition resources and copies
     * them to the correct location in the system directory.
     * Gracefully handles errors.
     *
     */
    private void extractDefinitionResources(CoreNode gcpEntry, boolean isDriver, ZippedFile zfile)
    {
        // A definition with no resources child skips the zip check entirely, so a missing file is
        // reported only when there is something to extract.
        if (!gcpEntry.hasChild("resources"))
            return;

        try
        {
            if (!zfile.exists())
            {
                // The isDriver flag only decides whether the message says Driver or Control
                // program.
                String msg = (isDriver ? "Driver" : "Control program") + " file \"" + zfile.getName() + "\" does not exist on disk";
                if(trace.on)trace.error(msg);
                gcpEntry.getSession().logError(1005, msg);
                return;
            }

            // Each child of resources describes one entry: its value is the name of the entry
            // inside the zip, and its URL attribute is the destination path.
            List resources = gcpEntry.getChild("resources").getChildren();
            int size = resources.size();

            for (int i = 0; i < size; i++)
            {
                CoreNode entry = (CoreNode)resources.get(i);
                String source = entry.getValueString();     // where from: filename
                StringBuffer destination = new StringBuffer(entry.getAttribute(CoreNode.URL));    // where to: url

                if (trace.detail)
                    trace.info("Extracting resource \"" + source + "\" from \"" + zfile.getPath() +
                                     "\" to \"" + destination + "\"");

                // Each resource has its own try block, so one failed extraction is logged and the
                // loop continues with the next resource.
                try
                {
                    // The system directory's name is substituted for the lvl5 escape, and the
                    // result is resolved against the system directory's parent. A destination that
                    // starts with that name therefore lands inside the system directory.
                    URLUtilities.replacePathEscapes(destination, "lvl5", Core.getSystemDirectory().getName());
                    File dest = new File(Core.getSystemDirectory().getParentFile(), destination.toString());
                    zfile.extractEntry(dest, source, Core.getSystemDirectory());
                }
                catch (IOException ex)
                {
                    String msg = "Error extracting resource \"" + source + "\" to \"" + destination + "\"";
                    if(trace.on)trace.error(msg, ex);
                    gcpEntry.getSession().logError(1005, msg + ": " + ex.getMessage());
                }
            }
        }
        catch (CoreNotFoundException ex)
        {
            if(trace.on)trace.error("Exception :", ex);
            // A not-found lookup ends extraction for the whole definition, unlike an IOException,
            // which skips only one resource.
            gcpEntry.getSession().logError(1002, ex.toString());
        }
    }
}
