/*
 * Pairs an extension with one table component generator definition, both fixed at construction and
 * exposed through read-only getters.
 */
package com.callazo.green.datatable.definition;

import com.callazo.green.datatable.generators.TableComponentGeneratorDefinition;
import com.callazo.green.extensionsupport.Extension;

/**
 * The type parameter lets callers get the definition back as its concrete generator definition
 * type without a cast.
 */
public class GeneratorInfo<Definition extends TableComponentGeneratorDefinition> {
    private Extension extension;
    private Definition generatorDefinition;

    public GeneratorInfo(Extension extension, Definition generatorDefinition) {
        this.extension = extension;
        this.generatorDefinition = generatorDefinition;
    }

    public Extension getExtension() {
        return extension;
    }

    public Definition getGeneratorDefinition() {
        return generatorDefinition;
    }
}
