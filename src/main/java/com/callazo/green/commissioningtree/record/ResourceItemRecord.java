/*
 * Describes a file or folder by name and full path. Jackson writes the modification date as a
 * string rather than as an array or number.
 */
package com.callazo.green.commissioningtree.record;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;

public class ResourceItemRecord {
    public String name;
    public String fullPath;
    public boolean isFolder;
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public LocalDateTime modificationDate;
}
