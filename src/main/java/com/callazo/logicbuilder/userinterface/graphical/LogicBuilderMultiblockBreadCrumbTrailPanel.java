/*
 * Supplies the bread crumb base class through four overridden hooks, each reading the current view
 * state from the ControlProgramViewInfoLord instead of keeping its own copy. An activation notice
 * only calls updateLevel, which makes the base class ask for the path again. Choosing a crumb
 * hands the step-out back to the lord, for whichever control program view is current at that
 * moment.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.util.ArrayList;
import java.util.List;

/**
 * Bread crumb trail of the main window: shows the path of multiblocks the user has stepped into
 * in the active control program and steps back out to a level when its crumb is chosen.
 */
public class LogicBuilderMultiblockBreadCrumbTrailPanel extends MultiblockBreadCrumbTrailPanel
{
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ServiceDirector serviceDirector;

    public LogicBuilderMultiblockBreadCrumbTrailPanel(ControlProgramViewInfoLord controlProgramViewInfoLord,
                                                      InternationalizationLord internationalizationLord, ServiceDirector serviceDirector)
    {
        super(internationalizationLord);
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.serviceDirector = serviceDirector;
    }

    /**
     * Rebuilds the trail for the newly active control program (or clears it).
     */
    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
    {
        // The argument is not used; the hooks read the now-current view from the lord, so an
        // activation with no program shown gives an empty trail.
        updateLevel();
    }

    @Override
    protected List<Multiblock> getCurrentMultiblockPath()
    {
        // With no lord or no shown program an empty list is returned, not null, so the base class
        // gets a path it can walk.
        if (controlProgramViewInfoLord == null || controlProgramViewInfoLord.getCurrentControlProgramViewInfo() == null)
            return new ArrayList<Multiblock>();
        return controlProgramViewInfoLord.getCurrentMultiblockPath();
    }

    @Override
    protected ValueSetIdentifier getValueSetIdentifier()
    {
        // Null when there is no lord; otherwise whatever value set the lord reports as current.
        return controlProgramViewInfoLord == null ? null : controlProgramViewInfoLord.getCurrentValueSetIdentifier();
    }

    @Override
    protected void goToMultiblock(Multiblock multiblock)
    {
        // Steps out only while a program view is current; with none shown the click does nothing.
        ControlProgramViewInfo viewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();
        if (viewInfo != null)
            controlProgramViewInfoLord.stepOutToMultiblock(multiblock, viewInfo);
    }

    @Override
    protected void goToControlProgram()
    {
        // Same guard as goToMultiblock, for the crumb that stands for the control program itself.
        ControlProgramViewInfo viewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();
        if (viewInfo != null)
            controlProgramViewInfoLord.stepOutToControlProgram(viewInfo);
    }
}
