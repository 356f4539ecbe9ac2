/*
 * Check on one typed value, read and flagged through its assessor; Serializable.
 */
package com.callazo.purple.editor.platform.api.validation;

import java.io.Serializable;

public interface PlatformValueValidator<T> extends Serializable {

    void validate(PlatformValueAssessor<T> assessor);

}
