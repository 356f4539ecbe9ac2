package com.callazo.green.semantics.aspect;

import com.callazo.green.addonsupport.access.aspect.impl.AspectBase;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.semantics.SemanticException;
import com.callazo.green.semantics.SemanticsImpl;
import com.callazo.green.semantics.SemanticsProvider;
import com.callazo.green.semantics.SemanticsUtility;
import com.callazo.green.semantics.rules.SemanticRule;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.validation.PrivilegeDescriptor;
import com.callazo.green.semantics.validation.PrivilegeValidator;
import com.callazo.green.semantics.validation.SemanticValidationException;
import com.callazo.green.semantics.validation.TagCollectionValidatorImpl;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implementation of the {@link SemanticAspect} interface.
 */
public class SemanticAspectImpl extends AspectBase implements SemanticAspect {
    private final SemanticsProvider semanticsProvider;
    private final ExplicitLocationSemantics explicitLocationSemantics;
    private final ImplicitLocationSemantics implicitLocationSemantics;
    private final SemanticAspectBusinessLogic businessLogic;

    /**
     * Registers the class with the addon framework so it can be used during walks and searches.  Do not instantiate
     * this class directly.
     * @throws SemanticException if there was a problem initializing the semantics registry.
     */
    public SemanticAspectImpl() throws SemanticException {
        // This no-argument form only holds the registry; the per-location helpers are null, so tag
        // methods can only be used on instances produced by makeAspect or cloneFor.
        semanticsProvider = SemanticsImpl.getInstance().getSemanticsProvider();
        explicitLocationSemantics = null;
        implicitLocationSemantics = null;
        businessLogic = null;
    }

    /**
     * Constructor used by the framework to instantiate the class and populate it with the details required to
     * create an aspect object.
     * @param context security context in which the object is being instantiated.
     * @param location the location from which the aspect is being instantiated.
     * @param semanticsProvider contains the registry of tags and groups for the semantics of this location.
     */
    private SemanticAspectImpl(Context context, @NotNull LocationBase location, @NotNull SemanticsProvider
        semanticsProvider) {
        this(context, location, semanticsProvider, new ExplicitLocationSemantics(location, semanticsProvider), new
            ImplicitLocationSemantics(location, semanticsProvider), new SemanticAspectBusinessLogic(context, new
            SemanticsUtility(), semanticsProvider, new PrivilegeValidator(new PrivilegeDescriptor()), new
            TagCollectionValidatorImpl(semanticsProvider)));
    }

    /**
     * Provided so unit tests can instantiate the class and control the objects used for processing the semantic state of
     * the location.
     * @param context security context in which the object is being instantiated.
     * @param location the location from which the aspect is being instantiated.
     * @param semanticsProvider contains the registry of tags and groups for the semantics of this location.
     * @param explicitLocationSemantics logic for storing and accessing stored semantic data.
     * @param implicitLocationSemantics logic for applying rules to get automatically-generated semantics.
     * @param businessLogic contains re-usable business logic about how the aspect object should behave.
     */
    SemanticAspectImpl(Context context, @NotNull LocationBase location, @NotNull SemanticsProvider semanticsProvider,
        @NotNull
        ExplicitLocationSemantics explicitLocationSemantics, @NotNull ImplicitLocationSemantics implicitLocationSemantics, @NotNull
        SemanticAspectBusinessLogic businessLogic) {
        super(context, location);
        this.semanticsProvider = semanticsProvider;
        this.explicitLocationSemantics = explicitLocationSemantics;
        this.implicitLocationSemantics = implicitLocationSemantics;
        this.businessLogic = businessLogic;
    }

    @Override
    protected boolean isVisible(CoreNode node) {
        return super.isVisible(node);
    }

    @NotNull
    public AspectBase cloneFor(EquipmentImpl impl) {
        // The clone is given a location translated to the new equipment, with the same context and
        // registry, so its stored and rule-based tags come from the new location.
        return new SemanticAspectImpl(context, location.translateToNewEquipment(impl), semanticsProvider);
    }

    @Nullable
    @Override
    public SemanticAspectImpl makeAspect(Context context, LocationBase fromLocation) {
        // When the node is not visible to this aspect, null is returned instead of an aspect.
        if (isVisible(fromLocation.getNode())) {
            return new SemanticAspectImpl(context, fromLocation, semanticsProvider);
        }
        return null;
    }

    @NotNull
    @Override
    public Collection<SemanticTag> getTags() throws SemanticException {
        // Explicit tags are passed second so that they override conflicting implicit ones during
        // the merge.
        return businessLogic.mergeTagCollections(getImplicitTags(), getExplicitTags());
    }

    @NotNull
    public Collection<SemanticTag> getExplicitTags() throws SemanticException {
        // Copying into a HashSet removes duplicates and shields the stored data from changes the
        // caller makes to the result.
        return new HashSet<>(explicitLocationSemantics.getTags());
    }

    @NotNull
    public Collection<SemanticTag> getImplicitTags() {
        // The set collapses tags implied by more than one rule into one entry.
        return new HashSet<>(implicitLocationSemantics.getTags());
    }

    @NotNull
    public Collection<SemanticRule> getEnabledRules() {
        return new HashSet<>(implicitLocationSemantics.getEnabledRules());
    }

    public void setExplicitTags(@NotNull Collection<SemanticTag> tags) throws SemanticException,
        SemanticValidationException {
        // Validation must come before storing, so that a rejected set never replaces the existing
        // tags.
        businessLogic.validateSettingExplicitTags(tags);
        explicitLocationSemantics.setTags(tags);
    }

    public boolean isExplicitlyApplied(@NotNull SemanticTag tag) throws SemanticException {
        return getExplicitTags().contains(tag);
    }

    public boolean isImplicitlyApplied(@NotNull SemanticTag tag) throws SemanticException {
        // A tag counts as implicit only when it survives the merge and is not also stored
        // explicitly.
        return getTags().contains(tag) && !getExplicitTags().contains(tag);
    }
}
