/*
 * Holds one data path, serialized under the short JSON property "dp". Equality and hash use only
 * that path and require a TabularViewParameterData, so an XY plot parameter with the same path is
 * never equal. toString returns the path, which is null until set.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

import com.callazo.viewbuilder.touchview.userinterface.editors.control.ScreenLinkParameterData;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The parameters a link passes to a tabular view screen: the path of the data it shows.
 */
public class TabularViewParameterData extends ScreenLinkParameterData
{
    @JsonProperty("dp")
    private String dataPath;

    public String getDataPath()
    {
        return dataPath;
    }

    public void setDataPath(String dataPath)
    {
        this.dataPath = dataPath;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof TabularViewParameterData && Objects.equals(dataPath, ((TabularViewParameterData) obj).dataPath);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(dataPath);
    }

    @Override
    public String toString()
    {
        return dataPath;
    }
}
