/*
 * Maps an access specifier's access method to a FieldAccess implementation, and returns one
 * instance per kind that is created lazily and reused for the life of the factory. getFieldAccess
 * reads the method enum and picks a private getter. Each getter builds its object on first use
 * with the session it is given, then returns that same object. The constructor's session is
 * consulted only for its prefresh flag, so a cached instance keeps whichever session it was first
 * built with.
 */
package com.callazo.green.core.field;

import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.data.AccessSpecifier;

public class FieldAccessFactory
{
    /**
     * Session whose prefresh flag decides BFILE routing; it is also the session passed to every
     * access object created through getFieldAccess.
     */
    FieldDataSession fds = null;
    /**
     * Each of these fields holds one cached access object, is null until its getter first runs,
     * and is never reset.
     */
    FieldAccess cmnetFileFieldAccess = null;
    FieldAccess cmnetSpecialFieldAccess = null;
    FieldAccess bacnetFileFieldAccess = null;
    FieldAccess bacnetPropFieldAccess = null;
    FieldAccess ccnHandshakeFieldAccess = null;
    FieldAccess bacnetGen5FieldAccess = null;

    public FieldAccessFactory(FieldDataSession fds)
    {
        this.fds = fds;
    }

    /**
     *  given an access specifier get the desired field access method.  The
     *  specifier will indicate which type of access to a field object
     *
     * @param access the access specifier describing the field object
     * @return the field access for the specifier's access method
     */
    public FieldAccess getFieldAccess(AccessSpecifier access) throws FieldAccessException
    {
        AccessMethod method = access.getMethodAsEnum();
        // BFILE has two targets; any method not matched by a branch, including a null enum, ends
        // in the FieldAccessException at the bottom.
        if (method == AccessMethod.ACCESS_METHOD_BFILE)
        {
            //if we are doing prefresh and this access needs it, go through a CCN handshake
            if(fds.getUsePrefresh()
               && access.getNeedsPreFresh())
            {
                return getCcnHandshakeFieldAccess(fds);
            }
            else
            {
                return getBACnetFileFieldAccess(fds);
            }
        }
        else if((method == AccessMethod.ACCESS_METHOD_BOBJ)||(method == AccessMethod.ACCESS_METHOD_BPROP))
        {
            return getBACnetPropFieldAccess(fds);
        }
        else if (method == AccessMethod.ACCESS_METHOD_CMNET)
        {
            return getCMnetFileFieldAccess(fds);
        }
		else if (method == AccessMethod.ACCESS_METHOD_CMEM)
        {
            return getCMnetSpecialFieldAccess(fds);
        }
        else if (method == AccessMethod.ACCESS_METHOD_GEN5)
        {
            return getBACnetGen5FieldAccess(fds);
        }
        else{
                throw new FieldAccessException("Unknown access method.  No field access supported for " + method);
            }

    }

    /**
     * Returns the same cached object that a BFILE specifier without prefresh would get.
     */
    protected FieldAccess getBACnetFieldAccess(FieldDataSession fds)
    {
        return getBACnetFileFieldAccess(fds);
    }

    private FieldAccess getCcnHandshakeFieldAccess(FieldDataSession fds)
    {
        // The fds argument matters only on this first call; later calls return the stored object
        // whatever session they pass.
        if(FieldAccessFactory.this.ccnHandshakeFieldAccess == null)
        {
            ccnHandshakeFieldAccess = new CcnHandshakeFieldAccess(fds);
        }
        return ccnHandshakeFieldAccess;
    }

    private FieldAccess getBACnetFileFieldAccess(FieldDataSession fds)
    {
        if(FieldAccessFactory.this.bacnetFileFieldAccess == null)
        {
            bacnetFileFieldAccess = new BACnetFileFieldAccess(fds);
        }
        return bacnetFileFieldAccess;
    }

    private FieldAccess getBACnetPropFieldAccess(FieldDataSession fds)
    {
        if(FieldAccessFactory.this.bacnetPropFieldAccess == null)
        {
            bacnetPropFieldAccess = new BACnetPropFieldAccess(fds);
        }
        return bacnetPropFieldAccess;
    }

    private FieldAccess getCMnetFileFieldAccess(FieldDataSession fds)
    {
        if(FieldAccessFactory.this.cmnetFileFieldAccess == null)
        {
            cmnetFileFieldAccess = new CMnetFileFieldAccess(fds);
        }
        return cmnetFileFieldAccess;
    }

      private FieldAccess getCMnetSpecialFieldAccess(FieldDataSession fds)
    {
        if(FieldAccessFactory.this.cmnetSpecialFieldAccess == null)
        {
            cmnetSpecialFieldAccess = new CMnetSpecialFieldAccess(fds);
        }
        return cmnetSpecialFieldAccess;
    }

    private FieldAccess getBACnetGen5FieldAccess(FieldDataSession fds)
    {
        if(FieldAccessFactory.this.bacnetGen5FieldAccess == null)
        {
            bacnetGen5FieldAccess = new BACnetGen5FieldAccess(fds);
        }
        return bacnetGen5FieldAccess;
    }
}
