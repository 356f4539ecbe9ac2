package com.callazo.addonsupport.logicbuilder.ui;

import java.awt.Image;
import java.awt.Window;
import java.awt.event.WindowListener;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * <strong>EXPERIMENTAL</strong>
 * <p>
 * A <code>DialogBuilder</code> is responsible for creating and displaying a dialog. Each <code>DialogBuilder</code>
 * is configured and used to display only one dialog. If you need multiple dialogs you must get multiple
 * <code>DialogBuilder</code> objects.
 *
 * @see LogicUIManager#createDialogBuilder()
 */
public interface DialogBuilder
{
    /**
     * Sets the text content of this dialog. This must be set, in addition to the type of dialog to display.
     *
     * @param htmlContent the HTML formatted content
     * @return this object
     */
    @NotNull
    DialogBuilder setContent(@NotNull String htmlContent);

    /**
     * Sets the panel content of this dialog. This must be set, in addition to the type of dialog to display.
     *
     * @param panel the JPanel to display
     * @return this object
     */
    @NotNull
    DialogBuilder setContent(@NotNull JPanel panel);

    /**
     * Sets the title of this dialog.
     *
     * @return this object
     */
    @NotNull
    DialogBuilder setTitle(@NotNull String title);

    /**
     * Sets the icon to display on this dialog.
     *
     * @return this object
     */
    @NotNull
    DialogBuilder setIcon(@NotNull Image image);

    /**
     * Sets the parent of this dialog. This frame will be centered over the parent.
     *
     * @return this object
     */
    @NotNull
    DialogBuilder setParent(@NotNull Window parent);

    /**
     * Sets the size of this dialog.
     *
     * @return this object
     */
    @NotNull
    DialogBuilder setSize(int width, int height);

    /**
     * Sets the location of this dialog relative to the parent (see {@link #setParent(Window)}. If the
     * parent dialog is not set, then the location is relative to the origin of the window containing the
     * logic builder interface.
     *
     * @return this object
     */
    @NotNull
    DialogBuilder setLocation(int x, int y);

    /**
     * Sets a listener to catch window events.
     *
     * @return this object
     */
    @NotNull
    DialogBuilder setWindowListener(@NotNull WindowListener windowListener);

    /**
     * Makes this dialog modeless. Dialogs are modal by default.
     *
     * @return this object
     */
    @NotNull
    DialogBuilder isModeless();

    /**
     * Displays a simple dialog with default "ok" button on it.
     */
    void displayAsOkDialog();

    /**
     * Displays a simple dialog with default "ok" and "cancel" buttons on it.
     *
     * @return the value of the button clicked by the user
     */
    boolean displayAsOkCancelDialog();

    /**
     * Displays a dialog with the specified buttons on it.
     * @param defaultButtonIndex index of the button which when pressed is considered to be
     *                           the default button. This is the button that gets input focus
     *                           initially and when the "return" key is pressed. To have no such button
     *                           choose -1.
     * @param customButtonNames the name of the labels to put on the buttons. There must be
     *                          at least one button.
     * @return the index in <code>customButtonNames</code> corresponding to the button
     * chosen by the user (0 represents the first most button and so on). -1 is be
     * returned if the user closed the dialog without clicking on any button.
     */
    int displayWithCustomButtonsDialog(int defaultButtonIndex, String... customButtonNames);

    /**
     * Displays a simple dialog. The exact behavior and appearance depends on the properties
     * set in this object.
     */
    void displayAsCustomDialog();
}
