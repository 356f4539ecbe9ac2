/*
 * Handle on one value under check: reads it as an Optional, and can flag it invalid with a reason
 * and optional parameters, disable it or hide it.
 */
package com.callazo.purple.editor.platform.api.validation;

import java.util.Optional;

public interface PlatformValueAssessor<V> {

    Optional<V> getAssessedValue();

    void invalidate(String reason);

    void invalidate(String reason, String[] params);

    void disable();

    void hide();

}
