package com.callazo.green.common.foundation.permissions;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A permissions key: lets its holder act as the author it names until it expires. A super key
 * opens files of any author.
 */
public class Key
{
    private final PermissionsId permissionsId;
    private final Date expiration;
    private final boolean superKey;
    private final File file;
    private final String notes;
    private final List<PermissionsId> allowIds;

    /**
     * @param expiration end of validity, null for none
     */
    public Key(PermissionsId permissionsId, Date expiration, boolean superKey)
    {
        // A key made in memory has no file, so getName falls back to the author id; it has empty
        // notes and an empty allow list.
        this(null, permissionsId, expiration, superKey, "", Collections.<PermissionsId>emptyList());
    }

    /**
     * @param file the key file it was read from
     * @param allowIds the licence holders that may use the key; empty for any
     */
    public Key(File file, PermissionsId permissionsId, Date expiration, boolean superKey, String notes, List<PermissionsId> allowIds)
    {
        this.file = file;
        this.permissionsId = permissionsId;
        this.expiration = expiration;
        this.superKey = superKey;
        this.notes = notes == null ? "" : notes;
        // Wrapped rather than copied, so later changes through the caller's list still show; a
        // null list throws.
        this.allowIds = Collections.unmodifiableList(allowIds);
    }

    public File getFile()
    {
        return file;
    }

    /**
     * @return the key file's name, else the author id
     */
    public String getName()
    {
        return file != null ? file.getName() : permissionsId.getId();
    }

    public String getNotes()
    {
        return notes;
    }

    /**
     * @return the author shown for the key; a super key names no author
     */
    public String getAuthorNameDisplay()
    {
        // An empty author id is also shown as protected, since there is no name to show.
        return superKey || permissionsId.isEmpty() ? "*protected*" : permissionsId.getId();
    }

    /**
     * @return the authors whose files the key opens
     */
    public List<PermissionsId> getOwnerIds()
    {
        return Collections.singletonList(permissionsId);
    }

    public List<PermissionsId> getAllowIds()
    {
        return allowIds;
    }

    /**
     * @return whether the key grants the operation: an unexpired key opens a file for every
     * operation
     */
    public boolean getPermissionsValue(PermissionsType type)
    {
        // The operation is ignored: validity alone decides.
        return !hasExpired();
    }

    public static boolean hasExpired(Key key)
    {
        return key.hasExpired();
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
        // A null expiration never expires; the check reads the current clock, so a held key can
        // expire later.
        return expiration != null && expiration.before(new Date());
    }

    /**
     * @return whether the key is valid and opens files of the marker's author
     */
    public boolean opens(TemplateMarker marker)
    {
        // && binds tighter than ||, so a valid super key opens any marker, and an empty id opens
        // none, even when the marker's author is empty too.
        return !hasExpired() && (superKey || !permissionsId.isEmpty() && permissionsId.equals(marker.getAuthorId()));
    }
}
