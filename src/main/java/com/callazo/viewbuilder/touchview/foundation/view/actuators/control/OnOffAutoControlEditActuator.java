/*
 * Applies path, show-state and advanced-path edits to an on-off-auto control, casting the
 * adapter's control to OnOffAutoControl without a check. Each setter returns early when the value
 * is unchanged; otherwise it wraps the change in before and after snapshots with a
 * change-descriptor key and REFRESH_VIEW. Only setShowState re-renders the preview and adds a
 * BoundaryChanged hint, while the path and advanced-path edits record an empty hint.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.OnOffAutoControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;

public class OnOffAutoControlEditActuator extends AbstractTouchViewControlEditActuator {

    public OnOffAutoControlEditActuator(ModificationObservable modificationObservable,
                                        TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator,modificationObservable);
    }

    // Automatic Path
    public void setAutomaticPath(com.callazo.viewbuilder.touchview.foundation.view.path.Path gqlPath,
                                 TouchViewControlAdapter controlAdapter,
                                 Object modifiedBy,
                                 TouchViewAdapter view) {
        OnOffAutoControl control = (OnOffAutoControl) controlAdapter.getTouchViewControl();
        // A null path is ignored. The parameter is typed as the general Path but is cast to
        // GQLPath when stored, so any other Path implementation throws ClassCastException.
        if (gqlPath != null && !gqlPath.equals(control.getAutomaticGQLPath())) {
            takeBeforeSnapshot(view);
            control.setAutomaticGQLPath((GQLPath)gqlPath);
            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(), "on-off-auto-control.set-automatic-gql-path.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }

    // Manual Path
    public void setManualPath(com.callazo.viewbuilder.touchview.foundation.view.path.Path gqlPath,
                                 TouchViewControlAdapter controlAdapter,
                                 Object modifiedBy,
                                 TouchViewAdapter view) {
        OnOffAutoControl control = (OnOffAutoControl) controlAdapter.getTouchViewControl();
        // The same rules as the automatic path apply, compared against getManualGqlPath and stored
        // through setManualGQLPath.
        if (gqlPath != null && !gqlPath.equals(control.getManualGqlPath())) {
            takeBeforeSnapshot(view);
            control.setManualGQLPath((GQLPath)gqlPath);
            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(), "on-off-auto-control.set-manual-gql-path.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }

    // Show State
    public void setShowState(OnOffAutoControl.ShowState showState,
                             TouchViewControlAdapter controlAdapter,
                             Object modifiedBy,
                             TouchViewAdapter view) {
        OnOffAutoControl control = (OnOffAutoControl) controlAdapter.getTouchViewControl();
        // Show states are compared by identity, and an equal state records nothing.
        if (control.getShowState() != showState) {
            takeBeforeSnapshot(view);
            control.setShowState(showState);
            controlAdapter.renderPreview(view);
            var hint = new EntityModificationHint();
            hint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(controlAdapter, view, hint, "on-off-auto-control.set-show-state.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }

    // Use Advanced Path
    public void setUseAdvancedPath(Boolean useAdvancedPath,
                         TouchViewControlAdapter controlAdapter,
                         Object modifiedBy,
                         TouchViewAdapter view) {
        OnOffAutoControl control = (OnOffAutoControl) controlAdapter.getTouchViewControl();
        // Unlike setShowState, this edit has no preview re-render and no BoundaryChanged hint.
        if (useAdvancedPath != control.isUseAdvancedPath()) {
            takeBeforeSnapshot(view);
            control.setUseAdvancedPath(useAdvancedPath);
            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(), "on-off-auto-control.set-use-advanced-path.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }
}
