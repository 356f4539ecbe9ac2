package com.callazo.green.common.foundation.permissions;

import java.util.Date;

/**
 * A permissions key: lets its holder act as the author it names until it expires. A super key
 * opens files of any author.
 */
public class Key
{
    private final PermissionsId permissionsId;
    private final Date expiration;
    private final boolean superKey;

    /**
     * @param expiration end of validity, null for none
     */
    public Key(PermissionsId permissionsId, Date expiration, boolean superKey)
    {
        this.permissionsId = permissionsId;
        this.expiration = expiration;
        this.superKey = superKey;
    }

    public PermissionsId getPermissionsId()
    {
        return permissionsId;
    }

    public Date getExpiration()
    {
        return expiration;
    }

    public boolean isSuperKey()
    {
        return superKey;
    }

    public boolean hasExpired()
    {
        return expiration != null && expiration.before(new Date());
    }

    /**
     * @return whether the key is valid and opens files of the marker's author
     */
    public boolean opens(TemplateMarker marker)
    {
        return !hasExpired() && (superKey || permissionsId.equals(marker.getAuthorId()));
    }
}
