/*
 * Collects dialog settings through chained setters and turns them into a window only when a
 * display method is called. Each display call asks the factory for a fresh BasicDialog and applies
 * the title, icon, size and any window listener. It then adds content and buttons and shows the
 * dialog at the chosen location, or centred on the parent. Unless changed, dialogs are modal and
 * 600 by 300 pixels.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui;

import com.callazo.addonsupport.logicbuilder.ui.DialogBuilder;

import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowListener;

import javax.swing.JPanel;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class DialogBuilderImpl implements DialogBuilder {

    private Window parent;
    private BasicDialogFactory basicDialogFactory;
    private String message;
    private JPanel customPanel;
    private String title;
    private Image iconImage;
    /**
     * Cleared only by isModeless; no setter turns a builder back to modal.
     */
    private boolean isModal = true;
    private int width = 600;
    private int height = 300;
    /**
     * Stays null unless setLocation is called, which makes BasicDialog.show centre the dialog on
     * its parent.
     */
    private Point specificLocation;
    private WindowListener windowListener;

    public DialogBuilderImpl(Window parent, BasicDialogFactory basicDialogFactory) {
        this.parent = parent;
        this.basicDialogFactory = basicDialogFactory;
    }

    @NotNull
    @Override
    public DialogBuilder setContent(@NotNull String message) {
        this.message = message;
        return this;
    }

    @NotNull
    @Override
    public DialogBuilder setContent(@NotNull JPanel mainPanel) {
        // Kept alongside any message; when both are set, the panel wins in setDialogContent.
        this.customPanel = mainPanel;
        return this;
    }

    @NotNull
    @Override
    public DialogBuilder setTitle(@NotNull String title) {
        this.title = title;
        return this;
    }

    @NotNull
    @Override
    public DialogBuilder setIcon(@NotNull Image image) {
        this.iconImage = image;
        return this;
    }

    @NotNull
    @Override
    public DialogBuilder setParent(@NotNull Window parent) {
        this.parent = parent;
        return this;
    }

    @NotNull
    @Override
    public DialogBuilder setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    @NotNull
    @Override
    public DialogBuilder setLocation(int x, int y) {
        specificLocation = new Point(x,y);
        return this;
    }

    @NotNull
    @Override
    public DialogBuilder setWindowListener(@NotNull WindowListener windowListener) {
        this.windowListener = windowListener;
        return this;
    }

    @NotNull
    @Override
    public DialogBuilder isModeless() {
        isModal = false;
        return this;
    }

    private BasicDialog setupBasicDialog() {
        // A new dialog is made on each display call, so one builder can show several dialogs, each
        // using the settings in place at that call.
        BasicDialog basicDialog = basicDialogFactory.create(parent, isModal);
        basicDialog.setTitle(title);
        basicDialog.setIcon(iconImage);
        basicDialog.setSize(width, height);
        if (windowListener != null) basicDialog.addWindowListener(windowListener);
        return basicDialog;
    }

    private void setDialogContent(BasicDialog basicDialog) {
        // The panel takes precedence over the message; with neither set, the dialog has only its
        // buttons.
        if (customPanel != null) {
            basicDialog.setContent(customPanel);
        } else if (message != null) {
            basicDialog.setContent(message);
        }
    }

    @Override
    public void displayAsOkDialog() {
        BasicDialog basicDialog = setupBasicDialog();
        setDialogContent(basicDialog);
        // Index 0 makes OK the default button, so Enter closes the dialog.
        basicDialog.addButtonPanel(0,"OK");
        basicDialog.show(specificLocation);
    }

    @Override
    public boolean displayAsOkCancelDialog() {
        BasicDialog basicDialog = setupBasicDialog();
        setDialogContent(basicDialog);
        basicDialog.addButtonPanel(0,"OK", "Cancel");
        int result = basicDialog.show(specificLocation);
        // OK is index 0, while Cancel gives 1 and Escape or the close box give -1, so all of those
        // count as false.
        return result == 0;
    }

    @Override
    public int displayWithCustomButtonsDialog(int defaultButtonIndex, String... buttonNames) {
        BasicDialog basicDialog = setupBasicDialog();
        setDialogContent(basicDialog);
        basicDialog.addButtonPanel(defaultButtonIndex, buttonNames);
        return basicDialog.show(specificLocation);
    }

    @Override
    public void displayAsCustomDialog() {
        // Shows customPanel in the centre with no buttons and no message, so the user closes it
        // with Escape or the close box.
        BasicDialog basicDialog = setupBasicDialog();
        basicDialog.setCustomContent(customPanel);
        basicDialog.show(specificLocation);
    }

    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }

}
