/*
 * Rebuilds the schedule categories under the schedule category base when they do not already meet
 * the expected defaults. execute first asks areCategoriesRepaired whether every category passes
 * its checks. If any does not, it calls repairCategories, which deletes every category, commits,
 * and then recreates type 401 and 409 categories from definition templates under the same
 * reference names. Each recreated category gets its default value reference pointed at an allowed
 * value whose VALUE matches the default. When no such value exists, a multi-state allowed value
 * with a pattern image URL is created. The outcome reaches the browser as popup script added to
 * the context's list.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/*
 * Reinitializes the schedule categories in the database. Boolean and multi-state categories are deleted and
 * recreated with their default values; categories of any other type are only deleted.
 */
public class RepairScheduleCategories extends AbstractCommand {

    private static final CJTrace trace = new CJTrace(RepairScheduleCategories.class);
    /**
     * Folder, relative to the web root, whose files supply the image URLs for newly created
     * multi-state allowed values.
     */
    private static final String ALLOWED_VALUE_PATTERN_PATH = "/_common/lvl5/graphics/patterns/";

    /**
     * Returns 1 when the product does not upload schedules, 2 when the categories already pass the
     * checks or a CJException occurs, and SUCCESS after a repair; each outcome adds a popup script
     * or a user error notice.
     */
    public int execute() {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;
        PropertyResource langResource =
                new PropertyResource(thisContext.wbs.getOperator().getUserLocale(), "main");

        // On products that do not upload schedules the command is reported as unknown and the data
        // tree is not touched.
        if (!CJProduct.doesUploadSchedules()) {
            if(trace.general) {
                trace.error("deleteschedulecategories not supported by this product");
            }
            String msg = CJIO.js(langResource.lookup("Unknown_command") + ":" + "\"repairschedulecategories\"");
            thisContext.list.addItem(new JscriptSimple("parent.main.popup(\"" + msg + "\")"));
            return 1;
        }
        try {
            CoreNode schedCatBase = ScheduleCategory.getScheduleCategoryBase(thisContext.session);
            // Checking first keeps a repeated run from deleting and recreating categories that are
            // already in the expected state.
            if(areCategoriesRepaired(schedCatBase)) {
                thisContext.list.addItem(new JscriptSimple("parent.main.popup(\"" + CJIO.js(langResource.lookup("Command_already_completed")) + "\")"));
                return 2;
            }
            repairCategories(schedCatBase);
            // Commits the recreated categories; the deletions were already committed inside
            // repairCategories.
            thisContext.session.commit();
        } catch (CJException e) {
            if(trace.general) trace.error("could not repair schedule categories in database; upload is required");
            thisContext.wbs.notifyUserOfError(2000, "could not repair schedule categories; upload is required");
            return 2;
        }
        thisContext.list.addItem(new JscriptSimple("parent.main.popup(\"Field Assistant schedule categories repaired.\")"));
        return AbstractCommand.SUCCESS;
    }

    /**
     * Clones the boolean category template from the definitions tree as a child of the base named
     * catId and sets its KEY to the same id; the default value is set afterwards by
     * setDefaultValueInSchedCategory.
     */
    private void createBooleanSchedCat(String catId, CoreNode schedCatBase) throws CoreExpressionException, CoreNotFoundException, CJDataValueException {
        CoreNode boolSchedCatClone = schedCatBase.getSession().getRoot().
                evalToNode("/defs/core/faScheduleCategories/boolcat");
        CoreNode boolSchedCat = boolSchedCatClone.clone(schedCatBase, catId);
        boolSchedCat.setAttribute(CoreNode.KEY, catId);
    }

    /**
     * Same steps as createBooleanSchedCat, but cloning the multi-state template.
     */
    private void createMultiStateSchedCat(String catId, CoreNode schedCatBase) throws CoreExpressionException, CoreNotFoundException, CJDataValueException {
        CoreNode multiStateSchedCatClone = schedCatBase.getSession().getRoot().
                evalToNode("/defs/core/faScheduleCategories/multistatecat");
        CoreNode multiStateCat = multiStateSchedCatClone.clone(schedCatBase, catId);
        multiStateCat.setAttribute(CoreNode.KEY, catId);
    }

    /**
     * Returns true only when every category passes two checks: its first level named weekly
     * (case-insensitive) has a non-empty DEFINITION on each defaultSchedule child, and it is type
     * 401 with default false or type 409 with default 0. An empty base counts as repaired, and
     * once any check fails the result stays false even if later checks pass.
     */
    private boolean areCategoriesRepaired(CoreNode schedCatBase) {
        boolean retVal = true;
        if (!schedCatBase.getChildren().isEmpty()) {
            Iterator catIterator = schedCatBase.getChildren().iterator();
            while (catIterator.hasNext()) {
                CoreNode schedCat = (CoreNode)catIterator.next();
                try {
                    ScheduleCategory category = new ScheduleCategory(schedCat);
                    Iterator levelIterator = category.getLevels().iterator();
                    do {
                        if(!levelIterator.hasNext())
                            break;
                        Object levelObj = levelIterator.next();
                        CoreNode levelNode =(CoreNode) levelObj;
                        // Only the level named weekly is inspected; other levels are skipped.
                        if("weekly".equalsIgnoreCase(levelNode.getReferenceName())) {
                            Iterator timeIterator = levelNode.getChild("defaultSchedule").getChildren().iterator();
                            do {
                                if(!timeIterator.hasNext())
                                    break;
                                CoreNode timeNode = (CoreNode) timeIterator.next();
                                String timeDef = timeNode.getAttribute(CoreNodeConstants.DEFINITION);
                                // A missing or empty definition marks the categories as needing
                                // repair, but the type check below still runs for this category.
                                if(timeDef == null || "".equals(timeDef)) {
                                    retVal = false;
                                    break;
                                }
                            } while(true);
                            // only the first weekly level is checked
                            break;
                        }
                    } while(true);
                    int catType = category.getAllowedType();
                    String defaultValue = category.getDefaultValueNode().getValueString();
                    // Example: a 401 category with default "FALSE" passes because the compare
                    // ignores case, while one with default "true" fails and stops the scan.
                    if(catType == 401) {
                        if("false".equalsIgnoreCase(defaultValue))
                            continue;
                        retVal = false;
                        break;
                    }
                    if(catType == 409) {
                        if("0".equalsIgnoreCase(defaultValue))
                            continue;
                        retVal = false;
                        break;
                    }
                    // Any type other than 401 and 409 means a repair is needed.
                    retVal = false;
                    break;
                } catch (CJException e) {
                    retVal = false;
                    break;
                }
            }
            return retVal;
        } else {
            return retVal;
        }
    }

    /**
     * Records each category's reference name and type before deleting it, commits the deletions,
     * then recreates the categories by index from the two parallel lists. Types 401 and 409 are
     * rebuilt from their templates with defaults false and 0; any other type is logged and left
     * deleted.
     */
    private void repairCategories(CoreNode schedCatBase) throws CJException {
        if (!schedCatBase.getChildren().isEmpty()) {
            List<String> catIds = new ArrayList<String>();
            List<Short> catTypes = new ArrayList<Short>();
            for (CoreNode schedCat : schedCatBase.getChildren()) {
                ScheduleCategory category = new ScheduleCategory(schedCat);
                catIds.add(category.getReferenceName());
                catTypes.add((short) category.getAllowedType());
                schedCat.delete();
            }
            // The deletions are committed before any category is recreated under the same
            // reference name.
            schedCatBase.getSession().commit();
            for (int i=0; i<catIds.size(); i++) {
                String newRefName = catIds.get(i);
                short newType = catTypes.get(i);
                if(newType == 401) {
                    createBooleanSchedCat(newRefName, schedCatBase);
                    // Reads the new category back by reference name through the session so that
                    // its default value nodes can be reached.
                    ScheduleCategory newCategory = new ScheduleCategory(schedCatBase.getSession(), newRefName);
                    setDefaultValueInSchedCategory(newCategory, "false");
                } else if(newType == 409)  {
                    createMultiStateSchedCat(newRefName, schedCatBase);
                    ScheduleCategory newCategory = new ScheduleCategory(schedCatBase.getSession(), newRefName);
                    setDefaultValueInSchedCategory(newCategory, "0");
                }
                else {
                    if(trace.general) {
                        trace.error("Unexpected type of schedule category (" + newType + ") found. Can repair only Boolean and Multi-State types. " +
                                "Schedule Category deleted.");
                    }
                }
            }
        }
    }

    /**
     * Leaves the category as is when its default value node already holds the wanted string.
     * Otherwise it points the default value reference's TARGET at the matching allowed value, e.g.
     * "~parent/allowedValues/val0" for a newly created value 0.
     */
    private void setDefaultValueInSchedCategory(ScheduleCategory cat, String schedDefaultValue) throws CJException {
        CoreNode defaultValueNode = cat.getDefaultValueNode();
        if (!defaultValueNode.getValueString().equals(schedDefaultValue)) {
            CoreNode allowedValueNode = getAllowedValueNode(cat, defaultValueNode.getSession(), schedDefaultValue);
            cat.getDefaultValueRef().setAttribute(CoreNode.TARGET, "~parent/allowedValues/" + allowedValueNode.getReferenceName());
        }
    }

    /**
     * Looks in the category's allowedValues child for a node whose VALUE equals value and returns
     * it, creating one through addAllowedValueToMultiStateCat when none exists.
     */
    private CoreNode getAllowedValueNode(ScheduleCategory cat, CoreDataSession session, String value) throws CJException {
        CoreNode valNode;
        CoreNode allowedValuesBase = ScheduleCategory.getScheduleCategoryBase(session).getChild(cat.getReferenceName()).getChild("allowedValues");
        boolean hasAllowedValueNode = allowedValuesBase.hasChildByAttribute(CoreNode.VALUE,String.valueOf(value));
        if (hasAllowedValueNode) {
            valNode = allowedValuesBase.getChildByAttribute(CoreNode.VALUE,String.valueOf(value));
        } else {
            valNode = addAllowedValueToMultiStateCat(session, allowedValuesBase, value);
        }
        return valNode;
    }

    /**
     * Clones the allowed-value template into allowedValuesBase under the name val plus the value,
     * e.g. val0. It sets KEY, VALUE and DISPLAY_NAME to the value and URL to a pattern image
     * chosen from the value.
     */
    private CoreNode addAllowedValueToMultiStateCat(CoreDataSession session, CoreNode allowedValuesBase, String value) throws CJException {
        CoreNode allowedValueClone = session.getRoot().evalToNode("/defs/core/scheduleClones/allowedClone/newms");
        CoreNode newValue = allowedValueClone.clone(allowedValuesBase, "val" + value);
        newValue.setAttribute(CoreNode.KEY, String.valueOf(value));
        newValue.setAttribute(CoreNode.VALUE, value);
        newValue.setAttribute(CoreNode.DISPLAY_NAME, String.valueOf(value));
        String url = getAllowedValuePatternForValue(value);
        newValue.setAttribute(CoreNode.URL, url);
        return newValue;
    }

    /**
     * Picks a pattern file for a numeric value by cycling through the name-sorted files of the
     * pattern folder. It returns that file's web-root-relative path with a leading slash and
     * forward slashes, or none when the folder cannot be listed or is empty.
     */
    private String getAllowedValuePatternForValue(String value) {

        //Get all the files in the patterns directory
        File patternFilesDir = new File(CJProductDirectories.getWebrootDir(),
                                        ALLOWED_VALUE_PATTERN_PATH);
        File patternFiles[] = patternFilesDir.listFiles();

        //Sort the pattern files in alphabetical order.
        if (patternFiles != null) {
            // Sorting by name keeps the choice stable between calls, since listFiles returns files
            // in no guaranteed order.
            Arrays.sort(patternFiles, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }

        //MultiState value
        int msVal = Integer.parseInt(value);

        //% of the value by number of files present in pattern folder to match multi-state index.
        if (patternFiles != null && patternFiles.length > 0) {
            // Example: with five pattern files, value 7 selects index 7 % 5 = 2, the third file by
            // name, and value 0 selects the first; the value must be decimal integer text or
            // parseInt throws NumberFormatException.
            File patternFile = patternFiles[msVal % patternFiles.length];
            String relativePath = CJFileUtils.getRelativePath(CJProductDirectories.getWebrootDir(), patternFile);
            // Replacing backslashes turns a Windows-style relative path into a URL path.
            return "/" + relativePath.replace("\\", "/");
        }
        else {
            //Assign "none".
            return "none";
        }
    }
}
