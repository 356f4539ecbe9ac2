package com.callazo.green.update;

import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.update.wrapper.WrapperManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Accepts an update file for a running product: checks that it is meant for this product and
 * build and not yet applied, then queues it in the "update_on_restart" directory, where the
 * update launcher applies it at the next start. Outcomes are reported through an
 * {@link UpdaterInteraction}.
 */
public class SystemUpdater
{
    public static final String UPDATE_DIR_NAME = "update_on_restart";

    private final UpdateManager manager;
    private final UpdaterInteraction interaction;

    public SystemUpdater(@NotNull UpdateManager manager, @NotNull UpdaterInteraction interaction)
    {
        this.manager = manager;
        this.interaction = interaction;
    }

    /**
     * Checks the update and queues it for the next start.
     *
     * @throws Exception whatever the interaction raises for a refused update
     */
    public void apply(@NotNull File updateFile) throws Exception
    {
        Manifest manifest;
        try
        {
            // An unreadable update file is reported and nothing is queued.
            manifest = manager.getTopManifestInUpdate(updateFile);
        }
        catch (Exception e)
        {
            interaction.reportFailedToReadUpdateFile(e, updateFile);
            return;
        }

        // An IOException here leaves apply directly, not through the interaction.
        Properties family = readFamilyProperties();
        String build = family.getProperty("product.build", "");
        // The pair has the form "dist:inst"; a missing family.inst gives an empty part after the
        // colon.
        String distInstallPair = family.getProperty("family.dist") + ":" + family.getProperty("family.inst", "");

        // Checks run in order: product, then build, then already applied. Each refusal returns
        // after reporting, in case the interaction does not throw.
        if (!manifest.isDistInstallPairSupported(distInstallPair))
        {
            interaction.reportUpdateIsForDifferentProduct();
            return;
        }
        if (!manifest.isBuildSupported(build))
        {
            interaction.reportUpdateCannotBeAppliedToThisProductVersion();
            return;
        }
        if (manager.hasUpdateBeenApplied(manifest))
        {
            interaction.reportUpdateHasAlreadyBeenApplied(updateFile);
            return;
        }

        try
        {
            queueForRestart(updateFile);
        }
        catch (IOException e)
        {
            interaction.reportError(e);
            return;
        }
        // Reached only when the copy succeeded.
        interaction.reportProductWillBeUpdatedAfterRestart(updateFile);
    }

    /**
     * Copies the file into the update directory under the working directory, keeping its name
     * (the launcher only picks up names ending in ".update").
     */
    @NotNull
    protected File queueForRestart(@NotNull File updateFile) throws IOException
    {
        File updateDir = new File(Utilities.getBaseDir(), UPDATE_DIR_NAME);
        // An existing directory is accepted; the directory is created only when it is absent.
        if (!updateDir.isDirectory() && !updateDir.mkdirs())
            throw new IOException("Cannot create update directory " + updateDir);
        // For example, "fix.zip" is queued as "fix.zip.update", while "fix.update" keeps its name.
        String name = updateFile.getName().endsWith(".update") ? updateFile.getName() : updateFile.getName() + ".update";
        File target = new File(updateDir, name);
        // A file queued earlier under the same name is replaced.
        Files.copy(updateFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    private Properties readFamilyProperties() throws IOException
    {
        Properties properties = new Properties();
        File file = new File(WrapperManager.getInstance().getProductWrapper().getPropertiesDir(), "family.properties");
        try (InputStream in = new FileInputStream(file))
        {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Receives the outcome of {@link SystemUpdater#apply}. The report methods for refusals
     * usually throw to stop the caller.
     */
    public interface UpdaterInteraction
    {
        void reportProductWillBeUpdatedAfterRestart(File updateFile);

        void reportProductUpdatedApplied(File updateFile);

        void reportUpdateHasAlreadyBeenApplied(File updateFile) throws Exception;

        void reportUpdateCannotBeAppliedToThisProductVersion() throws Exception;

        void reportUpdateIsForDifferentProduct() throws Exception;

        void reportFailedToReadUpdateFile(Exception e, File updateFile) throws Exception;

        void reportError(Exception exception) throws Exception;
    }
}
