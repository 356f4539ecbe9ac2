package com.callazo.green.addonsupport.viewbuilder.control.editor;

/**
 * Fluent builder for the entries of a drop list or radio group; each call appends one choice and
 * returns the same builder.
 */
public interface ChoiceBuilder
{
    /**
     * Add a simple choice where the value to present to the user is equivalent to the
     * value that is actually stored in the ControlStorage.
     * @param value value to present to the look and stored in the ControlStorage
     * @return this builder for call chaining
     */
    ChoiceBuilder addSimpleChoice(String value);

    /**
     * Add a named choice. The name will be displayed to the user but will not be
     * stored in the ControlStorage. This is useful when the underlying stored value
     * should remain fixed but modifications to the user-displayed name needs to be done,
     * possibly across Locales.
     * @param name name to be presented
     * @param value value to stored if the specified name is selected
     * @return this builder for call chaining
     */
    ChoiceBuilder addNamedChoice(String name, String value);

    /**
     * Adds an internationalized named choice for the given resourceKey. The appropriate text will be determined
     * and presented based on the {@link java.util.Locale} of the current user.
     * @param resourceKey resource key to be looked-up in the current message bundle
     * @param value value to stored if the specified name is selected
     * @return this builder for call chaining
     */
    ChoiceBuilder addInternationalizedNamedChoice(String resourceKey, String value);

}
