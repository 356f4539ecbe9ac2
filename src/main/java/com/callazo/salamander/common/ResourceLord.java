package com.callazo.salamander.common;

import com.callazo.salamander.foundation.connection.SalConnectionType;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.SalTypeToLoad;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * <p>
 * ResourceLord has knowledge of the properties/configurations for the Salamander web application.
 * </p>
 */
public class ResourceLord
{
    /**
     * Gets the path for the temp folder.
     * @return      path is returned. ie. xyz:{path}
     */
    public static String getTemporaryFolder()
    {
        return ResourceLord.getPropertyValue("data.temp");
    }
    /**
     * Gets the URL equivalent path for the temp folder
     * @return      path is returned here. ie. http://a.b.c.d/temp/xyz/
     */
    public static String getTempUrl()
    {
        return ResourceLord.getPropertyValue("data.temp.url");
    }

    /**
     * Gets property value.
     * @param key   HashTable key (property key)
     * @return      property value
     */
    private static String getPropertyValue(final String key)
    {
        String value = null;

        try
        {
            // The file is read again on every lookup, so edits to salamander.properties apply
            // without a restart.
            final String propertiesPath =
                    SalamanderServiceProvider.instance().provide().getPropertiesDirectory()
                            .getPath() +
                            File.separator + "salamander.properties";
            // This key is answered from the computed location alone and never opens the file, so
            // it still works when the file is absent.
            if (key.equals("properties.path"))
                return propertiesPath;
            File propertiesFile = new File(propertiesPath);

            try (FileInputStream inFile = new FileInputStream(propertiesFile))
            {
                Properties properties = new Properties();

                properties.load(inFile);

                // A missing key makes evaluateProperty throw on null; the catch below turns that
                // into a null result.
                value = evaluateProperty(properties.getProperty(key), properties);
            }
        } catch (Exception ignored)
        { } // ignore the exception & return null value as a result
        // Null means the key is missing or the directory or file could not be read; callers must
        // handle it.
        return value;
    }

    public static void setPropertyValue(final String key, final String value)
    {
        try
        {
            Properties properties    = System.getProperties();
            // The file location comes from the "properties.path" system property, not from the
            // service provider used by getPropertyValue.
            final String propertiesPath = properties.getProperty("properties.path");
            File   propertiesFile   = new File(propertiesPath);

            //after init, set the requested key values
            try (FileInputStream inFile = new FileInputStream(propertiesFile))
            {
                // Entries are loaded into the JVM-wide system properties, so they become visible
                // to the whole process.
                properties.load(inFile);
            }

            // The new value is kept only in the system properties and never written back to the
            // file.
            properties.setProperty(key, value);

        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * Evaluates the property.
     * @param value         property value (useful for duplicate lookup contents or finding delimiters)
     * @param properties    properties class (for key lookup)
     * @return              evaluated property
     */
    private static String evaluateProperty(String value, Properties properties)
    {
        // Only the first '{' and the first '}' are used on each pass, one placeholder per call.
        final int begIndex = value.indexOf('{');
        final int endIndex = value.indexOf('}');

        // Both braces must be present, or the value is returned unchanged.
        if((begIndex > -1) && (endIndex > -1))
        {
            final String newKey = value.substring(begIndex + 1, endIndex);
            final String newValue = properties.getProperty(newKey);

            String leading = "";
            String trailing = "";
            if (begIndex > 0)
                leading = value.substring(0, begIndex-1);
            if (endIndex < value.length()-1)
                trailing = value.substring(endIndex + 1, value.length());
            value = leading + newValue + trailing;
            // The call recurses while braces remain, so nested references resolve; a key that
            // refers back to itself never terminates.
            if (value.indexOf('{') > -1 && value.indexOf('}') > -1)
                value = evaluateProperty(value, properties);
        }

        return value;
    }

    /**
     * Gets the path for the CtrlSpecBuilder/PackageBuilder guest data folder.
     * @return      path is returned. ie. xyz:{path}
     */
    public static String getCtrlSpecBuilderGuestPath()
    {
        return ResourceLord.getPropertyValue("ctrlspecbuilder.guestdata");
    }

    /**
     * Gets the path for the CtrlSpecBuilder/PackageBuilder user data folder.
     * @return      path is returned. ie. xyz:{path}
     */
    public static String getCtrlSpecBuilderUserPath()
    {
        return ResourceLord.getPropertyValue("ctrlspecbuilder.userdata");
    }

    /**
     * Gets the enumerated SalsToLoad value.
     * @return          SalTypeToLoad is returned
     */
    public static SalTypeToLoad getSalTypesToLoad()
    {
        // valueOf throws if the entry is missing or does not exactly match a constant name.
        return SalTypeToLoad.valueOf(ResourceLord.getPropertyValue("salamander.connection.salsToLoad"));
    }

    /**
     * Gets the qualifying path for the properties and plugins folders of the Salamander installation
     * @return          path for properties and plugins folders is returned.
     */
    public static String getPropertiesPath()
    {
        return ResourceLord.getPropertyValue("properties.path");
    }

    public static int getDBPort()
    {
        // Returns a fixed port and ignores the properties file.
        return 5432;
    }

    public static String getDBAddress(final Sal sal)
    {
        // The key is built per database, e.g. "dbconnection.<databaseName>.dbAddress".
        return ResourceLord.getPropertyValue("dbconnection."+sal.getDatabaseName()+".dbAddress");
    }

    public static SalConnectionType getConnectionType()
    {
        return SalConnectionType.getType(ResourceLord.getPropertyValue("salamander.connection.type"));
    }
}
