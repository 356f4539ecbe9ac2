package com.callazo.green.web.actionset;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.pagebuilders.JspActionInfo;
import com.callazo.green.core.pagebuilders.PageNotMadeException;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DefaultGraphicFileInfo extends ActionSetFileInfo {

    /**
     * Resolved against the web root directory and later passed through makePortablePath before it
     * is stored as the info's page path.
     */
    public static final File DEFAULT_AREA_GRAPHIC = new File(CJProductDirectories.getWebrootDir(), "/_common/lvl5/default_area_graphic.jsp");

    public DefaultGraphicFileInfo(ActionInfo oldInfo){
        file = oldInfo.getFileInfo().getFile();
        // The action name is always "graphics", whatever action the old info belonged to; only the
        // category, instance and facet are carried over.
        JspActionInfo info = new JspActionInfo("graphics", oldInfo.getActionCategory(), oldInfo.getActionInstance(), oldInfo.getFacet(), PlatformUtility.makePortablePath(DEFAULT_AREA_GRAPHIC), false, "lvl5");
        info.setDisplayName(oldInfo.getDisplayName());
        info.setDisabled(oldInfo.isDisabled());
        info.setHidden(oldInfo.isHidden());
        // The list holds exactly one entry, so getActionInfo().get(0) returns this info.
        List actionInfoList = new ArrayList(1);
        actionInfoList.add(0, info);
        setActionInfo(actionInfoList);
    }

    @Override
    public boolean canRemove() {
        return false;
    }

    @Override
    public void generateDisplay() throws PageNotMadeException {
        //Nothing to do here
    }

    public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode fileNode) throws CoreNotFoundException {
        // There is no backing node, so callers always receive null.
        return null;
    }

    public String getNameRelativeToHomeDirectory() {
        // Returns only the bare name of the file taken from the old info, with no directory part.
        return file.getName();
    }

    @Override
    public ProcessType getType() {
        return TYPE_JSP;
    }

    public void refresh() throws CJInvalidFileException {
        //nothing to refresh here
    }

    public void updateFileNode(CoreNode node) throws CJInvalidFileException {
        return; //nothing to update here
    }

    @Override
    public boolean isPhantom() {
        return true;
    }
}
