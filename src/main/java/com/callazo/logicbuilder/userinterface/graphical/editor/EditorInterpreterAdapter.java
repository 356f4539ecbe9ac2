package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Point;

/**
 * The EditorInterpreterAdapter changes the UIEditorInterpreter interface to give default
 * implementation. This allows us to not implement unused methods of the UIEditorInterpreter
 * interface.
 */
public abstract class EditorInterpreterAdapter implements UIEditorInterpreter
{
    /**
     * Protected and not final because subclasses read it to build localized strings and
     * languageInfoChanged replaces it.
     */
    protected LanguageInfo languageInfo;

    /**
     * Protected constructor
     * @param languageInfo resource bundle for internationalized strings
     */
    protected EditorInterpreterAdapter(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
    }

    /**
     * Abstract method to gain access to the editor.
     * @param editor the UI editor to access
     */
    @Override
    public abstract void setEditor(Object editor);

    /**
     * Default null implementation
     */
    @Override
    public void finished()
    {}

    /**
     * Default null implementation
     * @param keyCode the key pressed
     * @param modifiers modifiers down
     */
    @Override
    public void keyPressed(int keyCode, int modifiers)
    {}

    /**
     * Default null implementation
     * @param keyCode the key pressed
     * @param modifiers modifiers down
     */
    @Override
    public void keyReleased(int keyCode, int modifiers)
    {}

    /**
     * Default null implementation
     * @param keyCode the key pressed
     * @param modifiers modifiers down
     */
    @Override
    public void keyTyped(int keyCode, int modifiers)
    {}

    /**
     * Default null implementation
     * @param mousePoint where the mouse was clicked
     * @param modalModifiedInput true for the right mouse button
     * @param modifiers the modifiers down.
     * @param clickCount the passed number of clicks.
     */
    @Override
    public void mouseClicked(Point mousePoint, boolean modalModifiedInput, int modifiers, int clickCount)
    {}

    /**
     * Default null implementation
     * @param mousePoint where the mouse was dragged to
     * @param modalModifiedInput true for the right mouse button
     */
    @Override
    public void mouseDragged(Point mousePoint, boolean modalModifiedInput)
    {}

    /**
     * Default null implementation
     * @param mousePoint where the mouse entered
     */
    @Override
    public void mouseEntered(Point mousePoint)
    {}

    /**
     * Default null implementation
     * @param mousePoint where the mouse exited
     */
    @Override
    public void mouseExited(Point mousePoint)
    {}

    /**
     * Default null implementation
     * @param mousePoint current mouse position
     * @param modalModifiedInput true for the right mouse button
     */
    @Override
    public void mouseMoved(Point mousePoint, boolean modalModifiedInput)
    {}

    /**
     * Default null implementation
     * @param mousePoint where the mouse was pressed
     * @param modalModifiedInput true for the right mouse button
     */
    @Override
    public void mousePressed(Point mousePoint, boolean modalModifiedInput)
    {}

    /**
     * Default null implementation
     * @param mousePoint where the mouse was released
     * @param modalModifiedInput true for the right mouse button
     */
    @Override
    public void mouseReleased(Point mousePoint, boolean modalModifiedInput)
    {}

    /**
     * Switch language strings on the fly
     * @param languageInfo take in new language strings
     */
    @Override
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // Only the stored reference changes; anything built from the old language, such as an
        // existing popup menu, keeps its old strings.
        this.languageInfo = languageInfo;
    }
}
