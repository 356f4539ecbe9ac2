/*
 * Group check split into registering fields on a registrar and assessing them; implementations
 * must be Serializable.
 */
package com.callazo.purple.editor.platform.api.validation;

import java.io.Serializable;

public interface PlatformGroupValidator extends Serializable {

    void register(PlatformGroupRegistrar registrar);

    void validate(PlatformGroupAssessor assessor);

}
