/*
 * Names of the three templates as enum constants.
 */
package com.callazo.salamander.foundation.types;

public enum TemplateName {
    spec_template_2004,
    spec_template_1995,
    sequence_points_template
}
