/*
 * Value holder, set only in its constructor, that pairs an add-on name with an icon path relative
 * to that add-on for CustomIconReader.
 */
package com.callazo.green.config.foundation.nodes.custom.icon;

public class IconPathInfo
{
    private String addOnName;
    private String shortIconPath;

    public IconPathInfo(String addOnName, String shortIconPath)
    {
        this.addOnName = addOnName;
        this.shortIconPath = shortIconPath;
    }

    public String getAddOnName()
    {
        return addOnName;
    }

    public String getShortIconPath()
    {
        return shortIconPath;
    }
}
