/*
 * Builtin command that loads an Aspect class by simple name from one fixed package and reports
 * whether the current node's location carries it, printing the aspect data when it does. The node
 * is resolved to a Location inside a read action on the root system connection. With -children,
 * Location.find with an accept-all filter lists every matching aspect along with its location
 * name. A bad name exits with 1, a failed read with 2, and both found and not found exit with 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.util.Acceptors;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.directaccess.LocationReference;
import com.callazo.green.directaccess.LocationReferenceFactory;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Command that checks whether an Aspect is present at the current location, optionally including its children.
 */
@SuppressWarnings("unused")
public class  Hasaspect extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    /**
     * Only classes in this package can be named, because the user's argument is appended to it as
     * the simple class name.
     */
    private static final String DEFAULT_PACKAGE = "com.callazo.green.addonsupport.access.aspect.";
    static
    {
        info.commandNames = "hasaspect";
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;

        info.description = "See if an Aspect is present at the current location";
        info.usage = "hasaspect [<Aspect Type>] .......Tests the current location for " +DEFAULT_PACKAGE+"<Aspect Type>\r\n" +
                     "hasaspect [<Aspect Type>] -children ... Tests all children for the aspect as well \r\n";
    }
    public static final CoreProcInfo getProcInfo() { return info; }

    @Override
    public int builtinMain()
    {
        String aspectTypeName = nextStringArg( "");
        // -children is tested after the type name, so it has to follow the name on the command
        // line.
        boolean optionalExtendToChildren = nextStringArgIs( "-children");
        if(aspectTypeName.length() == 0)
            usageError();
        try
        {
            Class<? extends Aspect> aClass = classForName( aspectTypeName );
            // An empty Optional means not found; a present one holds text ready to print.
            Optional<String> aspectDescriptor = searchOrNot( aClass, optionalExtendToChildren );
            if(aspectDescriptor.isPresent())
            {
                stdout.println(currentNode.getReferenceName() + " has "+ aspectTypeName);
                stdout.println("Aspect Data:\n "+ aspectDescriptor.get());
            }
            else
            {
                stdout.println(currentNode.getReferenceName() + " does not have "+ aspectTypeName);
            }
            return 0;
        }
        catch ( IllegalArgumentException badAspectName)
        {
            stdout.println( badAspectName.getMessage());
            return 1;
        }
        catch ( ActionExecutionException | SystemException e)
        {
            stderr.println("Read Action Failure:" + e.getMessage());
            return 2;
        }
    }

    private Optional<String> searchOrNot( Class<? extends Aspect> aClass, boolean includeChildren ) throws SystemException, ActionExecutionException
    {
        if(includeChildren)
            return anyLocationHasAspect( aClass );
        else
            return locationHasAspect( aClass );
    }

    private Optional<String> anyLocationHasAspect( final Class<? extends Aspect> aspectType ) throws SystemException, ActionExecutionException
    {
        SystemConnection rootSystemConnection = DirectAccess.getDirectAccess().getRootSystemConnection();
        return rootSystemConnection.runReadAction( systemAccess ->
        {
            // The node is resolved against this read action's systemAccess, using the parent
            // process's current node.
            LocationReference locationReference = LocationReferenceFactory.fromNode( getParent().getCurrentNode() );
            @SuppressWarnings("unchecked")
            Location nodeLocation = locationReference.resolve(systemAccess);
            // Every aspect of the type that find returns is kept, since acceptAll filters nothing;
            // an empty collection becomes Optional.empty().
            Collection<? extends Aspect> locationsMatching = nodeLocation.find( aspectType, Acceptors.acceptAll() );
            if(locationsMatching.isEmpty())
                return Optional.empty();
            else
                return Optional.of( listOfLocations( locationsMatching, aspectType ));
        });
    }

    /**
     * Builds one line per aspect, in the form "location reference name - aspect toString", joined
     * by newlines; type.cast only checks each element against the requested type.
     */
    private String listOfLocations( Collection<? extends Aspect> locations, Class<? extends Aspect> type )
    {
        return locations.stream()
            .map( a->a.getLocation().getReferenceName()+ " - " + type.cast(a).toString() )
            .collect( Collectors.joining("\n"));
    }

    private Optional<String> locationHasAspect(final Class<? extends Aspect> aspectType) throws SystemException, ActionExecutionException
    {
        SystemConnection rootSystemConnection = DirectAccess.getDirectAccess().getRootSystemConnection();
        return rootSystemConnection.runReadAction( systemAccess ->
        {
            LocationReference locationReference = LocationReferenceFactory.fromNode( getParent().getCurrentNode() );
            Location nodeLocation = locationReference.resolve(systemAccess);
            // hasAspect is checked first, so getAspect is called only when the aspect is present.
            if(nodeLocation.hasAspect(aspectType))
                return Optional.of( nodeLocation.getAspect(aspectType).toString());
            else
                return Optional.empty();
        });
    }

    /**
     * Loads DEFAULT_PACKAGE plus the given name. Every failure is rethrown as
     * IllegalArgumentException, which builtinMain prints before exiting with 1.
     */
    private Class<? extends Aspect> classForName( String aspectTypeName ) throws IllegalArgumentException
    {
        try
        {
            Class<?> argClass = Class.forName( DEFAULT_PACKAGE + aspectTypeName );
            // A class that exists but does not implement Aspect is rejected here, before the
            // unchecked cast.
            if(!Aspect.class.isAssignableFrom( argClass))
                throw new IllegalArgumentException(aspectTypeName +" is does not implement Aspect");
            return (Class<? extends Aspect>) argClass;
        }
        catch ( ClassNotFoundException e )
        {
            throw new IllegalArgumentException( aspectTypeName +" not found.  (Addon Aspects not supported)");
        }
        catch ( ClassCastException e)
        {
            throw new IllegalArgumentException( aspectTypeName +" appears to not be an Aspect "+ e.getMessage());
        }
    }
}
