package com.callazo.green.datatable.generators;

/**
 * This interface defines the necessary methods for an extension of the DataTable Engine. The methods include the
 * Serializer, as well as methods to instantiate the {@link WhereGenerator} of this type and methods to get
 * additional details.
 *
 * @param <Type> This declares the implementation of the actual {@link WhereGenerator}.
 */
public interface WhereGeneratorDefinition<Type extends WhereGenerator> extends TableComponentGeneratorDefinition<Type> {
}
