package com.callazo.green.builder.foundation;

import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.common.BuilderVersion;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class VersionHelper
{
    //lazy loaded
    private static BuilderVersion CURRENT_APPLICATION_VERSION = null;

    private BuilderVersion version;
    private BuilderVersion minimumRequiredVersion;
    /**
     * Always Float.MAX_VALUE, so no upper bound is set by this class.
     */
    private float maximumAllowedVersion;
    private String[] translations;

    public VersionHelper(String version, String minimumRequiredVersion, String[] translations)
    {
        this.version = new BuilderVersion(version);
        this.minimumRequiredVersion = new BuilderVersion(minimumRequiredVersion);
        this.maximumAllowedVersion = Float.MAX_VALUE;
        this.translations = translations;
    }

    public VersionHelper(String version, String minimumRequiredVersion)
    {
        // Defaults to supporting only the CJV20 translation.
        this(version, minimumRequiredVersion, new String[]{CJVSerializer.CJV20_TRANSLATION});
    }

    public BuilderVersion getVersion()
    {
        return version;
    }

    public String[] getTranslations()
    {
        return translations;
    }

    public BuilderVersion getMinimumRequiredVersion()
    {
        return minimumRequiredVersion;
    }

    public float getMaximumVersionAllowed()
    {
        return maximumAllowedVersion;
    }

    public static BuilderVersion getCurrentApplicationVersion()
    {
        determineApplicationVersion();
        return CURRENT_APPLICATION_VERSION;
    }

    private static void determineApplicationVersion()
    {
        if (CURRENT_APPLICATION_VERSION == null)
        {
            String build = PropertyHelper.getBuildNumber();
            CURRENT_APPLICATION_VERSION = new BuilderVersion(build);
        }
    }
    
    /**
     * Compares every field by reflection, including the translations array and
     * maximumAllowedVersion.
     */
    @Override
    public boolean equals(Object that)
    {
    	return EqualsBuilder.reflectionEquals(this, that);
    }
    
    @Override
    public int hashCode()
    {
    	return HashCodeBuilder.reflectionHashCode(this);
    }
    
    @Override
    public String toString()
    {
    	return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
    
    /**
     * True when the two helpers share at least one translation; stops at the first match.
     */
    public boolean supportsTranslation(VersionHelper version)
    {
    	boolean supports = false;
    	for(int i = 0 ; i < version.translations.length && !supports; i++)
    	{
    		String otherTranslastion = version.translations[i];
    		supports = this.supportsTranslation(otherTranslastion);
    	}
    	
    	return supports;
    }
    
    /**
     * Elements of translations must be non-null, since equals is called on each.
     */
    public boolean supportsTranslation(String translation)
    {
    	boolean supports = false;
    	for(int i = 0 ; i < this.translations.length && !supports; i++)
    	{
    		String ourTranslastion = this.translations[i];
    		supports = ourTranslastion.equals(translation);
    	}
    	
    	return supports;
    }
    
    
    
    
    
    /**
     * Searches the working directory and then its parent directories for a
     * core.properties file and loads the first one found.
     * 
     * @return Properties object holding the properties inside the
     *         core.properties file, or empty properties if the file is not
     *         found or unreadable
     */
    public static Properties getCorePropertiesFile()
    {
        // the name of the properties file we are
        // trying to load for this particular run.
        String corePropertiesName = "core.properties";

        // the properties file that we will try to load
        Properties p = new Properties();

        // the working directory to start searching from
        String directoryProperty = System.getProperty("user.dir");
        // The block below walks from the working directory upward to the filesystem root.
        File directoryFile = new File(directoryProperty);
        {
            // the full path to the properties file
            File corePropertiesFile = new File(directoryFile + File.separator + corePropertiesName);

            // keep searching backwards up the directory tree looking to see if
            // it has a core.properties file until we find one
            // (no parent directory means there is nothing left to go "up" to, so we
            // have reached the end)
            while (!corePropertiesFile.exists() && directoryFile.getAbsolutePath().contains(File.separator))
            {
                // At the root getParentFile returns null, which ends the search without finding
                // the file.
                File parentFile = directoryFile.getAbsoluteFile().getParentFile();
                if (parentFile == null)
                {
                    break;
                }
                directoryFile = parentFile;
                corePropertiesFile = new File(directoryFile + File.separator + corePropertiesName);
            }

            // we found it, so load it into memory
            if (corePropertiesFile.exists())
            {
                // Read or parse failures are swallowed, so the result may be empty or partly
                // loaded.
                try (FileInputStream inputStream = new FileInputStream(corePropertiesFile))
                {
                    p.load(inputStream);
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
        return p;
    }
    
}
