/*
 * Lets a dynamic tool box read and replace the active tool box.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

public interface DynamicToolBoxChangeObserver {

    void toolBoxChanged(ToolBox toolBox);

    void setActiveToolBox(ToolBox toolBox);

    ToolBox getActiveToolBox();

}
