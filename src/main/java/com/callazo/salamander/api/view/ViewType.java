package com.callazo.salamander.api.view;

/**
 * The kinds of graphic the equipment builder can render. The constant names are the identifiers
 * used in SAL connection settings (preferred view type) and vendor mappings.
 */
public enum ViewType
{
    /**
     * Constant names are matched against identifiers, so renaming one changes which setting
     * selects it.
     */
    graphic,
    expressArea,
    bacview1,
    bacview2,
    equipmentTouch;

    /**
     * The type with the given identifier, ignoring case; graphic when the identifier is null,
     * blank or unknown.
     */
    public static ViewType getViewType(String identifier)
    {
        if (identifier != null)
        {
            // Surrounding blanks are ignored, e.g. " bacview1 " gives bacview1.
            String trimmed = identifier.trim();
            for (ViewType type : values())
            {
                if (type.name().equalsIgnoreCase(trimmed))
                    return type;
            }
        }
        return graphic;
    }
}
