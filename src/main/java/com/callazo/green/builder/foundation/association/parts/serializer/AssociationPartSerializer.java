/*
 * Contract for one kind of association part: writing it onto the association element, writing it
 * under an image element, and reading it back from an association element. A null result from
 * reading means no part of this kind could be built.
 */
package com.callazo.green.builder.foundation.association.parts.serializer;

import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.view.GraphicView;

import java.util.Locale;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AssociationPartSerializer<Type extends AssociationPart> {
    void serializeOutToPrimaryAssociation(@NotNull Element associationElement, @NotNull SerializationInfo serializationInfo, @NotNull Type part, @NotNull ImageAssociationWithNode association);

    /**
     * Receives the same part and association as the primary write; the variable-color serializer,
     * for one, writes nothing here.
     */
    void serializeOutToImageElement(@NotNull Element parentElement, @NotNull SerializationInfo serializationInfo, @NotNull Type part, @NotNull ImageAssociationWithNode association);

    @Nullable Type serializeInFromAssociationElement(@NotNull Element associationElement, @NotNull GraphicView currentView, @NotNull Locale currentLocale);
}
