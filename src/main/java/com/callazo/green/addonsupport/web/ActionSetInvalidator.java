package com.callazo.green.addonsupport.web;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This interface allows ActionSets to be invalidated.
 */
public interface ActionSetInvalidator
{
    /**
     *  <p>Invalidate a specific ActionSet which may be associated with a location and all locations above it. If
     *  any of these ActionSets is currently being used by the current session, it will be removed from any associated
     *  ActionContext objects and replaced by the current set of actions. This function does nothing if the underlying
     *  implementation does not support this call.</p>
     *  <p>All ActionContext locations in any Frame, DetailBar, or DetailBarCard that is currently being
     *  used lets the current session utilize this ActionContext and possibly other ActionContext objects that
     *  are ancestors of the location used for this ActionSet.</p>
     *  <p>NOTE: this function does not block until the refresh is complete. So if your ActionSet is dependent upon something
     *  being changed, use of this function will not guarantee that your new ActionSet exists. You still need to wait
     *  for a change event on some object related to the Action being added.</p>

     *
     * @param location node location for which the actionset is invalidated
     *
     * @exception IllegalStateException     Thrown if another refresh is outstanding
     */
    void actionSetChanged(@NotNull CoreNode location);

    /**
     *  <p>Invalidate the ActionSet for any ActionContext that is currently being used by the current session. This call
     *  should be used when your code makes a substantive change to the set of actions that should apply at the same
     *  location. This function does nothing if the underlying implementation does not support this call.</p>
     *  <p>All ActionContext locations in any Frame, DetailBar, or DetailBarCard that is currently being
     *  used will refresh the ActionSet. This includes all ActionContext locations in the tree with the same
     *  location and any of its descendants.</p>
     *  <p>NOTE: this function does not block until the refresh is complete. So if your ActionSet is dependent upon something
     *  being changed, use of this function will not guarantee that your new ActionSet exists. You still need to wait
     *  for a change event on some object related to the Action being added.</p>
     *
     * @exception IllegalStateException     Thrown if another refresh is outstanding
     */
    void actionSetChanged();

    /**
     * Refreshes action sets for every interactive session. Sessions that do not implement this
     * interface are skipped.
     */
    static void invalidateAllActionSets()
    {
        final List<UserSession> sessions = UserSession.getAllInteractiveUserSessions();
        
        for (UserSession session : sessions)
        {
            if (session instanceof ActionSetInvalidator)
            {
                ((ActionSetInvalidator)session).actionSetChanged();
            }
        }
    }

}
