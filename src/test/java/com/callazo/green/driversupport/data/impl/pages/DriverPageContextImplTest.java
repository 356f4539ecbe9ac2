/*
 * Builds a driver page context over two proxies: a page manager that records the address of each
 * page it is given and reports no default placements, and a user context that answers "17" to
 * every call. It sets a default page and adds one more, completes the context, and compares the
 * recorded addresses in order.
 */
package com.callazo.green.driversupport.data.impl.pages;

import com.callazo.green.addonsupport.web.pages.LocationPageManager;
import com.callazo.purple.editor.platform.api.UserContext;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A driver's pages are placed with the user's session (wbs) added to their address, also when the
 * address already carries a query.
 */
class DriverPageContextImplTest
{
    @Test
    void sessionIsAddedAsAnotherQueryParameter()
    {
        List<String> placed = new ArrayList<>();
        // Every call other than getDefaultPlacements is taken as a placement, and its first
        // argument is stored as the placed address.
        LocationPageManager pages = (LocationPageManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LocationPageManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getDefaultPlacements"))
                        return Collections.emptySet();
                    placed.add((String) args[0]);
                    return null;
                });
        UserContext user = (UserContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{UserContext.class}, (proxy, method, args) -> "17");

        DriverPageContextImpl context = new DriverPageContextImpl("/trees/network/dev1", user, pages);
        // Here a query and a fragment are already present, so wbs is added with '&' ahead of the
        // fragment: "driver/page.html?tab=io#top" becomes "driver/page.html?tab=io&wbs=17#top".
        context.setDefaultPage("driver/page.html?tab=io#top");
        // With no query, wbs starts one with '?', giving "driver/other.html?wbs=17".
        context.addPage("driver/other.html");
        // Placement takes place here: nothing is recorded until complete is called, and the
        // default page comes first.
        context.complete();

        assertEquals(List.of("driver/page.html?tab=io&wbs=17#top", "driver/other.html?wbs=17"), placed);
    }
}
