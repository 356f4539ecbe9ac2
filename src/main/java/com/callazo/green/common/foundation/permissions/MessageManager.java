package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Texts telling the user why a permissions check failed. The LanguageInfo forms use the resource
 * key "permissions.denied." + operation, with the author as argument (plain text when the key is
 * missing); the Locale forms (for logs) are plain text.
 */
public class MessageManager
{
    private MessageManager()
    {
    }

    private static String getAuthor(Marker marker)
    {
        String author = marker.getAuthorName();
        if (author == null || author.length() == 0)
        {
            // Falls back from the name to the id to a fixed text, so the message always names
            // someone.
            author = marker.getAuthorId() == null || marker.getAuthorId().isEmpty() ? "unknown author" : marker.getAuthorId().getId();
        }
        return author;
    }

    private static String getOperation(PermissionsType type)
    {
        switch (type)
        {
            case PermitUpload: return "upload";
            case PermitDownload: return "download";
            case PermitSeeLogic: return "see the logic of";
            // PermitEdit, and any type not listed above, reads as "edit".
            default: return "edit";
        }
    }

    /**
     * @return the message for a file whose marker forbids the operation
     */
    public static String getPermissionDeniedMessage(Marker marker, PermissionsType type, LanguageInfo languageInfo)
    {
        // The author is the key's argument; a null languageInfo or a missing key gives the plain
        // text below.
        String text = languageInfo == null ? null : languageInfo.getText("permissions.denied." + type.name(), getAuthor(marker));
        if (text == null)
        {
            text = "Not permitted to " + getOperation(type) + " this file, permission is required from " + getAuthor(marker) + ".";
        }
        return text;
    }

    /**
     * @return the message for a device whose sources forbid the operation, naming their authors
     */
    public static String getPermissionDeniedMessage(SummaryMarker summaryMarker, PermissionsType type, Locale locale)
    {
        // A linked set keeps the authors in marker order and names each one once.
        Set<String> authors = new LinkedHashSet<String>();
        for (Marker marker : summaryMarker.getMarkers())
        {
            // Only authors whose markers forbid the operation are named.
            if (!Manager.isPermitted(type, marker))
            {
                authors.add(getAuthor(marker));
            }
        }
        if (authors.isEmpty())
        {
            // Nothing is forbidden, so the text says so instead of naming no one.
            return "Permitted to " + getOperation(type) + " the device.";
        }
        return "Not permitted to " + getOperation(type) + " the device, permission is required from " + String.join(", ", authors) + ".";
    }

    /**
     * @return the message for one conflict of a summary marker
     */
    public static String getPermissionsErrorMessage(PermissionsConflict conflict, Locale locale)
    {
        Marker marker = conflict.getMarker();
        if (conflict.getConflictType() == PermissionsConflict.ConflictType.VendorMismatch)
        {
            // A vendor mismatch carries no operation, so the vendors are named instead.
            return "The source by " + getAuthor(marker) + " is made for " + marker.getSupportedVendors() + ", which the device's drivers do not support.";
        }
        return "The source by " + getAuthor(marker) + " does not permit to " + getOperation(conflict.getPermissionsType()) + " it.";
    }
}
