/*
 * Director for variable colors that supplies only the idref attribute name and the element name.
 * Storage and serialization are left entirely to TraitDirectorAbstract.
 */
package com.callazo.green.builder.foundation.entities.traits.conditional;

import com.callazo.green.builder.foundation.entities.traits.TraitDirectorAbstract;

public class VariableColorsDirector extends TraitDirectorAbstract
{
    public VariableColorsDirector()
    {
        super(
            "variable-color-idref", "variable-color"

        );
    }
}
