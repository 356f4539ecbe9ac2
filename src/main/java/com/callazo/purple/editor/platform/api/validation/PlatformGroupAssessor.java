/*
 * Gives group validators access to single values and to nested collections of groups, looked up by
 * ref and, for values, also a path. Each typed getter delegates to getAssessor and only narrows
 * its result by cast. getCollection yields one group assessor per element, so checks can recurse
 * into collections.
 */
package com.callazo.purple.editor.platform.api.validation;

import java.util.Optional;
import java.util.stream.Stream;

public interface PlatformGroupAssessor {
    /**
     * The cast is unchecked because of erasure, so a type mismatch surfaces as ClassCastException
     * only when a value is taken from the Optional.
     */
    default PlatformValueAssessor<Integer> getIntegerAssessor(String ref, String path) {
        return (PlatformValueAssessor<Integer>) getAssessor(ref, path);
    }

    default PlatformValueAssessor<Long> getLongAssessor(String ref, String path) {
        return (PlatformValueAssessor<Long>) getAssessor(ref, path);
    }

    default PlatformValueAssessor<Float> getFloatAssessor(String ref, String path) {
        return (PlatformValueAssessor<Float>) getAssessor(ref, path);
    }

    default PlatformValueAssessor<Double> getDoubleAssessor(String ref, String path) {
        return (PlatformValueAssessor<Double>) getAssessor(ref, path);
    }

    default PlatformValueAssessor<Boolean> getBooleanAssessor(String ref, String path) {
        return (PlatformValueAssessor<Boolean>) getAssessor(ref, path);
    }

    default PlatformValueAssessor<String> getStringAssessor(String ref, String path) {
        return (PlatformValueAssessor<String>) getAssessor(ref, path);
    }

    PlatformValueAssessor<?> getAssessor(String ref, String path);

    Stream<PlatformGroupAssessor> getCollection(String ref);

    /**
     * A raw-typed no-op assessor: its value is always absent and every flagging call is ignored.
     */
    PlatformValueAssessor EMPTY_ASSESSOR = new PlatformValueAssessor() {
        @Override
        public Optional<?> getAssessedValue() {
            return Optional.empty();
        }

        @Override
        public void invalidate(String messageKey) {}

        @Override
        public void invalidate(String messageKey, String[] args) {}

        @Override
        public void disable() {}

        @Override
        public void hide() {}
    };
}
