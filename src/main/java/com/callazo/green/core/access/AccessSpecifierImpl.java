/*
 * Parses an access string of the form "type,...;method,..." into two parts, an AccessTypeSpecifier
 * describing the data and an AccessMethodSpecifier describing how it is reached, and forwards
 * nearly every getter to one of them. The constructor runs fromString, which picks a concrete
 * class for each half from its first token and then hands that part's remaining comma tokens to
 * the chosen object's own fromString. When the owner node carries the CACHE_ACCESS attribute,
 * cached method variants are built instead of the direct ones. Parse failures do not propagate;
 * they set the invalid flag, and an empty string on some Gen5 devices also sets the empty flag.
 */
package com.callazo.green.core.access;

import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5PropertyId;
import com.callazo.green.core.comm.gen5.Gen5Type;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.CachedBACnetPropAccessMethodImpl;
import com.callazo.green.core.field.CachedGen5PropAccessMethodImpl;

import java.util.Optional;
import java.util.StringTokenizer;

public class AccessSpecifierImpl implements AccessSpecifier
{
    private static final CJTrace trace = new CJTrace(AccessSpecifierImpl.class);

    private static final String ACCESS_TYPE_GEN5 = CommUtility.ACCESS_TYPE_GEN5.toString();

    /**
     * Node whose access string this is; null when built with the boolean constructor, which
     * disables the cached-method branches and passes null to PropAccessType.
     */
    private CoreNode owner;
    private boolean needsPreFresh = false;
    /**
     * Set by any parse failure or unknown method keyword; cleared only by updateMethod.
     */
    private boolean invalid = false;
    /**
     * Set only for an empty access string on a Gen5 device whose model resolved and is not "ofvi";
     * invalid is still set in that case.
     */
    private boolean empty = false;

    /**
     * Null when parsing stopped before a method was built, such as the "gen5;sub" early return, an
     * unknown method keyword or an exception.
     */
    private AccessMethodSpecifier myMethod;

    /**
     * Null when the type keyword was not recognised or parsing failed before the type was chosen.
     */
    private AccessTypeSpecifier myType;

    /**
     * Returns the owning node.
     * @return CoreNode
     */
    public CoreNode getOwner()
    {
        return owner;
    }

    public CoreNode getPropertyGroupOwner()
    {
        return myType.getPropertyGroupOwner(owner);
    }

    public AccessTypeSpecifier getAccessTypeSpec()
    {
        return myType;
    }

    public AccessMethodSpecifier getAccessMethodSpec()
    {
        return myMethod;
    }

    public String getType()
    {
        // Unlike getSize and most other forwarders, this tolerates an unparsed type part and
        // returns an empty string.
        if( myType == null )
        {
            return ""; //$NON-NLS-1$
        }

        return myType.getType();
    }

    public AccessType getTypeAsEnum()
    {
        return (myType != null)? myType.getTypeAsEnum() : null;
    }

    public int getSize()
    {
        // Requires a parsed type part; myType is dereferenced without a null check, so this throws
        // if myType is null.
        return myType.getSize();
    }

    public String getEncoding()
    {
        return myType.getEncoding();
    }

    public Encoding getEncodingAsEnum()
    {
        return myType.getEncodingAsEnum();
    }

    public int getPad()
    {
        return myType.getPad();
    }

    public int getSkip()
    {
        return myType.getSkip();
    }

    public int getPosition()
    {
        return myType.getPosition();
    }

    public int getProperty()
    {
        return myType.getProperty();
    }

    /**
     * gets the index of the property value
     * @return int
     */
    public int getIndex()
    {
        return myType.getIndex();
    }

    public int getContext()
    {
        if( myType == null )
        {
            // -1 marks the absence of a type part, as in getOptional below.
            return -1;
        }
        return myType.getContext();
    }

    public int getOptional()
    {
        if( myType == null )
        {
            return -1;
        }
        return myType.getOptional();
    }

    /**
     * Returns the priority.
     */
    public int getPriority()
    {
        return myType.getPriority();
    }
    
    public int getPropSize()
    {
        return myType.getPropSize();
    }

    public String getMethod()
    {
        if( myMethod == null )
        {
            return ""; //$NON-NLS-1$
        }
        // Every getter below besides this one requires myMethod to be set; only getMethod has a
        // null guard.
        return myMethod.getMethod();
    }

    public AccessMethod getMethodAsEnum()
    {
        return myMethod.getMethodAsEnum();
    }

    public int getOffset()
    {
        return myMethod.getOffset();
    }

    public String getObject()
    {
        return myMethod.getObject();
    }

    /**
     * gets the device
     * @return String
     */
    public String getDevice()
    {
        return myMethod.getDevice();
    }

    /**
     * gets the device id
     * @return int
     */
    public int getDeviceAsInt()
    {
        return myMethod.getDeviceAsInt();
    }

    /**
     * gets the object id
     * @return int
     */
    public int getObjectAsInt()
    {
        return myMethod.getObjectAsInt();
    }

    public int getSite()
    {
        return myMethod.getSite();
    }

    public int getGcm()
    {
        return myMethod.getGcm();
    }

    public int getCm()
    {
        return myMethod.getCm();
    }

    public int getFb()
    {
        return myMethod.getFb();
    }

    public boolean isExec3()
    {
        return myMethod.isExec3();
    }

    public boolean getNeedsPreFresh()
    {
        return needsPreFresh;
    }

    public void setIndex( int index )
    {
        myType.setIndex(index);
    }

    /**
     * With no owner, needsPreFresh comes from the caller and the plain method classes are always
     * chosen.
     */
    public AccessSpecifierImpl(boolean needsPreFresh, String accessString)
    {
        this.needsPreFresh = needsPreFresh;
        fromString(accessString);
    }

    public AccessSpecifierImpl(CoreNode owner, String accessString )
    {
        // The owner must be assigned before fromString, because parsing reads its CACHE_ACCESS
        // attribute and passes it to the type and method objects.
        this.owner = owner;
        if (owner != null)
            needsPreFresh = owner.getNeedsPreFresh();
        fromString(accessString);
    }

    /**
     * Requires a non-null owner, since the new specifier is pushed back to it with setAccess; it
     * also clears the invalid flag whatever the earlier parse result was.
     */
    public void updateMethod( AccessMethodSpecifier method )
    {
        invalid = false;
        myMethod = method;

        owner.setAccess(this);
    }

    // expected format: type,...;method,...
    /**
     * initializes object from string representation
     * @param accessString String
     */
    private void fromString( String accessString )
    {
        try
        {
            // Only the first two ';' segments are read; a string without a second segment throws
            // NoSuchElementException, handled by the Throwable catch.
            StringTokenizer tokens = new StringTokenizer(accessString, ";"); //$NON-NLS-1$

            // parse type info
            String dataInfo = tokens.nextToken();
            // parse the access information
            String accessInfo = tokens.nextToken();

            StringTokenizer dataTokens = new StringTokenizer(dataInfo, ",");  //$NON-NLS-1$
            StringTokenizer accessTokens = new StringTokenizer(accessInfo, ","); //$NON-NLS-1$

            // parse the data info
            String type = dataTokens.nextToken();
            // These six keywords share FileAccessType and map through AccessType.fromString; for
            // example "par,..." yields a FileAccessType for ACCESS_TYPE_PAR.
            if( type.equals("par") || type.equals("stat") || //$NON-NLS-1$ //$NON-NLS-2$
                type.equals("ospc") || type.equals("ispc") ||  //$NON-NLS-1$ //$NON-NLS-2$
                type.equals("core") || type.equals("base") ) //$NON-NLS-1$ //$NON-NLS-2$
            {
                myType = new FileAccessType(AccessType.fromString(type));
            }
            else if( type.equals("prop") )  //$NON-NLS-1$
            {
                myType = new PropAccessType(owner);
            }
            else if( type.equals("g5prop") )  //$NON-NLS-1$
            {
                myType = new Gen5AccessType();
            }
            else if( type.equals("g5list") )  //$NON-NLS-1$
            {
                myType = new Gen5AccessType( AccessType.ACCESS_TYPE_G5LIST );
            }
            else if( type.equals("bit") )  //$NON-NLS-1$
            {
                myType = new BitAccessType();
            }
            else if( type.equals("field") )  //$NON-NLS-1$
            {
                myType = new FieldAccessType();
            }
            else if( type.equals("obj") ) //$NON-NLS-1$
            {
                myType = new ObjAccessType();
            }
            else if( type.equals("special") ) //$NON-NLS-1$
            {
                myType = new SpecialAccessType();
            }
            else if ("gen5;sub".equals(accessString)) { //$NON-NLS-1$
                // no need to report an error for this case
                return;
            }
            else
            {
                // An unknown type keyword throws here and lands in the
                // InvalidAccessSpecifierException catch below, so it only marks the specifier
                // invalid.
                String msg = "Invalid type: " + type + " on node: " + owner + " Access String=" + accessString; //$NON-NLS-1$ //$NON-NLS-2$
                if(trace.on) trace.error(msg);
                throw new InvalidAccessSpecifierException(msg);
            }
            // Consumes the rest of the type segment's comma tokens; the type object is chosen
            // before this so it knows which fields to expect.
            myType.fromString(dataTokens);

            // parse the access method
            String method = accessTokens.nextToken();
            if( method.equals("bfile") ) //$NON-NLS-1$
            {
                if (owner != null && owner.hasAttribute(CoreNode.CACHE_ACCESS))
                    myMethod = new CachedBACnetAccessMethodImpl(owner, owner.getAttribute(CoreNode.CACHE_ACCESS, ""), myType.getTypeAsEnum());
                else
                    myMethod = new BACnetFileMethod(owner, myType.getTypeAsEnum());
            }
            else if ( ACCESS_TYPE_GEN5.equalsIgnoreCase(method) )
            {
                if (owner != null && owner.hasAttribute(CoreNode.CACHE_ACCESS))
                    myMethod = new CachedGen5PropAccessMethodImpl(owner, owner.getAttribute(CoreNode.CACHE_ACCESS, ""));
                else
                    myMethod = new Gen5Method(owner, AccessMethod.fromString(method));
            }
            else if( method.equals("bobj") || method.equals("bprop") ) //$NON-NLS-1$ //$NON-NLS-2$
            {
                if (owner != null && owner.hasAttribute(CoreNode.CACHE_ACCESS))
                    myMethod = new CachedBACnetPropAccessMethodImpl(owner, owner.getAttribute(CoreNode.CACHE_ACCESS, ""), AccessMethod.fromString(method), myType.getTypeAsEnum());
                else
                   myMethod = new BACnetMethod(owner, AccessMethod.fromString(method), myType.getTypeAsEnum());
            }
            else if( method.equals("sub") ) //$NON-NLS-1$
            {
                myMethod = new SubMethod();
            }
            else if( method.equals("cmnet") ) //$NON-NLS-1$
            {
                if (owner != null && owner.hasAttribute(CoreNode.CACHE_ACCESS))
                    myMethod = new CachedCmnetAccessMethod(owner, owner.getAttribute(CoreNode.CACHE_ACCESS, ""));
                else
                    myMethod = new CMnetFileAccessMethod(owner);
            }
            else if( method.equals("cmem") ) //$NON-NLS-1$
            {
                myMethod = new CMnetMemAccessMethod(owner);
            }
            else
            {
                // An unknown method does not throw; it sets invalid and skips method parsing, so
                // myType stays populated while myMethod stays null.
                if (trace.verbose) trace.error("Invalid method: " + method + " on node: " + owner + " Access String=" + accessString); //$NON-NLS-1$
                invalid = true;
            }
            if( !invalid )
                myMethod.fromString(accessTokens);
        }
        catch( InvalidAccessSpecifierException ex )
        {
            if(trace.detail) trace.error("Invalid access specifier: " + accessString + " node: " + owner + " Exception: ", ex); //$NON-NLS-1$
            invalid = true;
        }
        catch( Throwable t)
        {
            // An empty string reaches this catch because the first nextToken call throws.
            if (accessString.isEmpty()) {
                // Special case - an empty specifier on a Gen5 device whose model is known and not OFVI
                Optional<String> modelNameOptional = AccessSpecifier.getGen5DeviceModelName(owner, null, "Could Not Determine");
                if (modelNameOptional.isPresent()) {
                    String modelName = modelNameOptional.get();
                    // The default passed to getGen5DeviceModelName is compared back here to detect
                    // that no model name was found.
                    if (!modelName.equals("Could Not Determine") && !modelName.equalsIgnoreCase("ofvi")) {
                        if (trace.detail)
                            trace.info("Empty access specifier for " + owner);
                        empty = true;
                    }
                }
            }
            // PARSING EXCEPTION
            if(trace.detail) trace.error("Parsing of AccessSpecifier failed for: " + accessString + " node: " + owner + " Exception: ", t); //$NON-NLS-1$ //$NON-NLS-2$
            invalid = true;
        }
    }

	/**
	 * Rebuilds "type;method" from the two parts, writing "?" for a missing part, so an invalid
	 * specifier still prints.
	 */
	public String toString()
    {
        StringBuffer result = new StringBuffer();
        if( myType == null )
             result.append("?"); //$NON-NLS-1$
        else result.append(myType.toString());

        result.append(";"); //$NON-NLS-1$

        if( myMethod == null )
             result.append("?"); //$NON-NLS-1$
        else result.append(myMethod.toString());

        return result.toString();
    }

    public boolean isInvalid()
    {
        return invalid;
    }

    public boolean isEmpty()
    {
        return empty;
    }

	public Gen5PropertyGroupPath getPropertyGroupPath(Gen5Type type)
    {
        return myType.getPropertyGroupPath(owner,type);
    }


    public Gen5PropertyId getGen5PropertyId(Gen5Type type)
    {
        return myType.getGen5PropertyId(owner,type);
    }



    /**
     * True only when the type part exists and is g5prop or g5list.
     */
    public boolean isGen5AccessType()
    {
        AccessTypeSpecifier accessTypeSpec = getAccessTypeSpec();
        return (accessTypeSpec != null &&
                (accessTypeSpec.isType(AccessType.ACCESS_TYPE_G5PROP)
                            ||
                 accessTypeSpec.isType(AccessType.ACCESS_TYPE_G5LIST)));
    }
}
