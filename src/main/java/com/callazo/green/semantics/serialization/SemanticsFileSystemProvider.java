package com.callazo.green.semantics.serialization;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.semantics.SemanticConstants;
import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.SemanticRuntimeException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/*
 * The file system provider of the semantic stores.
 *
 * It computes the path where the semantic archive is located,
 * both for the System archive in the resources directory
 * and for the User archive of this installation.
 *
 */
public class SemanticsFileSystemProvider {

    /**
     * Chooses both the directory and the file name, for example System gives "system.semantics".
     */
    private SemanticCreatorType creator;

    //The creator type defines the type of archive the system will use:
    //the 'System' archive from resources, otherwise the user archive.
    public SemanticsFileSystemProvider(SemanticCreatorType creator) {
        this.creator = creator;
    }

    //Compose a file path using the Source Directory and File Name
    public Path getSemanticArchivePath() {
        return Paths.get(
                getSourceDirectory(creator).toString(),
                getSemanticsFileName());
    }

    /**
     * Same directory as the archive, so the final move stays within one directory.
     */
    public Path getNewSemanticArchivePath() {
        return Paths.get(
                getSourceDirectory(creator).toString(),
                getSemanticsFileName() + ".new");
    }

    //Get from sub-class or use a default
    protected String getSemanticsFileName() {
        return creator.name().toLowerCase() + ".semantics";
    }

    //Get from sub-class or use a default
    protected Path getSourceDirectory(SemanticCreatorType creator) {

        //If is a User augmentation, get the location from this installation
        if (creator == SemanticCreatorType.User) {
            // Without a system directory the User archive falls back to the webroot directory and
            // no semantics subdirectory is created.
            String semanticsDir = (CoreProduct.getSystemDir() != null) ? CoreProduct.getSystemDir().getAbsolutePath() : null;
            if (semanticsDir == null) {
                return Paths.get(CJProductDirectories.getWebrootDir().getAbsolutePath());
            }
            Path semanticsDirPath = Paths.get(semanticsDir,SemanticConstants.SEMANTICS_RESOURCES_DIRECTORY_NAME);
            if(!Files.exists(semanticsDirPath)) {
                try {
                    // The directory is created on first use so later writes have somewhere to go;
                    // failure is fatal.
                    Files.createDirectories(semanticsDirPath);
                } catch (IOException e) {
                    CJProduct.logFault(e.getMessage());
                    throw new SemanticRuntimeException(e);
                }
            }
            return semanticsDirPath;
        }

        //If is a System augmentation, get the location from the Resources dir
        if (creator == SemanticCreatorType.System) {
            return Paths.get(CJProductDirectories.getResourcesDir().getAbsolutePath(), "semantics");
        }

        // Any creator type other than User or System has no directory and fails here.
        throw new SemanticRuntimeException("The '" + creator.name() + "' creator type must define an associated dir to write the semantic store!");
    }
}
