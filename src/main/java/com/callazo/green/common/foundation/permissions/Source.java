package com.callazo.green.common.foundation.permissions;

import com.callazo.green.builderutils.foundation.serialize.SourceType;

/**
 * Something that is the source of a protected file: a control program, a view, a bundle.
 */
public interface Source
{
    /**
     * The kind of this source, as a plain type tag.
     */
    public SourceType getSourceType();
}
