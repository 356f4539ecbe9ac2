/*
 * Singleton holding one ControlProgramUI and one PropertyEditorLord, set by their setters, so
 * other code can ask either of them to repaint.
 */
package com.callazo.logicbuilder.userinterface.graphical;

/**
 * Simple singleton enum for notifying and repainting specific UI elements.
 */
public enum RepaintNotifier
{
    INSTANCE;

    /**
     * Both fields start null, so each repaint method throws NullPointerException until its setter
     * has been called.
     */
    private ControlProgramUI controlProgramUI;
    private PropertyEditorLord propertyEditorLord;

    public void setControlProgramUI(ControlProgramUI controlProgramUI)
    {
        this.controlProgramUI = controlProgramUI;
    }

    public void setPropertyEditorLord(PropertyEditorLord propertyEditorLord)
    {
        this.propertyEditorLord = propertyEditorLord;
    }

    public void repaintCanvas()
    {
        controlProgramUI.repaint();
    }

    public void repaintPreview()
    {
        propertyEditorLord.repaint();
    }
}
