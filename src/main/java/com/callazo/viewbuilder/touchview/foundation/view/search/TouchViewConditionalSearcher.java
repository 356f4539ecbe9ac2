/*
 * Finds a search string in the custom conditionals of a TouchView. search walks every conditional
 * the view reports and keeps only CustomConditionalBase instances whose key is referenced by some
 * control on a custom screen, either directly or through one of that control's conditional-user
 * children. For each one kept, it tests the first operand path and the second value separately
 * with SearchUtils.isMatch. Each hit becomes a ConditionalSearchResult carrying a label key, a
 * field key, a path validator, the conditional factory and a helper naming the screens and
 * controls that use the conditional. Both factories are set once at construction and shared by
 * every search call.
 */
package com.callazo.viewbuilder.touchview.foundation.view.search;

import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionUserChildren;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.Conditional;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalBase;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.OperandType;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TouchViewConditionalSearcher {
    /**
     * Passed to every ConditionalSearchResult, unchanged, so results can work with conditionals
     * later.
     */
    private CustomConditionalFactory customConditionalFactory;
    /**
     * Supplies the display label keys and path validators for matched operands.
     */
    private PathFactory pathFactory;

    public TouchViewConditionalSearcher(CustomConditionalFactory customConditionalFactory,
                                               PathFactory pathFactory) {
        this.customConditionalFactory = customConditionalFactory;
        this.pathFactory = pathFactory;
    }


    /**
     * Returns a new list on each call, empty when nothing matches; a conditional can add zero, one
     * or two results, value1 first.
     */
    public List<SearchResult> search(TouchViewAdapter touchViewAdapter, 
    		String stringToFind, 
    		boolean isCaseSensitive) {
        List<SearchResult> searchResults = new ArrayList<SearchResult>();
        TouchView touchView = touchViewAdapter.getTouchView();
        Collection<Conditional> allConditionals = touchView.fetchAllConditionals();
        for(Conditional conditional : allConditionals) {
            // Other Conditional kinds are skipped, because only CustomConditionalBase exposes the
            // path and value2 fields searched here.
            if (conditional instanceof CustomConditionalBase) {
            	// Conditionals no control references are left out, so unused definitions never
            	// show up as hits.
            	if (isConditionalUsed(touchView, conditional)) {
                    searchConditional(stringToFind, isCaseSensitive, searchResults, 
                    							(CustomConditionalBase)conditional, touchView);
            	}
            }
        }
        
        return searchResults;
    }
    
    /**
     * Stops at the first match. The checks on the control itself and on its children are
     * independent, so a control that is both kinds is tested both ways.
     */
    private boolean isConditionalUsed(TouchView touchView, Conditional conditional) {
        List<CustomScreen> customScreens = touchView.fetchCustomScreens();
        for (CustomScreen customScreen : customScreens) {
            for (TouchViewControlAdapter touchViewControlAdapter : customScreen.reorderableControls()) {
                TouchViewControl touchViewControl = touchViewControlAdapter.getTouchViewControl();
                if (touchViewControl instanceof ConditionalUser) {
                    if (doesConditionalMatch((ConditionalUser) touchViewControl, conditional)) {
                        return true;
                    }
                }
                if (touchViewControl instanceof ConditionUserChildren) {
                    Collection<ConditionalUser> conditionalUserChildren =
                                ((ConditionUserChildren) touchViewControl).getConditionalUserChildren();
                    for (ConditionalUser conditionalUserChild : conditionalUserChildren) {
                        if (doesConditionalMatch(conditionalUserChild, conditional)) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * A user with no key never matches, so unassigned controls count as not using any conditional.
     */
    private static boolean doesConditionalMatch(ConditionalUser touchViewControl, Conditional conditional) {
        ConditionalKey conditionalKey = touchViewControl.getConditionalKey();
        return conditionalKey != null && conditionalKey.equals(conditional.getKey());
    }

    private void searchConditional(String stringToFind, 
    		boolean isCaseSensitive, 
    		List<SearchResult> searchResults, 
    		CustomConditionalBase customConditional, 
    		TouchView touchView) {
        searchValue1(stringToFind, isCaseSensitive, searchResults, customConditional, touchView);
        searchValue2(stringToFind, isCaseSensitive, searchResults, customConditional, touchView);
    }

    private void searchValue1(String stringToFind, 
    		boolean isCaseSensitive, 
    		List<SearchResult> searchResults, 
    		CustomConditionalBase customConditional, 
    		TouchView touchView) {
        // Value1 is always a path, so its label comes from the path factory and its field key is
        // fixed.
        String value1 = customConditional.getPath().getPath();
            
        if(SearchUtils.isMatch(value1, stringToFind, isCaseSensitive)){
        	searchResults.add(new ConditionalSearchResult(createConditionalSearchResultHelper(customConditional, touchView), customConditional, 
        			value1, 
        			pathFactory.getDisplayResourceKey(customConditional),
        			"editor.value1",
        			pathFactory.getPathValidator(customConditional),
        			customConditionalFactory,
        			touchView));
        }
    }

    private void searchValue2(String stringToFind, 
    		boolean isCaseSensitive, 
    		List<SearchResult> searchResults, 
    		CustomConditionalBase customConditional, 
    		TouchView touchView) {
        String value2 = customConditional.getValue2();
        OperandType value2Type = customConditional.getValue2Type();
        String value2TypeLanguageInfoKey;
        // Value2 can be a path, text or a number. A Path operand borrows the path label, Text uses
        // the text label, and any other type falls back to the number label.
        if (value2Type == OperandType.Path) {
        	value2TypeLanguageInfoKey = pathFactory.getDisplayResourceKey(customConditional);
        } else {
        	value2TypeLanguageInfoKey = 
        			value2Type == OperandType.Text ? "editor.text.no.colon" : "editor.number-control.number-label";
        }
            
        if (SearchUtils.isMatch(value2, stringToFind, isCaseSensitive)){
        	searchResults.add(new ConditionalSearchResult(createConditionalSearchResultHelper(customConditional, touchView), customConditional, 
        			value2, 
        			value2TypeLanguageInfoKey,
        			"editor.value2",
        			pathFactory.getPathValidator(customConditional),
        			customConditionalFactory,
        			touchView));
        }
    }

    /**
     * Builds the usage summary for one conditional. The screen with the most matching controls
     * becomes the primary screen with its controls, and every other screen with at least one match
     * is added as an extra screen. For example, if screen A with two matches is primary, a later
     * screen B with three replaces it and A moves to the extra screens; a later C with one, or
     * with two, is only added.
     */
    private ConditionalSearchResultHelper createConditionalSearchResultHelper(CustomConditionalBase conditional, 
    		TouchView touchView) {
        ConditionalSearchResultHelper helper = new ConditionalSearchResultHelper();
        for(CustomScreen screen : touchView.fetchCustomScreens()){
            List<TouchViewControlAdapter> controlsUsingConditional = fetchControlsUsingConditional(conditional, screen);
            if(!controlsUsingConditional.isEmpty()){
                // Strictly greater, so on a tie the earlier screen stays primary.
                if(controlsUsingConditional.size() > helper.getControls().size()){
                    CustomScreen oldScreen = helper.getScreen();
                    helper.setScreen(screen);
                    helper.setControls(controlsUsingConditional);
                    // The replaced primary screen is kept as an extra screen so no using screen is
                    // lost.
                    if(oldScreen != null){
                        helper.addScreen(oldScreen);
                    }
                }
                else{
                    helper.addScreen(screen);
                }
            }
        }
        return helper;
    }

    /**
     * Collects the adapters, not the bare controls, on one screen that use the conditional, either
     * directly or through a child.
     */
    private List<TouchViewControlAdapter> fetchControlsUsingConditional(CustomConditionalBase conditional, 
    		CustomScreen screen) {
        List<TouchViewControlAdapter> controlsUsingConditional = new ArrayList<TouchViewControlAdapter>();
        for (TouchViewControlAdapter touchViewControlAdapter : screen.reorderableControls()) {
            TouchViewControl touchViewControl = touchViewControlAdapter.getTouchViewControl();
            if (touchViewControl instanceof ConditionalUser) {
                ConditionalUser conditionalUser =
                            (ConditionalUser) touchViewControl;
                if (doesConditionalMatch(conditionalUser, conditional)) {
                    controlsUsingConditional.add(touchViewControlAdapter);
                }
            }
            if (touchViewControl instanceof ConditionUserChildren) {
                Collection<ConditionalUser> conditionalUserChildren =
                                            ((ConditionUserChildren) touchViewControl).getConditionalUserChildren();
                for (ConditionalUser conditionalUserChild : conditionalUserChildren) {
                    if(doesConditionalMatch(conditionalUserChild, conditional)){
                        controlsUsingConditional.add(touchViewControlAdapter);
                    }
                }
            }
        }
        return controlsUsingConditional;
    }
}
