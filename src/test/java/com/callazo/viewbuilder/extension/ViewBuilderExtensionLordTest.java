/*
 * Installs an unsigned add-on archive plus web server settings that enable it, then checks that
 * the view builder's extension lord loads its control provider and offers its control for graphic
 * views. installAddOn runs once, before any use of ExtensionManager, and writes the archive and
 * settings under a temporary product directory. The tests then use the shared lord singleton, and
 * removeAddOn stops its extensions before deleting both files.
 */
package com.callazo.viewbuilder.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.callazo.green.addonsupport.view.control.properties.upgrade.UpgradeSpecification;
import com.callazo.green.addonsupport.viewbuilder.control.ControlProvider;
import com.callazo.green.addonsupport.viewbuilder.control.SpecificationFactory;
import com.callazo.green.addonsupport.viewbuilder.control.specification.ControlSpecification;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.Java2DExtensionProvidedControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.Java2DControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ResourceLookupAdapterFactory;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.extensionsupport.ExtensionManager;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An add-on that declares a control provider for the view builder is loaded by the builder's
 * extension lord, and the control it provides is offered for graphic views. The add-on is unsigned,
 * so the web server's add-on settings (as the add-ons page stores them) enable it and allow
 * unsigned add-ons.
 */
class ViewBuilderExtensionLordTest
{
    @TempDir
    static Path base;

    /** The add-on's control provider: one gauge control. */
    public static class GaugeProvider implements ControlProvider
    {
        @NotNull
        public List<? extends ControlSpecification> buildControlSpecifications(SpecificationFactory factory)
        {
            // Returns a single control whose painter draws an oval filling the given size.
            return List.of(factory.createHTMLAndJava2DControl("b6c1e7a2-0d4e-4c57-9f0a-3d2b1a6e5f10", "Gauge", "Gauge", 1,
                    (g, instance, size, style) -> g.drawOval(0, 0, size.width, size.height)));
        }

        public void populateUpgradeTasks(@NotNull UpgradeSpecification upgradeSpecification)
        {
        }
    }

    /**
     * Kept in fields so removeAddOn can delete them after all tests.
     */
    private static File addOn;
    private static File settings;

    @BeforeAll
    static void installAddOn() throws Exception
    {
        // before the first use of ExtensionManager, which fixes its add-ons directory
        CJProductDirectories.init(new StandardCJDirectory(base.toFile()));
        // Read only after init above, so the folder lies inside the temporary product directory.
        File addOnsDir = ExtensionManager.addOnsDir;
        addOnsDir.mkdirs();
        // The base name "gauges" is the id the settings enable and the test looks up with
        // getControlProvider.
        addOn = new File(addOnsDir, "gauges.addon");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(addOn.toPath())))
        {
            out.putNextEntry(new ZipEntry("info.xml"));
            // The manifest limits the add-on to the view builder and names the provider by its
            // binary class name, so GaugeProvider has to be a public static nested class.
            out.write(("<extension><display-name>Gauges</display-name>"
                    + "<supported-applications><application>viewbuilder</application></supported-applications>"
                    + "<control-provider>" + GaugeProvider.class.getName() + "</control-provider></extension>")
                    .getBytes(StandardCharsets.UTF_8));
            // A directory entry only; no bytes are written for it.
            out.putNextEntry(new ZipEntry("viewbuilder/classes/"));
        }
        settings = new File(CJProductDirectories.getProgramPropertiesDir(), "settings.properties");
        settings.getParentFile().mkdirs();
        // Enables the "gauges" add-on and allows unsigned add-ons, as the add-ons page would store
        // them.
        Files.writeString(settings.toPath(), "webserver.enabledaddons=gauges\nwebserver.UnsignedAddon=allowunsignedaddon\n");
    }

    @AfterAll
    static void removeAddOn()
    {
        // Extensions are stopped before the archive is deleted.
        ViewBuilderExtensionLord.getInstance().stopAllExtensions();
        addOn.delete();
        settings.delete();
    }

    @Test
    void addOnControlProviderIsLoaded() throws Exception
    {
        ViewBuilderExtensionLord lord = ViewBuilderExtensionLord.getInstance();
        // initialize is called in each test because the singleton is shared and test order is not
        // fixed.
        lord.initialize();

        assertNotNull(lord.getControlProvider("gauges"));
        List<ControlDefinition> definitions = lord.getControlDefinitions(ViewType.graphic);
        // The message prints the definitions found, so a failure shows what was loaded besides the
        // gauge.
        assertEquals(1, definitions.size(), definitions.toString());
        ControlDefinition gauge = definitions.get(0);
        // The definition must also be found again by its identifier class.
        assertNotNull(lord.getControlDefinition(gauge.getControlIdentifierClass()));
    }

    /** The add-on's control moved to a new place at its own size, as a drag does, is found there. */
    @Test
    void addOnControlMovedAtItsSizeTakesTheNewPlace()
    {
        ViewBuilderExtensionLord lord = ViewBuilderExtensionLord.getInstance();
        lord.initialize();
        // The cast throws if the add-on's control was not registered as a Java2D definition.
        Java2DControlDefinition gauge = (Java2DControlDefinition) lord.getControlDefinitions(ViewType.graphic).get(0);
        Java2DExtensionProvidedControl control = new Java2DExtensionProvidedControl(gauge, null, new ResourceLookupAdapterFactory());
        // Only the location changes: origin (30, 40) with the control's current width and height.
        Rectangle moved = new Rectangle(new Point(30, 40), control.getSize());

        control.setCustomBounds(moved);

        assertEquals(moved, control.getBounds());
    }
}
