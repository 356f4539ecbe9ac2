package com.callazo.green.addonsupport.web.control;

import com.callazo.green.addonsupport.view.control.properties.upgrade.ControlUpgradeTaskProvider;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Add-ons which need to display HTML-based controls should implement this interface.
 */
public interface HTMLControlProvider extends ControlUpgradeTaskProvider {
    /**
     * Called to render the control through the given helper; the returned flag is the provider's
     * answer for this call, and IOException passes on write failures from the helper.
     */
    boolean writeControlHTML(@NotNull HTMLControlWriterHelper helper) throws IOException;
}
