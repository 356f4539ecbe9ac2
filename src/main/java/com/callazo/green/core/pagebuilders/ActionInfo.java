package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.URLUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ActionInfo defines the contract between producers and consumers
 *
 */
public abstract class ActionInfo {
    // the file that owns this ActionInfo
    protected ActionSetFileInfo fileInfoOwner;

    protected String action;
    protected String actionCategory;
    protected String displayName;
    protected String actionInstance;
    protected String facet;
    protected String baseUrl;
    private List uiTypes = new ArrayList(5);
    protected boolean disabled = false;
    protected boolean hidden = false;
    protected boolean canEdit = true;


    /**
     * getFileInfo - File that generated the ActionInfo
     *
     * @return
     */
    public ActionSetFileInfo getFileInfo() {
        return fileInfoOwner;
    }

    /**
     * setFileInfo - set ActionSetFileInfo for ActionInfo
     *
     * @param owner
     */
    public void setFileInfo(ActionSetFileInfo owner) {
        this.fileInfoOwner = owner;
    }

    /**
     * getDisplayName
     *
     * @return
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * setDisplayName
     *
     * @param displayName
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * canEditDisplayName to determine whether the display name can be edited by the admin
     *
     * @return
     */
    public boolean canEditDisplayName() {
        // Always equals canEdit.
        return true & canEdit;
    }

    /**
     * canEditActionInstance to determine whether the action instance can be edited by the admin
     *
     * @return
     */
    public boolean canEditActionInstance() {
        return true & canEdit;
    }

    /**
     * getBaseUrl
     *
     * @return
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * setBaseUrl
     *
     * @param folder
     */
    public void setBaseUrl(File folder) {
        baseUrl = PlatformUtility.makePortablePath(folder);
    }

    /**
     * setBaseUrl
     *
     * @param mustBePortablePath
     */
    public void setBaseUrl(String mustBePortablePath) {
        baseUrl = mustBePortablePath;
    }

    public boolean canEditBaseUrl() {
        return false;
    }

    /**
     * getAction
     *
     * @return String
     */
    public String getAction() {
        return action;
    }

    /**
     * setAction
     *
     * @param action
     */
    public void setAction(String action) {
        // Action, category, instance and facet are stored lower case, so lookups by these values
        // must use lower case or ignore case.
        if (action != null) {
            this.action = action.toLowerCase();
        } else
            this.action = null;
    }

    /**
     * canEditAction always false
     *
     * @return false
     */
    public boolean canEditAction() {
        return false;
    }

    /**
     * getActionCategory
     *
     * @return String
     */
    public String getActionCategory() {
        return actionCategory;
    }

    /**
     * setActionCategory
     *
     * @param actionCategory
     */
    public void setActionCategory(String actionCategory) {
        if (actionCategory != null) {
            this.actionCategory = actionCategory.toLowerCase();
        } else
            this.actionCategory = null;
    }

    /**
     * canEditActionCategory always false
     *
     * @return false
     */
    public boolean canEditActionCategory() {
        return false;
    }

    /**
     * getActionInstance
     *
     * @return String
     */
    public String getActionInstance() {
        return actionInstance;
    }

    /**
     * @param actionInstance
     */
    public void setActionInstance(String actionInstance) {
        if (actionInstance != null) {
            this.actionInstance = actionInstance.toLowerCase();
        } else
            this.actionInstance = null;
    }

    /**
     * getFacet
     *
     * @return String
     */
    public String getFacet() {
        return facet;
    }

    /**
     * setFacet
     *
     * @param facet
     */
    public void setFacet(String facet) {
        if (facet != null) {
            this.facet = facet.toLowerCase();
        } else
            this.facet = null;
    }

    /**
     * canEditFacet always false
     *
     * @return false
     */
    public boolean canEditFacet() {
        return false;
    }

    /**
     * getUiTypes
     *
     * @return List
     */
    public List getUiTypes() {
        return uiTypes;
    }

    /**
     * setUiTypes
     *
     * @param uiTypes
     */
    public void setUiTypes(List uiTypes) {
        this.uiTypes = uiTypes;
    }

    /**
     * canEditUiTypes always false
     *
     * @return false
     */
    public boolean canEditUiTypes() {
        return false;
    }

    /**
     * hasUiType
     *
     * @param type
     * @return
     */
    public boolean hasUiType(String type) {
        Iterator iterator = uiTypes.iterator();
        while (iterator.hasNext()) {
            // Every element must be a String, or the cast throws.
            String s = (String) iterator.next();
            if (s.equals(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * addUiType
     *
     * @param uiType
     */
    public void addUiType(String uiType) {
        uiTypes.add(uiType);
    }

    /**
     * isDisabled
     *
     * @return boolean
     */
    public boolean isDisabled() {
        return disabled;
    }

    /**
     * setDisabled
     *
     * @param disabled
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * @return isHidden
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * @param hide
     */
    public void setHidden(boolean hide) {
        hidden = hide;
    }

    /**
     * getRelativeUri
     *
     * @param uiType
     * @return String
     */
    public String getRelativeUri(String uiType, String language) {
        // With no base URL, the relative URI is empty.
        if (baseUrl == null) {
            return "";
        }
        // The language argument is not used in building the URI.
        return URLUtilities.buildJSPURL(PlatformUtility.getUrlFromPortablePath(baseUrl), uiType);
    }

    public String getRelativeUri(Operator oper, String uiType) {
        return getRelativeUri(uiType, oper.getUserLocale().toString());
    }

    /**
     * isActionInfoCheckable default true
     *
     * @return true
     */
    public boolean isActionInfoCheckable() {
        return true;
    }

    /**
     * checkActionInfoExistence
     *
     * @param uiType
     * @param language
     * @return Boolean existence signal
     */
    public boolean checkActionInfoExistence(String uiType, String language) {
        if (isActionInfoCheckable()) {
            String relativeUri = getRelativeUri(uiType, language);
            // The page counts as present if it exists under the web root or under the parent of
            // the system directory.
            return (new File(CJProductDirectories.getWebrootDir(), relativeUri).exists()
                    || new File(Core.getSystemDirectory().getParentFile(), relativeUri).exists());
        }
        // actions that can't be checked are assumed to exist
        return true;
    }

    public boolean checkActionInfoExistence(Operator oper, String uiType) {
        return checkActionInfoExistence(uiType, oper.getUserLocale().toString());
    }

    /**
     * @param editFlag
     */
    public void setCanEdit(boolean editFlag) {
        this.canEdit = editFlag;
    }

    /**
     * @return
     */
    @Override
    public String toString() {
        String uitypeString = "";
        Iterator iterator = uiTypes.iterator();
        while (iterator.hasNext()) {
            uitypeString += (String) iterator.next() + ",";
        }

        // The label isDisabled prints the hidden flag.
        return getClass().getName() + ": " + uitypeString + getAction() + "." +
                getActionCategory() + "." + getActionInstance() + "(" + getDisplayName() + ")" + "." +
                getFacet() + "." + getBaseUrl() +
                " disabled=" + isDisabled() + " isDisabled=" + isHidden();
    }

    /**
     * @param obj
     * @return
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof ActionInfo) {
            ActionInfo ai = (ActionInfo) obj;
            
            // A null base URL, action, category, instance or facet matches only a null value on
            // the other object. uiTypes are compared in order.
            if (ai != null && 
                (getBaseUrl() == null ? ai.getBaseUrl() == null :
                 getBaseUrl().equals(ai.getBaseUrl())) &&
                sameIgnoreCase(getAction(), ai.getAction()) &&
                sameIgnoreCase(getActionCategory(), ai.getActionCategory()) &&
                sameIgnoreCase(getActionInstance(), ai.getActionInstance()) &&
                sameIgnoreCase(getFacet(), ai.getFacet()) && getUiTypes().equals(ai.getUiTypes())) {
                equal = true;
            }
        }
        return equal;
    }

    private static boolean sameIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * fixUpReferenceName
     *
     * @param makeMeARefName
     * @param defaultName    a refName to use, when we could not get one, useful
     *                       for having unique names when an import goes badly
     * @return
     */
    public static String fixUpReferenceName(String makeMeARefName, String defaultName) {
        // Returns defaultName when the cleaned name has no character other than underscore,
        // including when it is empty.
        String preliminaryName = fixUpReferenceName(makeMeARefName);
        int len = preliminaryName.length();
        int count = 0;
        for (int i = 0; i < len && count < 40; i++) {
            if (preliminaryName.charAt(i) != '_') {
                return preliminaryName;
            }
        }
        return defaultName;
    }

    /**
     * fixUpReferenceName
     *
     * @param makeMeARefName a non-null String that may not be a RefName
     * @return a RefName.
     */
    public static String fixUpReferenceName(String makeMeARefName) {
        // Builds a lower-case name of letters, digits and underscores, cut to 40 characters. For
        // example "2 Fans!" becomes "_2_fans_".
        StringBuffer buffer = new StringBuffer();
        int len = makeMeARefName.length();
        int count = 0;
        // A leading digit adds two characters, so the result can reach 41 characters.
        for (int i = 0; i < len && count < 40; i++) {
            char c = makeMeARefName.charAt(i);
            if ((c >= 'a' && c <= 'z') || c == '_') {
                buffer.append(c);
                count++;
            } else if (c >= 'A' && c <= 'Z') {
                //make things lower case for reference names
                buffer.append(Character.toLowerCase(c));
                count++;
            } else if (c == ' ') {
                buffer.append("_");
                count++;
            } else if (Character.isDigit(c)) {
                // refNames can have digits, but not at the beginning
                if (count == 0) {
                    buffer.append("_");
                    count++;
                }
                buffer.append(c);
                count++;
            } else {
                //any other characters are replaced by "_"
                buffer.append("_");
                count++;
            }
        }
        return buffer.toString().toLowerCase();
    }
    
    /**
     * @return false
     */
    public boolean hasVersionMismatch() {
      return false;//default implementation is false
    }
    
    /**
     * @return false
     */
    public boolean showVersionMismatchError() {
      return false;
    }
}
