package com.callazo.green.modulesupport.context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The context for beans of modules without a descriptor of their own. Its @Configuration classes
 * are listed, one fully qualified name a line ('#' starts a comment), in the class-path resource
 * {@value #CONFIGURATIONS} beside this class. Listed classes that are not on the class path are
 * left out.
 */
public class DefaultModuleContext implements ModuleContextDescriptor
{
    public static final String CONFIGURATIONS = "default-context.list";

    @Override
    public Package getPackage()
    {
        // Null: this context serves no single package, only modules that have no descriptor of
        // their own.
        return null;
    }

    @Override
    public Class<?>[] getConfigClasses()
    {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // The name has no leading '/', so it is looked up in this class's own package.
        try (InputStream in = DefaultModuleContext.class.getResourceAsStream(CONFIGURATIONS))
        {
            // If the list is missing, the result is an empty array rather than an error.
            if (in != null)
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    int hash = line.indexOf('#');
                    // Text from the first '#' on is dropped and the rest trimmed, so "  a.b.Conf #
                    // note" gives "a.b.Conf". Blank and comment-only lines are skipped.
                    String name = (hash >= 0 ? line.substring(0, hash) : line).trim();
                    if (name.isEmpty())
                        continue;
                    try
                    {
                        // False: the class is loaded, but its static initialisers do not run here.
                        // LinkageError is caught too, so a class whose own dependencies are
                        // missing is skipped like an absent one.
                        classes.add(Class.forName(name, false, DefaultModuleContext.class.getClassLoader()));
                    }
                    catch (ClassNotFoundException | LinkageError e)
                    {
                        // part not in this build
                    }
                }
            }
        }
        catch (IOException e)
        {
            // The interface declares no checked exceptions, so a read failure becomes unchecked.
            throw new IllegalStateException("Cannot read " + CONFIGURATIONS, e);
        }
        return classes.toArray(new Class<?>[0]);
    }
}
