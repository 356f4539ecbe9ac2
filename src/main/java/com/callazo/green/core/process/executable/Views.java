/*
 * Implements a developer shell command that edits the actionset (view) files attached to the
 * current node. It reads one mode flag, then option/value pairs, and resolves a `.view` file under
 * the system directory when the mode needs one. The work itself is handed to
 * `ActionSetFileManager` or `ActionSetFileInfo`. Add applies optional category, instance and
 * display-name overrides to the entries from the added file, then validates and saves. Fix and
 * list ignore the file options, and any exception escaping the steps is printed while the command
 * still returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJMissingCategoryException;
import com.callazo.green.core.pagebuilders.ViewFileInfo;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class Views extends CoreBuiltinBase
{
    /**
     * Shared static descriptor, filled once by the static block below and returned by
     * `getProcInfo`.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Adds or removes a file from the set of file nodes that define the actionset (view) for the current location";
        info.usage = "views [-add|-remove|-fix|-generate|-list] [-file <filepath>] [-cat <actionCategory>] [-inst <actionInstance>] [-disp <displayname>] \r\n... adds or removes the file from the set of files that define the actionset (view) for the current location \r\nwhere option is a string of the type [actioncategory];[actioninstance];[displayname]";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int builtinMain()
    {
        try {
            // The first argument is the mode; when it is missing or unknown, every flag below is
            // false. Such a call still needs a valid file, then does nothing and returns 0.
            final String command = nextStringArg("");
            final boolean doAdd = command.equals("-add");
            final boolean doRemove = command.equals("-remove");
            final boolean doFix = command.equals("-fix");
            final boolean doGenerate = command.equals("-generate");
            final boolean doList = command.equals("-list");

            // `otherArgValues` is parallel to this list, so each option's value is stored at that
            // option's index.
            List<String> otherArgTypes = Arrays.asList("-file","-cat","-inst","-disp" );
            String[] otherArgValues = new String[otherArgTypes.size()];

            String type = null;
            // Each option name sets `type`, and the next argument that is not an option name
            // becomes its value. For example, `-file a.view -cat x` gives `values[0]="a.view"` and
            // `values[1]="x"`. A value with no pending option fails with code 1. Two option names
            // in a row drop the first one, and a trailing option with no value is ignored.
            for(String nextArg = nextStringArg(""); !nextArg.equals(""); nextArg = nextStringArg("")) {
                if (!otherArgTypes.contains(nextArg)) {
                    if (type == null) {
                        stdout.println("Invalid argument "+nextArg);
                        return 1;
                    }
                    int argIndex = otherArgTypes.indexOf(type);
                    if (otherArgValues[argIndex] == null) {
                        otherArgValues[argIndex] = nextArg;
                    } else {
                        // Only the first value given for an option is kept.
                        stdout.println("Repeated argument "+type+" using initial value.");
                    }
                    type = null;
                } else
                {
                    type = nextArg;
                }
            }

            int fileIndex = otherArgTypes.indexOf("-file");
            int catIndex = otherArgTypes.indexOf("-cat");
            int instIndex = otherArgTypes.indexOf("-inst");
            int dispIndex = otherArgTypes.indexOf("-disp");
            String filePath = "";
            String actionCategory = "";
            String actionInstance = "";
            String displayName = "";
            // Options that were not given become empty strings, which the later checks treat as
            // absent.
            if (otherArgValues[fileIndex] != null) {filePath = otherArgValues[fileIndex];}
            if (otherArgValues[catIndex] != null) {actionCategory = otherArgValues[catIndex];}
            if (otherArgValues[instIndex] != null) {actionInstance = otherArgValues[instIndex];}
            if (otherArgValues[dispIndex] != null) {displayName = otherArgValues[dispIndex];}

            File file = null;
            if (!doFix && !doList) {
                if (filePath.equals(""))
                {
                    stdout.println("You must specify a path to a file.");
                    return 0;
                }

                // The path is taken relative to the system directory, and an exception from the
                // descendancy and `.view` check lands in the outer catch.
                file = new File(Core.getSystemDirectory(), filePath);
                assertDescendencyAndExtension(Core.getSystemDirectory(), ".view", file);
                if (!file.exists())
                {
                    stdout.println("The file " + file.getPath() + " does not exist.");
                    return 2;
                }
            }

            if (doAdd) {
                ActionSetFileManager fm = new ActionSetFileManager(getCurrentNode());
                fm.add(file);

                // Overrides are applied only to the entries whose file equals the one just added,
                // leaving other files' entries untouched.
                for(ActionInfo actionInfo : fm.getActionInfo())
                {
                    if (actionInfo.getFileInfo().getFile().equals(file))
                    {
                        // field ids: 2 = action category, 4 = instance, 3 = display name
                        if (!actionCategory.equals(""))
                            fm.changeValue(actionCategory,2,actionInfo);
                        if (!actionInstance.equals(""))
                            fm.changeValue(actionInstance,4,actionInfo);
                        if (!displayName.equals(""))
                            fm.changeValue(displayName,3,actionInfo);

                        // A missing category on the new entry is not fatal here;
                        // `addMissingActionCategory` is called for that entry instead.
                        try {
                            fm.validate(2, actionInfo);
                        } catch (CJMissingCategoryException mce) {
                            fm.addMissingActionCategory(actionInfo);
                        }
                    }
                }

                // The whole set is validated before saving. A `CJDataValueException` from either
                // call returns 2, so "Added" is printed only after a successful save.
                try {
                    fm.validate();
                    fm.save();
                } catch(CJDataValueException dve) {
                    stdout.println("Addition of " + filePath + " failed because " + dve.getMessage());
                    return 2;
                }
                stdout.println("Added " + filePath);
            }
            else if (doRemove) {
                ActionSetFileManager fm = new ActionSetFileManager(getCurrentNode());
                boolean removed = fm.remove(file);
                try {
                    // The set is saved even when `remove` reported nothing removed, and the
                    // message below reflects that result.
                    fm.save();
                } catch(CJDataValueException ee) {
                    stdout.println("Removal of " + filePath + " failed because " + ee.getMessage());
                    return 2;
                }

                if (removed) stdout.println("Removed " + filePath);
                else stdout.println("Failed to remove " + filePath);
            }
            else if (doFix) {
                ActionSetFileManager.convertActionSet19To20(getCurrentNode(), true);
                stdout.println("Fixed actions for the current location");
            }
            else if (doGenerate) {
                ActionSetFileInfo fileInfo = ActionSetFileInfo.getFileInfo(file);
                if (fileInfo instanceof ViewFileInfo) {
                    ViewFileInfo vFileInfo = (ViewFileInfo) fileInfo;
                    // For view files, the pages-generated flag is cleared before `generateDisplay`
                    // runs; other file info types are regenerated without that step.
                    if (vFileInfo.getPagesGenerated())
                        vFileInfo.setPagesGenerated(false);
                }
                fileInfo.generateDisplay();
                stdout.println("Generated files for view");
            } else if (doList) {
                ActionSetFileManager fm = new ActionSetFileManager(getCurrentNode());
                List<ActionInfo> actionInfoList = fm.getActionInfo();
                for(ActionInfo actionInfo : actionInfoList)
                {
                    stdout.println(actionInfo.toString());
                }
            }

        } catch(Exception ex) {
            // Every exception ends here, so the method falls through to return 0 rather than an
            // error code.
            stdout.println("Error while adding or removing file to current fileset" + ex.getMessage());
        }

        return 0;
    }
}
