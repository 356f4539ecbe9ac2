package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;

/**
 * Extracts CMnet FB, sysv .dat and obj files from the equipment file into the system "m68" folder.
 */
public class ExtractCMnetFB implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(ExtractCMnetFB.class);

    public boolean isValid(final int versionNumber) {
        return (versionNumber >= 7);
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        if (!eqDef.isInCategory(524288)) {
            if (trace.general) trace.info("Cannot extract FB/obj files unless we are on a CMnet equipment/driver definition");
            return;
        }

        // destination is the "m68" folder in the system directory
        String destinationPath = Core.getSystemDirectory().getCanonicalPath() + File.separator + "m68" + File.separator;
        File destinationFile = new File(destinationPath);

        // The pattern is a regular expression, so it matches any entry ending in ".fb". Only the
        // first match is extracted.
        List<ZipEntry> fbList = context.eqFile.findEntries(".*\\.fb");
        //noinspection IfMayBeConditional
        if (!fbList.isEmpty()) {
            // if fb file is in the root of the eq file, extract and save it
            if (!destinationFile.exists() && !destinationFile.isDirectory()) {
                //noinspection ResultOfMethodCallIgnored
                destinationFile.mkdir();
            }

            ZipEntry fb = fbList.get(0);
            context.eqFile.extractEntryInsecure(entryTarget(destinationFile, fb), fb);
        } else {
            // Else, see if we can find a sysv{equipment name}.dat file and extract it,
            // together with the equipment's obj files.
            String workingEqName = context.equipmentName;
            // One leading underscore is dropped from the equipment name. For example, "_ahu1"
            // looks for "sysvahu1.dat".
            if (workingEqName.startsWith("_"))
                workingEqName = workingEqName.substring(1);
            fbList = context.eqFile.findEntries("sysv" + workingEqName + ".dat");

            //noinspection IfMayBeConditional
            if (!fbList.isEmpty()){
                // sysv**.dat file exists!  extract and save it
                if (!destinationFile.exists() && !destinationFile.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    destinationFile.mkdir();
                }
                ZipEntry sysdat = fbList.get(0);
                context.eqFile.extractEntryInsecure(entryTarget(destinationFile, sysdat), sysdat);
                
                // also attempt to extract any obj files in the EQ file
                fbList = context.eqFile.findEntries(workingEqName + ".*\\.obj");
                for (ZipEntry obj : fbList) {
                    context.eqFile.extractEntryInsecure(entryTarget(destinationFile, obj), obj);
                }
            }
        }
    }

    /**
     * Rejects entries whose canonical path leaves dir, such as "../x", by throwing IOException
     * before anything is written.
     */
    private static File entryTarget(final File dir, final ZipEntry entry) throws IOException {
        File target = new File(dir, entry.getName());
        String dirPath = dir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(dirPath))
            throw new IOException("Entry \"" + entry.getName() + "\" is outside of " + dirPath);
        return target;
    }
}
