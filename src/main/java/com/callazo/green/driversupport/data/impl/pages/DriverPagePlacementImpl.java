/*
 * Builder for one driver page's URL and where that page appears. Tab, instance, category and
 * action each start at a shared default, and the fluent setters replace them and return this for
 * chaining. getPlacement builds a new PagePlacement from the current four values on every call, so
 * it reflects all setter calls made before it.
 */
package com.callazo.green.driversupport.data.impl.pages;

import com.callazo.green.addonsupport.web.pages.PageAction;
import com.callazo.green.addonsupport.web.pages.PageCategory;
import com.callazo.green.addonsupport.web.pages.PageInstance;
import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.addonsupport.web.pages.PageTab;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageAction;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageCategory;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageInstance;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageTab;
import com.callazo.purple.editor.platform.api.pages.DriverPagePlacement;

public class DriverPagePlacementImpl implements DriverPagePlacement {
    /**
     * The defaults are shared by every instance; the setters replace the reference instead of
     * changing these objects.
     */
    private static final PageAction DEFAULT_ACTION = new SimplePageAction("properties", "Properties", "");
    private static final PageCategory    DEFAULT_CATEGORY  = new SimplePageCategory("default", "Default");
    private static final PageInstance    DEFAULT_INSTANCE  = new SimplePageInstance("default", "Default");
    private static final PageTab         DEFAULT_TAB       = new SimplePageTab("view", "View", "");

    private PageAction act   = DEFAULT_ACTION;
    private PageCategory    cat   = DEFAULT_CATEGORY;
    private PageInstance    inst  = DEFAULT_INSTANCE;
    private PageTab         tab   = DEFAULT_TAB;
    /**
     * Stored as given; DriverPageContextImpl adds the wbs query parameter when it registers the
     * page.
     */
    private String url;

    public DriverPagePlacementImpl(final String url) {
        this.url = url;
    }

    @Override
    public DriverPagePlacementImpl tab(String name, String display, String hover) {
        // Calling a setter again replaces the earlier value, so the last call wins.
        tab = new SimplePageTab(name, display, hover);
        return this;
    }

    @Override
    public DriverPagePlacementImpl instance(String name, String display) {
        inst = new SimplePageInstance(name, display);
        return this;
    }

    @Override
    public DriverPagePlacementImpl category(String name, String display) {
        cat = new SimplePageCategory(name, display);
        return this;
    }

    @Override
    public DriverPagePlacementImpl action(String name, String display, String hover) {
        act = new SimplePageAction(name, display, hover);
        return this;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The arguments go in the order tab, instance, category, action, which is the same order
     * DriverPageContextImpl uses for its default placement.
     */
    public PagePlacement getPlacement() {
        return new PagePlacement(tab, inst, cat, act);
    }
}
