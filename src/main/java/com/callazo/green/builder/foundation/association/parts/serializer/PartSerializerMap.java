/*
 * Dispatches serialization of association parts to one serializer per part type. The constructor
 * builds serializers for oval, label, navigation-region and variable-color parts, and they share
 * the given factory and navigation helpers. Writing looks up the serializer by the part's own type
 * and does nothing when none is registered. Reading asks every registered serializer to parse the
 * same association element and keeps each non-null part it returns.
 */
package com.callazo.green.builder.foundation.association.parts.serializer;

import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.association.parts.AssociationPartFactory;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.builder.foundation.association.parts.label.LabelAssociationPartSerializer;
import com.callazo.green.builder.foundation.association.parts.navigation.NavigationRegionAssociationPartSerializer;
import com.callazo.green.builder.foundation.association.parts.navigation.SingleNavigationRegionSerializer;
import com.callazo.green.builder.foundation.association.parts.oval.OvalAssociationPartSerializer;
import com.callazo.green.builder.foundation.association.parts.oval.OvalNavigationRegionGenerator;
import com.callazo.green.builder.foundation.association.parts.variablecolor.VariableColorAssociationPartSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class PartSerializerMap {
    /**
     * The raw serializer type lets any AssociationPart be passed in; the match between a part and
     * its serializer rests on the PartType key and is checked only at run time.
     */
    private HashMap<PartType, AssociationPartSerializer> typeToSerializerMap = new HashMap<>();

    /**
     * One single-navigation-region serializer is shared by the oval and navigation-region
     * serializers, so both handle regions the same way.
     */
    public PartSerializerMap(AssociationPartFactory associationPartFactory, SingleNavigationRegionSerializer singleNavigationRegionSerializer, OvalNavigationRegionGenerator ovalNavigationRegionGenerator) {
        typeToSerializerMap.put(PartType.Oval, new OvalAssociationPartSerializer(associationPartFactory, singleNavigationRegionSerializer, ovalNavigationRegionGenerator));
        typeToSerializerMap.put(PartType.Label, new LabelAssociationPartSerializer(associationPartFactory));
        typeToSerializerMap.put(PartType.NavigationRegion, new NavigationRegionAssociationPartSerializer(associationPartFactory, singleNavigationRegionSerializer));
        typeToSerializerMap.put(PartType.VariableColor, new VariableColorAssociationPartSerializer(associationPartFactory));
    }

    public void serializeOutToPrimaryAssociation(@NotNull Element associationElement, @NotNull SerializationInfo serializationInfo, @NotNull AssociationPart part, @NotNull ImageAssociationWithNode association) {
        AssociationPartSerializer serializer = typeToSerializerMap.get(part.getType());
        // A type with no registered serializer is skipped silently, so such a part is left out of
        // the output.
        if (serializer != null) {
            serializer.serializeOutToPrimaryAssociation(associationElement, serializationInfo, part, association);
        }
    }

    public void serializeOutToImageElement(Element parentElement, @NotNull SerializationInfo serializationInfo, @NotNull AssociationPart part, ImageAssociationWithNode association) {
        AssociationPartSerializer serializer = typeToSerializerMap.get(part.getType());
        // A missing serializer again means nothing is written under the image element.
        if (serializer != null) {
            serializer.serializeOutToImageElement(parentElement, serializationInfo, part, association);
        }
    }

    @NotNull
    public List<AssociationPart> serializeInFromAssociationElement(@NotNull Element associationElement, @NotNull GraphicView currentView, @NotNull Locale currentLocale) {
        // Each serializer sees the whole element and decides for itself whether its part is
        // present; nulls are dropped. The list may be empty, and its order follows HashMap
        // iteration over the PartType keys, not the order of registration in the constructor.
        return typeToSerializerMap.values().stream().map(serializer -> serializer.serializeInFromAssociationElement(associationElement, currentView, currentLocale)).filter(part -> part != null).collect(Collectors.toList());
    }

}
