/*
 * Collects a driver's page registrations and, when complete() is called, hands them to a
 * LocationPageManager with the user's location token added as a wbs query parameter. Callers may
 * set a default page and add pages, configuring each returned placement. Nothing reaches the
 * manager before complete(). complete() then registers the default page first, followed by the
 * added pages in the order they were added.
 */
package com.callazo.green.driversupport.data.impl.pages;

import com.callazo.green.addonsupport.web.pages.LocationPageManager;
import com.callazo.green.addonsupport.web.pages.PageAction;
import com.callazo.green.addonsupport.web.pages.PageCategory;
import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.addonsupport.web.pages.PageTab;
import com.callazo.green.addonsupport.web.pages.simple.SimplePageInstance;
import com.callazo.purple.editor.platform.api.UserContext;
import com.callazo.purple.editor.platform.api.pages.DriverPageContext;
import com.callazo.purple.editor.platform.api.pages.DriverPagePlacement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class DriverPageContextImpl implements DriverPageContext {
    /**
     * Placement for the default page when the manager holds no equal default placement of its own.
     */
    private static final PagePlacement DEFAULT_PLACEMENT = new PagePlacement(
            PageTab.DEFAULT,
            new SimplePageInstance("equipment", "Control Program"),
            PageCategory.DEFAULT,
            PageAction.PROPERTIES
    );

    private String locationPath;
    /**
     * An empty string means no default page, so setDefaultPage("") stops complete() from
     * registering one.
     */
    private String defaultUrl = "";
    private UserContext userContext;
    private LocationPageManager pageManager;
    List<DriverPagePlacementImpl> pages = new ArrayList<>();

    public DriverPageContextImpl(final String locationPath, final UserContext userContext, LocationPageManager pageManager) {
        this.locationPath = locationPath;
        this.userContext = userContext;
        this.pageManager = pageManager;
    }

    @Override
    public void setDefaultPage(final String url) {
        this.defaultUrl = url;
    }

    @Override
    public DriverPagePlacement addPage(final String url) {
        // The placement is returned so the caller can chain tab, instance, category and action
        // calls. Its PagePlacement is built only in complete(), so changes made before then take
        // effect.
        final DriverPagePlacementImpl placement = new DriverPagePlacementImpl(url);
        pages.add(placement);
        return placement;
    }

    @Override
    public String getPath() {
        return locationPath;
    }

    @Override
    public UserContext getUserContext() {
        return userContext;
    }

    @Override
    public void complete() {
        if (!defaultUrl.isEmpty()) {
            PagePlacement defaultPlacement = getDefaultPagePlacement();
            pageManager.addPage(attachWbsQueryParameter(defaultUrl), defaultPlacement);

        }

        for (final DriverPagePlacementImpl page : pages) {
            pageManager.addPage(attachWbsQueryParameter(page.getUrl()), page.getPlacement());
        }
    }

    @Nullable
    private PagePlacement getDefaultPagePlacement() {
        // Prefers the manager's own instance that equals DEFAULT_PLACEMENT; if no element is
        // equal, the constant itself is used.
        PagePlacement defaultPlacement = DEFAULT_PLACEMENT;
        Set<PagePlacement> placement = pageManager.getDefaultPlacements();
        for(PagePlacement pagePlacement : placement) {
            if(pagePlacement.equals(DEFAULT_PLACEMENT)) {
                defaultPlacement = pagePlacement;
            }
        }
        return defaultPlacement;
    }

    private String attachWbsQueryParameter(String url) {
        StringBuilder newUrl = new StringBuilder();
        // Whether to use '?' or '&' depends only on the part before the first '#'. With token 42,
        // "p.html?a=1#top" becomes "p.html?a=1&wbs=42#top" and "p.html" becomes "p.html?wbs=42".
        String queryParam = (url.split("#", 2)[0].contains("?") ? "&" : "?") + "wbs=" + userContext.getLocationToken();

        // The fragment is moved after the new parameter; appending the parameter at the end would
        // put it inside the fragment, where it is no longer part of the query.
        if(url.contains("#")){
                String[] pieces = url.split("#", 2);
                newUrl.append(pieces[0])
                        .append(queryParam)
                        .append("#").append(pieces[1]);
        } else {
            newUrl.append(url).append(queryParam);
        }

        return newUrl.toString();
    }
}
