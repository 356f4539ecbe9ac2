/*
 * Builds facets that point straight at a given URL, and builds the PagePlacement those facets need
 * from a Page, an instance name and an ActionCategory. createPlacement copies names and display
 * texts into simple placement objects, taking the action from the category's parent action;
 * createFacet then reads the tab's name, display and hover text and pairs them with an ActionInfo
 * holding the four placement names and the unchanged URL.
 */
package com.callazo.green.web.actionset.addons.facetcreators;

import com.callazo.green.addonsupport.web.Page;
import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.addonsupport.web.pages.PageTab;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageAction;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageCategory;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageInstance;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageTab;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.SimpleActionInfo;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.Facet;

import org.jetbrains.annotations.NotNull;

public class PageFacetCreator implements FacetCreator {

    @NotNull
    public Facet createFacet(@NotNull String url, @NotNull PagePlacement page) {
        PageTab tab = page.getTab();
        String name = tab.getName();
        String displayName = tab.getDisplay();
        String hovertext = tab.getHover();
        ActionInfo info = createSimpleActionInfo(url, page);

        return new Facet(name, displayName, hovertext, info);
    }

    public PagePlacement createPlacement(Page page, String actionInstance, ActionCategory actionCategory) {
        SimplePageTab tab = new SimplePageTab(page.getName(), page.getDisplayName(), page.getHoverText());

        // The instance name doubles as its display name, since only one string is passed in.
        SimplePageInstance instance = new SimplePageInstance(actionInstance, actionInstance);

        SimplePageCategory category = new SimplePageCategory(actionCategory.getName(), actionCategory.getDisplayName());

        // The action is reached through the category, so the category needs a parent action before
        // this is called.
        Action actionAction = actionCategory.getParentAction();
        SimplePageAction action = new SimplePageAction(actionAction.getName(), actionAction.getDisplayName(), actionAction.getHoverText());
        return new PagePlacement(tab, instance, category, action);
    }

    /**
     * Unlike AddonFacetCreator, the URL is used as given, with no addon prefix or wrapper.
     */
    private ActionInfo createSimpleActionInfo(String url, PagePlacement page) {
        return new SimpleActionInfo(page.getAction().getName(),
                page.getCategory().getName(),
                page.getInstance().getName(),
                page.getTab().getName(),
                url,
                false,
                "lvl5");
    }

}
