/*
 * Touch-view on/off/auto control bound to GQL paths in one of two modes chosen by useAdvancedPath.
 * Simple mode uses one main path. Advanced mode uses an automatic path and a manual path.
 * collectPaths clears and rebuilds the derived paths on every call. In simple mode it adds locked
 * and locked-value paths built from the main path string. In advanced mode it adds
 * relinquish-default and priority-array paths built from each input path's base path. The derived
 * getters are serialized under short names, each with an index companion, so they show the last
 * collectPaths result. hasErrors and collectSearchablePaths also depend on the mode.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

public class OnOffAutoControl extends ControlBase implements PathUser, ConditionalUser
{
    public static final String BINARY_LOCKED = "/locked";
    /**
     * Appends "_value" to BINARY_LOCKED, giving the "/locked_value" suffix.
     */
    public static final String BINARY_LOCKED_VALUE = BINARY_LOCKED + "_value";
    /**
     * Appended to the base path from GQLPath.fetchBasePath by formatRelinquishDefaultPath.
     */
    private static final String RELINQUISH_DEFAULT = "/relinquish_default";
    private static final String PRIORITY_ARRAY = "/priority_array/priority1";
    /**
     * Main path for simple mode; setPath keeps it null unless it is given a path that reports
     * hasPath.
     */
    private GQLPath gqlPath;
    private GQLPath automaticGQLPath;
    /**
     * This path and the five derived fields below are set only by collectPaths and are reset to
     * null by clearGQLPaths at the start of each call.
     */
    private GQLPath automaticRelinquishDefaultGQLPath;
    private GQLPath automaticPriorityArrayGQLPath;
    private GQLPath manualGqlPath;
    private GQLPath manualRelinquishDefaultGQLPath;
    private GQLPath manualPriorityArrayGQLPath;
    /**
     * Selects which paths collectPaths returns, which paths hasErrors checks and whether
     * collectSearchablePaths returns anything.
     */
    private boolean useAdvancedPath;
    private GQLPath binaryLockedGQLPath;
    private GQLPath binaryLockedValueGQLPath;
    @JsonUnwrapped(prefix = "ck.")
    private ConditionalKey conditionalKey;

    public enum ShowState {
        On, Off, Auto
    }
    /**
     * Starts at On; only getShowState and setShowState read or change it.
     */
    private ShowState showState = ShowState.On;

    public OnOffAutoControl()
    {
        init();
    }

    //used for copy constructor, keep package protected
    OnOffAutoControl(String id, Location location, GQLPath gqlPath, GQLPath automaticGQLPath, GQLPath manualGqlPath, boolean useAdvancedPath)
    {
        // Each path goes through its setter, so paths without hasPath are stored as null.
        super(id, location);
        setPath(gqlPath);
        setAutomaticGQLPath(automaticGQLPath);
        setManualGQLPath(manualGqlPath);
        this.useAdvancedPath = useAdvancedPath;
        init();
    }

    private void init()
    {
        // Sets the size to 20 by 20 after the fields are set, in both constructors.
        super.setSize(new Size(20, 20));
    }

    @Override
    public ImageIcon iconForPalette()
    {
        return VbImage.ON_OFF_AUTO_CONTROL_TOUCHVIEW.getBorderedIcon(TouchViewControl.DEFAULT_IMAGE_PADDING);
    }

    @Override
    public String titleResourceKey()
    {
        return "touchview.controls.on-off-auto";
    }

    @Override
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("GQLP")
    public Path getPath()
    {
        return gqlPath;
    }

    /**
     * getPathIndex is inherited; its result is written as "GQLP.index" next to the path, and
     * NegativeOneFilter decides whether it is included. The other index getters follow the same
     * pattern.
     */
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty(value = "GQLP.index")
    public int getPathIndex()
    {
        return getPathIndex(gqlPath);
    }

    @Override
    public void setPath(Path gqlPath)
    {
        // Cleared first, so a null or empty argument removes any previous path.
        this.gqlPath = null;
        if (gqlPath != null && gqlPath.hasPath())
        {
            // The cast means a non-GQL Path that reports hasPath throws a ClassCastException.
            this.gqlPath = (GQLPath) gqlPath;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty (value = "aGQLP")
    public GQLPath getAutomaticGQLPath()
    {
        return automaticGQLPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty(value = "aGQLP.index")
    public int getAutomaticGQLPathIndex()
    {
        return getPathIndex(automaticGQLPath);
    }

    public void setAutomaticGQLPath(GQLPath automaticGQLPath)
    {
        this.automaticGQLPath = null;
        if (automaticGQLPath != null && automaticGQLPath.hasPath())
        {
            this.automaticGQLPath = automaticGQLPath;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty (value = "mGQLP")
    public GQLPath getManualGqlPath()
    {
        return manualGqlPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty(value = "mGQLP.index")
    public int getManualGQLPathIndex()
    {
        return getPathIndex(manualGqlPath);
    }

    public void setManualGQLPath(GQLPath manualGqlPath)
    {
        this.manualGqlPath = null;
        if (manualGqlPath != null && manualGqlPath.hasPath())
        {
            this.manualGqlPath = manualGqlPath;
        }
    }

    public boolean isUseAdvancedPath()
    {
        return useAdvancedPath;
    }

    public void setUseAdvancedPath(boolean useAdvancedPath)
    {
        this.useAdvancedPath = useAdvancedPath;
    }

    @Override
    public TouchViewControl copy()
    {
        // Only the three input paths, the mode flag, the conditional key and the size are passed
        // on; the derived paths are left for the copy's own collectPaths to rebuild.
        OnOffAutoControl copy = new OnOffAutoControl("", new Location(location.getTop(), location.getLeft()),
                new GQLPath(getPath()), new GQLPath(automaticGQLPath), new GQLPath(manualGqlPath), useAdvancedPath);
        // Goes through the copy's setter, so a "none" key becomes null again.
        copy.setConditionalKey(conditionalKey);
        copy.setSize(size);
        return copy;
    }


    @Override
    public ResourceCopier fetchResourceCopier()
    {
        return new ConditionalUserCopier(this);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty ("ardGQLP")
    public GQLPath getAutomaticRelinquishDefaultGQLPath()
    {
        return automaticRelinquishDefaultGQLPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty(value = "ardGQLP.index")
    public int getAutomaticRelinquishDefaultGQLPathIndex()
    {
        return getPathIndex(automaticRelinquishDefaultGQLPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty ("apaGQLP")
    public GQLPath getAutomaticPriorityArrayGQLPath()
    {
        return automaticPriorityArrayGQLPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty(value = "apaGQLP.index")
    public int getAutomaticPriorityArrayGQLPathIndex()
    {
        return getPathIndex(automaticPriorityArrayGQLPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty ("mrdGQLP")
    public GQLPath getManualRelinquishDefaultGQLPath()
    {
        return manualRelinquishDefaultGQLPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty(value = "mrdGQLP.index")
    public int getManualRelinquishDefaultGQLPathIndex()
    {
        return getPathIndex(manualRelinquishDefaultGQLPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty ("mpaGQLP")
    public GQLPath getManualPriorityArrayGQLPath()
    {
        return manualPriorityArrayGQLPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty(value = "mpaGQLP.index")
    public int getManualPriorityArrayGQLPathIndex()
    {
        return getPathIndex(manualPriorityArrayGQLPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty ("blGQLP")
    public GQLPath getBinaryLockedGQLPath()
    {
        return binaryLockedGQLPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty(value = "blGQLP.index")
    public int getBinaryLockedGQLPathIndex()
    {
        return getPathIndex(binaryLockedGQLPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty ("blvGQLP")
    public GQLPath getBinaryLockedValueGQLPath()
    {
        return binaryLockedValueGQLPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty(value = "blvGQLP.index")
    public int getBinaryLockedValueGQLPathIndex()
    {
        return getPathIndex(binaryLockedValueGQLPath);
    }

    @Override
    public List<Path> collectPaths()
    {
        // Clearing first stops derived paths from an earlier call or the other mode from staying
        // set or being serialized.
        clearGQLPaths();
        if (!useAdvancedPath)
        {
            ArrayList<Path> simpleGQLPaths = new ArrayList<>();
            // With no usable main path, the result is an empty list and every derived field stays
            // null.
            if (getPath() != null && getPath().hasPath())
            {
                simpleGQLPaths.add(gqlPath);
                // For a main path string "a/b", this gives "a/b/locked", and the next line gives
                // "a/b/locked_value"; the list holds the main path, then the locked path, then the
                // locked-value path.
                binaryLockedGQLPath = new GQLPath(getPath().getPath() + BINARY_LOCKED);
                binaryLockedValueGQLPath = new GQLPath(getPath().getPath() + BINARY_LOCKED_VALUE);
                simpleGQLPaths.add(binaryLockedGQLPath);
                simpleGQLPaths.add(binaryLockedValueGQLPath);
            }
            return simpleGQLPaths;
        }

        List<Path> advancedGQLPaths = new ArrayList<>();
        // Each input path is added whenever it is non-null; its derived paths are added only when
        // it has a microblock present-value path.
        if (automaticGQLPath != null)
        {
            advancedGQLPaths.add(automaticGQLPath);
            if (automaticGQLPath.hasMicroblockPresentValuePath())
            {
                // If fetchBasePath returns null, the formatter returns null, and that null is both
                // stored and added to the list.
                this.automaticRelinquishDefaultGQLPath = formatRelinquishDefaultPath(automaticGQLPath);
                this.automaticPriorityArrayGQLPath = formatPriorityArrayPath(automaticGQLPath);
                advancedGQLPaths.add(getAutomaticRelinquishDefaultGQLPath());
                advancedGQLPaths.add(getAutomaticPriorityArrayGQLPath());
            }
        }
        // The manual path is handled after the automatic one, so its entries come later in the
        // list.
        if (manualGqlPath != null)
        {
            advancedGQLPaths.add(manualGqlPath);
            if (manualGqlPath.hasMicroblockPresentValuePath())
            {
                this.manualRelinquishDefaultGQLPath = formatRelinquishDefaultPath(manualGqlPath);
                this.manualPriorityArrayGQLPath = formatPriorityArrayPath(manualGqlPath);
                advancedGQLPaths.add(getManualRelinquishDefaultGQLPath());
                advancedGQLPaths.add(getManualPriorityArrayGQLPath());
            }
        }

        return advancedGQLPaths;
    }

    @Override
    public Path.Type getPathType()
    {
        return Path.Type.GQL;
    }

    private void clearGQLPaths()
    {
        automaticRelinquishDefaultGQLPath = null;
        automaticPriorityArrayGQLPath = null;
        manualRelinquishDefaultGQLPath = null;
        manualPriorityArrayGQLPath = null;
        binaryLockedGQLPath = null;
        binaryLockedValueGQLPath = null;
    }

    @Override
    public void setConditionalKey(ConditionalKey conditionalKey)
    {
        if (ConditionalLibrarian.isNoneConditional(conditionalKey))
        {
            this.conditionalKey = null;
        }
        else
        {
            this.conditionalKey = conditionalKey;
        }
    }

    @Override
    public ConditionalKey getConditionalKey()
    {
        return this.conditionalKey;
    }

    @Override
    public boolean fetchUsingConditional()
    {
        return this.conditionalKey != null;
    }

    public ShowState getShowState()
    {
        return showState;
    }

    public void setShowState(ShowState showState)
    {
        this.showState = showState;
    }

    @Override
    public boolean hasErrors()
    {
        // Advanced mode needs both paths present, non-empty and valid; simple mode needs only the
        // main path.
        if (useAdvancedPath)
            return hasAdvancedPathErrors();
        else
            return gqlPath == null || !gqlPath.hasPath() || !gqlPath.isValidPath();
    }

    private boolean hasAdvancedPathErrors()
    {
        return automaticGQLPath == null || manualGqlPath == null ||
                !automaticGQLPath.hasPath() || !manualGqlPath.hasPath() ||
                !automaticGQLPath.isValidPath() || !manualGqlPath.isValidPath();
    }

    protected GQLPath formatRelinquishDefaultPath(GQLPath gqlPath)
    {
        // For a base path "p", the result is a GQLPath of "p/relinquish_default"; a null base path
        // gives a null result.
        String basePath = GQLPath.fetchBasePath(gqlPath);
        if (basePath != null)
            return new GQLPath(basePath + RELINQUISH_DEFAULT);
        else
            return null;
    }

    protected GQLPath formatPriorityArrayPath(GQLPath gqlPath)
    {
        // For a base path "p", the result is a GQLPath of "p/priority_array/priority1"; a null
        // base path gives a null result.
        String basePath = GQLPath.fetchBasePath(gqlPath);
        if (basePath != null)
            return new GQLPath(basePath + PRIORITY_ARRAY);
        else
            return null;
    }

    public List<Path> collectSearchablePaths()
    {
        // Simple mode returns an empty list. Advanced mode returns the automatic path and then the
        // manual path, and either may be null.
        List<Path> paths = new ArrayList<>();
        if (useAdvancedPath)
        {
            // The derived paths are never included here, only the two paths the user sets.
            paths.add(automaticGQLPath);
            paths.add(manualGqlPath);
        }
        return paths;
    }
}
