package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Extra parameters a screen link hands to the screen it opens (e.g. the data path a tabular view
 * or an XY plot shows). The concrete type is written with the data so it can be read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class ScreenLinkParameterData
{
}
