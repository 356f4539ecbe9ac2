package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * GQLPathUser with additional GQLPaths to support force writable controls:
 * ● fvGQLP -- Force value GQL path
 * ● flGQLP -- Force level GQL path
 * ● fsGQLP -- Force status GQL path
 */
public class ForceableGQLPathUser extends EditableGQLPathUser {

    protected final static String FORCE_VALUE = "/force_value";
    protected final static String FORCE_LEVEL = "/force_level";
    protected final static String FORCE_STATUS = "/force_status";

    private GQLPath forceValueGQLPath;
    private GQLPath forceLevelGQLPath;
    private GQLPath forceStatusGQLPath;

    /**
     * This field does not drive collectPaths, which reads its editable argument instead.
     */
    protected boolean editable = false;

    /**
     * Default constructor  Mostly for JSON operations.
     */
    public ForceableGQLPathUser() {}
    
    /**
     * Constructs a GQLPathUser with the provided path.
     *
     * @param gqlPath the path
     */
    public ForceableGQLPathUser(GQLPath gqlPath) {
        super(gqlPath);
    }

    /**
     * Collects the paths of this property.  When force is enabled and a path
     * is set, the force value, level and status paths are added as well.
     *
     * @return List of paths
     */
    public List<Path> collectPaths(boolean editable, boolean enableForce) {

        // Derived force paths are cleared on every call, so a call with force off or no path
        // leaves the getters returning null and the JSON omitting them.
        forceValueGQLPath = null;
        forceLevelGQLPath = null;
        forceStatusGQLPath = null;
        List<Path> paths;

        // The cast assumes only GQLPath instances are stored; any other Path type throws
        // ClassCastException here.
        GQLPath gqlpPath = (GQLPath) getPath();

        // With force on, the editable flag passed in is ignored and the parent collects only the
        // base path, as for a read-only control.
        if (gqlpPath != null && enableForce) {

            // ensure GQLP is added for this control
            paths = super.collectPaths(false);

            // manually add all force property paths
            forceValueGQLPath = formatForceValuePath(gqlpPath);
            // Each force path is the base path plus a fixed suffix, for example base "x" gives
            // "x/force_level".
            forceLevelGQLPath = formatForceLevelPath(gqlpPath);
            forceStatusGQLPath = formatForceStatusPath(gqlpPath);

            // Added after the parent's paths, so the force value, level and status always come
            // last, in this order.
            paths.add(getForceValueGQLPath());
            paths.add(getForceLevelGQLPath());
            paths.add(getForceStatusGQLPath());
        }
        else {
            // Force off, or no path: the editable flag decides what the parent collects.
            paths = super.collectPaths(editable);
        }
        return paths;
    }

    @JsonProperty("fvGQLP")
    public GQLPath getForceValueGQLPath() {
        return forceValueGQLPath;
    }

    @JsonProperty("flGQLP")
    public GQLPath getForceLevelGQLPath() {
        return forceLevelGQLPath;
    }

    @JsonProperty("fsGQLP")
    public GQLPath getForceStatusGQLPath() {
        return forceStatusGQLPath;
    }

    protected GQLPath formatForceValuePath(GQLPath path) {
        String basePath = GQLPath.fetchBasePath(path);
        return new GQLPath(basePath + FORCE_VALUE);
    }

    protected GQLPath formatForceLevelPath(GQLPath path) {
        String basePath = GQLPath.fetchBasePath(path);
        return new GQLPath(basePath + FORCE_LEVEL);
    }

    protected GQLPath formatForceStatusPath(GQLPath path) {
        String basePath = GQLPath.fetchBasePath(path);
        return new GQLPath(basePath + FORCE_STATUS);
    }
}
