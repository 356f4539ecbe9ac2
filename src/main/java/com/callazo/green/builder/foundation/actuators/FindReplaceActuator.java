/*
 * Finds and replaces text in a view, choosing the path by the view's type. For a touch view, find
 * searches each custom screen and each of its reorderable controls, then the view's conditionals,
 * and reports every result to the SearchInteraction. For a graphic view, both find and replace go
 * through a GraphicFindReplaceEditor. Each replace takes a snapshot before the edits and one
 * after, records an undo token with undoRedoTokenActuator, resets the token and then notifies the
 * ModificationObservable. The inherited beforeState and afterState link replace to finishSnapShot,
 * so a before-snapshot must always be taken first.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.search.TouchViewConditionalSearcher;
import com.callazo.viewbuilder.touchview.foundation.view.search.TouchViewControlSearcher;
import com.callazo.viewbuilder.touchview.foundation.view.search.TouchViewScreenSearchResult;
import com.callazo.viewbuilder.touchview.foundation.view.search.TouchViewSearchResult;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Handles finding and replacing strings in a VB file.
 * <p/>
 * Replacements are implemented by searching for the string, then performing the replacement.
 *
 */
public class FindReplaceActuator extends ActuatorAbstract {
    private ModificationObservable modificationObservable;
    /**
     * One hint is shared by every replacement. It starts with BoundaryChanged and goes both to the
     * undo token and to the change notifications.
     */
    private EntityModificationHint hint = new EntityModificationHint();
    /**
     * Used once per touch-view find, on the whole view, after all screens have been searched.
     */
    private TouchViewConditionalSearcher touchViewConditionalSearcher;

    public String getTitleResourceKey() {
        return "edit.find-replace";
    }

    public ImageIcon getIcon() {
        return null;
    }

    @Override
    public String getToolTipResourceKey() {
        return "edit.find-replace";
    }

    /**
     * Passed to the undo token with each replacement to describe the edit.
     */
    private String descriptorKey = "event-descriptor.find-replace";

    /**
     * Searches both the screens themselves and the controls on each screen of a touch view.
     */
    private TouchViewControlSearcher touchViewControlSearcher;


    public FindReplaceActuator(ModificationObservable modificationObservable,
                               TokenActuator undoRedoTokenActuator,
                               TouchViewControlSearcher touchViewControlSearcher,
                               TouchViewConditionalSearcher touchViewConditionalSearcher) {
        this.undoRedoTokenActuator = undoRedoTokenActuator;
        this.modificationObservable = modificationObservable;

        this.touchViewControlSearcher = touchViewControlSearcher;
        this.touchViewConditionalSearcher = touchViewConditionalSearcher;

        // Every undo token and notification from this actuator carries BoundaryChanged.
        hint.addHint(Hint.BoundaryChanged);
    }

    public void find(View view, String findWhat, boolean matchCase, SearchInteraction searchInteraction) {
        // An empty search string returns before any search, so nothing is reported to
        // searchInteraction.
        if(findWhat.equals(""))
            return;
        // TouchViewAdapter is tested first. A view that is neither type is not searched and
        // reports nothing.
        if (view instanceof TouchViewAdapter) {
            findInTouchView( (TouchViewAdapter)view, findWhat, matchCase, searchInteraction);
        } else if (view instanceof GraphicView) {
            findInGraphicView( (GraphicView)view, findWhat, matchCase, searchInteraction);
        }
    }

    private void findInTouchView(TouchViewAdapter touchViewAdapter, String findWhat, boolean matchCase, SearchInteraction searchInteraction) {
        TouchView touchView = touchViewAdapter.getTouchView();

        // All results are gathered before any is reported. The order is each screen's own matches,
        // then its controls in reorderableControls order, then the conditionals.
        List<SearchResult> allSearchResults = new ArrayList<>();
        for (CustomScreen screen : touchView.fetchCustomScreens()) {
            allSearchResults.addAll(touchViewControlSearcher.searchScreen(touchViewAdapter, findWhat, matchCase, 
                    screen));

            for (TouchViewControlAdapter touchViewControlAdapter : screen.reorderableControls()){
                allSearchResults.addAll(touchViewControlSearcher.searchTouchViewControlAdapter(touchViewAdapter, findWhat,
                        touchViewControlAdapter, matchCase, screen));
            }
        }
        allSearchResults.addAll(touchViewConditionalSearcher.search(touchViewAdapter, findWhat, matchCase));


        for (SearchResult searchResult : allSearchResults){
            // The second argument is always true here.
            searchInteraction.foundAMatch(searchResult, true);
        }
    }

    private void findInGraphicView(GraphicView view, String findWhat, boolean matchCase, SearchInteraction searchInteraction) {
        // A new editor is built for each call, bound to this view, string and case flag, so no
        // search state is kept between finds.
        GraphicFindReplaceEditor graphicFindReplaceEditor = new GraphicFindReplaceEditor(view, findWhat, matchCase);
        graphicFindReplaceEditor.find(searchInteraction);

    }

    /**
     * Replace each instance of find string.
     *
     * @param view      the view to edit
     * @param searchResultsToReplace the search results to replace when doing the replacement
     * @param findString the string to be replaced
     * @param replacementString     the string to be substituted
     * @param isMatchCase true if replacement should be case sensitive
     *
     * @return A list of SearchResults of the entities that WERE replaced
     */
    public List<SearchResult> replace(View view, List<SearchResult> searchResultsToReplace,
                                      String findString, String replacementString, boolean isMatchCase) {
        List<SearchResult> successfulReplacements;
        // Any view that is not a TouchViewAdapter is cast to GraphicView.
        if(view instanceof TouchViewAdapter) {
            successfulReplacements = touchViewReplace((TouchViewAdapter) view, searchResultsToReplace, findString, replacementString,
                    isMatchCase);
        } else {
            successfulReplacements = graphicViewReplace((GraphicView) view, searchResultsToReplace, findString,
                    replacementString, isMatchCase);
        }
        return successfulReplacements;
    }


    public List<SearchResult> touchViewReplace(TouchViewAdapter view, List<SearchResult> searchResultsToReplace,
                                               String findString, String replacementString, boolean isMatchCase){
        // Filled by doReplacements only with the results whose own replace returned true.
        List<SearchResult> successfulReplacements = new ArrayList<>();

        List<Control> controlsToReplace = new ArrayList<>();
        List<Screen> screens = new ArrayList<>();
        // Becomes true if any requested result is a TouchViewScreenSearchResult. Screen listeners
        // are told only in that case.
        boolean possibleScreenNameChange = false;
        for (SearchResult searchResult : searchResultsToReplace) {
            controlsToReplace.addAll(searchResult.getControls());

            // Every result is cast to TouchViewSearchResult. The contains check means each screen
            // enters the snapshot scope once: three results on screen A and one on B give [A, B].
            Screen screen = ((TouchViewSearchResult) searchResult).getCustomScreen();
            if (!screens.contains(screen)) {
                screens.add(screen);
            }

            possibleScreenNameChange |= searchResult instanceof TouchViewScreenSearchResult;
        }

        // Taken before any text changes, scoped to the affected screens. finishSnapShot reuses the
        // same screen list, so both states cover the same scope.
        beforeState = undoRedoTokenActuator.takeSnapshot(view, screens);

        doReplacements(view, searchResultsToReplace, successfulReplacements, findString, replacementString, isMatchCase);

        finishSnapShot(view, screens, hint, descriptorKey);

        // Added after the undo token is recorded, so only the notification gets it. Because hint
        // is a field, it stays set for every later call on this actuator.
        hint.addHint(Hint.LoadEntityPropertiesWindow);
        if (possibleScreenNameChange) {
            view.notifyScreensChangeListeners();
        }

        // Redrawn before notifying. The notification lists the controls of all requested results,
        // including any whose replacement failed.
        view.redrawControls();

        modificationObservable.notifyChange(controlsToReplace, view, this, hint);

        return successfulReplacements;
    }

    /**
     * Unlike the touch path, the snapshot scope is the controls of the results, not screens, and
     * the editor itself decides which replacements succeed.
     */
    public List<SearchResult> graphicViewReplace(GraphicView view, List<SearchResult> searchResultsToReplace,
                                                 String findString, String replacementString, boolean isMatchCase) {

        List<Control> replacements = new ArrayList<>();
        // Controls are collected from every requested result without removing duplicates.
        for(SearchResult sr : searchResultsToReplace) {
            replacements.addAll(sr.getControls());
        }

        beforeState = undoRedoTokenActuator.takeSnapshot(view, replacements);

        GraphicFindReplaceEditor graphicFindReplaceEditor = new GraphicFindReplaceEditor(view, findString,
                isMatchCase);
        List<SearchResult> successfulReplacements = graphicFindReplaceEditor.replace(searchResultsToReplace,
                replacementString);

        finishSnapShot(view, replacements, hint, descriptorKey);

        // The actuator itself is passed as the caller of the change notification.
        modificationObservable.notifyChange(replacements, view, this, hint);

        return successfulReplacements;
    }

    /**
     * Raw lists: each element is cast to SearchResult and replaces its own text in the view. It is
     * appended to successfulReplacements, in input order, only when replace returns true.
     */
    private void doReplacements(View view, List searchResultsToReplace, List successfulReplacements, String findString, String replacementString, boolean isMatchCase){
        for (Object obj : searchResultsToReplace) {
            SearchResult searchResult = (SearchResult) obj;
            if (searchResult.replace(view, findString, replacementString, isMatchCase)) {
                successfulReplacements.add(searchResult);
            }
        }
    }

    /**
     * Relies on beforeState from the caller's earlier takeSnapshot and must be given the same
     * scope list. resetToken runs only after the undo token has been recorded.
     */
    private void finishSnapShot(View view, List modifiedControls, EntityModificationHint hint, String descriptorKey) {
        afterState = undoRedoTokenActuator.takeSnapshot(view, modifiedControls);

        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
        resetToken();
    }

}
