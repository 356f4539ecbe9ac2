/*
 * Checks that merging a location's implied tags with its stored tags lists a tag found in both
 * only once. Two marker tags are built in a user tag store with English names. A dynamic proxy
 * stands in for the semantics provider, so the merge logic sees no groups.
 */
package com.callazo.green.semantics.aspect;

import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.SemanticsProvider;
import com.callazo.green.semantics.language.LanguageValueStore;
import com.callazo.green.semantics.language.UserResourceStrategy;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticTagType;
import com.callazo.green.semantics.tags.SemanticTagsStore;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The tags of a location: those its rules imply merged with those stored on it. */
class SemanticAspectBusinessLogicTest {

    @Test
    void tagBothImpliedAndStoredIsListedOnce() {
        LanguageValueStore names = new LanguageValueStore();
        UserResourceStrategy strategy = new UserResourceStrategy(names);
        SemanticTagsStore tags = new SemanticTagsStore(SemanticCreatorType.User);
        // Each addLanguageValue call yields a key; the tag stores only the keys and resolves the
        // text through the strategy over the same store.
        SemanticTag fan = tags.addTag("supply_fan", names.addLanguageValue(Locale.ENGLISH, "Supply fan").getKey(),
                names.addLanguageValue(Locale.ENGLISH, "Fan on the supply duct").getKey(), SemanticTagType.MarkerTag, strategy);
        SemanticTag zone = tags.addTag("zone", names.addLanguageValue(Locale.ENGLISH, "Zone").getKey(),
                names.addLanguageValue(Locale.ENGLISH, "A zone").getKey(), SemanticTagType.MarkerTag, strategy);
        // a registry without groups
        SemanticsProvider provider = (SemanticsProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SemanticsProvider.class}, (proxy, method, args) -> Collections.emptySet());

        // The result is copied into a list so a duplicated fan would show up as size 3; comparing
        // as a set alone would hide it.
        List<SemanticTag> merged = List.copyOf(new SemanticAspectBusinessLogic(provider).mergeTagCollections(Set.of(fan, zone), Set.of(fan)));

        assertEquals(2, merged.size(), merged.toString());
        assertEquals(Set.of(fan, zone), Set.copyOf(merged));
    }
}
