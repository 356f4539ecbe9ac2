package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.MicroblockType;
import org.jetbrains.annotations.NotNull;

/**
 * The type of a microblock as add-ons see it: its type id and its display name in the user's
 * language.
 */
public class MicroblockTypeImpl implements MicroblockType
{
    private final Context context;
    private final String id;
    private final String displayNameKey;

    public MicroblockTypeImpl(@NotNull Context context, @NotNull String id, String displayNameKey)
    {
        this.context = context;
        this.id = id;
        this.displayNameKey = displayNameKey;
    }

    /**
     * Falls back to the id when the type has no display name key.
     */
    @NotNull
    public String getDisplayName()
    {
        // Also falls back to the id when the user language has no text for the key, so the name is
        // never null.
        if (displayNameKey == null)
            return id;
        String text = context.getUserLanguageInfo().getText(displayNameKey);
        return text == null ? id : text;
    }

    @NotNull
    public String getId()
    {
        return id;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and hash go by id only, so two types with the same id but different display
        // name keys are equal.
        return o instanceof MicroblockTypeImpl && ((MicroblockTypeImpl) o).id.equals(id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
