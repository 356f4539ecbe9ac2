/*
 * Lets one editor field be enabled or disabled, and shown or hidden.
 */
package com.callazo.green.addonsupport.viewbuilder.control.editor;

public interface PropertyEditorField
{
    void enable(boolean enable);

    void show(boolean show);

}
