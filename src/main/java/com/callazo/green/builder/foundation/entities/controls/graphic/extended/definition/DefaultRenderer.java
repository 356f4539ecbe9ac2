/*
 * Placeholder renderer that ControlDefinitionFactory supplies when a Java2D specification has
 * none: it outlines the preview area and labels it. Every instance equals every other and all
 * share one hash code, so definitions compare alike whichever instance they hold.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.specification.Renderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DefaultRenderer implements Renderer {
	@Override
	public void renderPreview(@NotNull Graphics2D g, @NotNull ImmutableControlInstance controlInstance, @NotNull Dimension size, @Nullable ControlStyle style) {
		g.setColor(Color.darkGray);
		// Width and height minus one keep the outline inside the preview, since drawRect covers
		// one pixel beyond its given size.
		g.drawRect(0, 0, size.width - 1, size.height - 1);
		g.setColor(Color.white);
		g.drawString("No Renderer", 2, 20);
		return;
	}

	public boolean equals(Object that) {
		return that != null && that.getClass() == this.getClass();
	}

	public int hashCode() {
		return 7;
	}

	public String toString() {
		return "Default Renderer";
	}
}
