/*
 * Turns a Link into a path by passing its tree, location, action, category, instance and tab to an
 * ILink bean looked up once when the class loads.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

public class LinkInternal
{
    private static final ILink IMPL = ApplicationContextFactory.getBean(ILink.class);

    @NotNull
    public static String getPath(Link link) throws LinkException
    {
        return IMPL.getPath(link.getTree(), link.getLocation(), link.getAction(), link.getCategory(), link.getInstance(), link.getTab());
    }
}
