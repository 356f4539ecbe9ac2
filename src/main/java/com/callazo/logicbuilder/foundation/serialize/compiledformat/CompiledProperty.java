package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateExtraInfo;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.CompilerOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.FormatMultiStateTextOperation;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A GQL property with the extra information needed to compile it: a reference name, an optional
 * compiler operation, a hint, a compile conditional and an optional compile version range.
 */
public class CompiledProperty extends GQLProperty {

    /**
     * This default CompileConditional will report true for all compile conditional requests. This will
     * be the compile conditional used when other conditionals don't apply.
     */
    public static final CompileConditional ALWAYS_COMPILE = new AlwaysCompileConditional();
    private String referenceName;
    private CompilerOperation compilerOperation;
    private List<OperationProperty> compilerOperationProperties;
    private String hint;
    private CompileVersion minimumCompileVersion;
    private CompileVersion maximumCompileVersion;
    private CompileConditional compileConditional;

    /**
     * Constructs a CompiledProperty from the values specified.
     *
     * @param referenceName
     * @param gqlExpression
     * @param path
     * @param attribute
     * @param compilerOperation
     * @param compilerOperationProperties
     * @param hint
     * @param compileConditional
     * @param minimumCompileVersion
     * @param maximumCompileVersion
     */
    public CompiledProperty(String referenceName, String gqlExpression, String path, String attribute, CompilerOperation compilerOperation, List<OperationProperty> compilerOperationProperties, String hint, CompileConditional compileConditional, CompileVersion minimumCompileVersion, CompileVersion maximumCompileVersion) {
        super(gqlExpression, path, attribute);
        this.compileConditional = compileConditional;
        this.referenceName = referenceName;
        this.compilerOperation = compilerOperation;
        this.compilerOperationProperties = compilerOperationProperties;
        this.hint = hint;
        this.minimumCompileVersion = minimumCompileVersion;
        this.maximumCompileVersion = maximumCompileVersion;
    }

    /**
     * Gets the reference name of this CompiledProperty. This can be null.
     *
     * @return the reference name or null.
     */
    public String getReferenceName() {
        return referenceName;
    }

    /**
     * Gets the hint for this CompiledProperty. This can be null.
     *
     * @return the hint or null.
     */
    public String getHint() {
        return hint;
    }

    /**
     * Gets the compile-time operation properties of this CompiledProperty. This list can be
     * null and can be of any size.
     *
     * @return the operation properties.
     */
    public List<OperationProperty> getCompilerOperationProperties() {
        return compilerOperationProperties;
    }

    /**
     * Gets the compiler operation for this CompiledProperty. This value can be null.
     *
     * @return the compiler operation or null.
     */
    public CompilerOperation getCompilerOperation() {
        return compilerOperation;
    }

    /**
     * Sets the compiler operation of this compiled property. This value can be null.
     *
     * @param compilerOperation
     */
    public void setCompilerOperation(CompilerOperation compilerOperation) {
        this.compilerOperation = compilerOperation;
    }

    /**
     * Gets the CompileConditional for this CompiledProperty. This value can not be null.
     *
     * @return the compile conditional.
     */
    public CompileConditional getCompileConditional() {
        return compileConditional;
    }

    /**
     * Gets the minimum compile version requirement for this CompiledProperty. This value can be
     * null.
     *
     * @return the minimum compile version.
     */
    public CompileVersion getMinimumCompileVersion() {
        return minimumCompileVersion;
    }

    /**
     * Gets the maximum compile version requirement for this CompiledProperty. This value can
     * be null.
     *
     * @return the maximum compile version.
     */
    public CompileVersion getMaximumCompileVersion() {
        return maximumCompileVersion;
    }

    /**
     * Used to determine if this property should be compiled or not. The conditional
     * will be evaluated using the supplied Evaluator and ValueSetIdentifier, and the
     * supplied CompileVersion must lie within the minimum and maximum compile versions
     * when those are set.
     *
     * @param compileAsVersion The version being compiled for.
     * @param evaluator  The Evaluator to use if needed by the CompileConditional.
     * @param valueSetIdentifier The ValueSetIdentifier to use if needed by the CompileConditional.
     * @return true if the conditional has been met and the version is within range,
     * false otherwise.
     */
    public boolean shouldBeCompiled(CompileVersion compileAsVersion, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier) {
        // The conditional is checked first, so a false conditional wins even when the version lies
        // in range.
        if (!getCompileConditional().shouldBeCompiled(evaluator, valueSetIdentifier)) {
            return false;
        }
        // A null minimum or maximum leaves that side of the range open; both null means any
        // version passes.
        if (minimumCompileVersion != null) {
            // The bounds are inclusive: a version equal to the minimum or maximum is neither
            // before nor after it, so it compiles.
            if (compileAsVersion.isBefore(minimumCompileVersion)) {
                return false;
            }
        }
        if (maximumCompileVersion != null) {
            if (compileAsVersion.isAfter(maximumCompileVersion)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This interface is used to check if a compiled property should be evaluated.
     */
    public interface CompileConditional {

        /**
         * Called to determine whether or not this CompiledProperty should be evaluated.
         *
         * @param evaluator  The Evaluator to use during the compile-time evaluation.
         * @param valueSetInfo The value set (if any) to use during the compile-time evaluation.
         * @return whether or not this Compiled Property should be evaluated or not.
         */
        boolean shouldBeCompiled(Evaluator evaluator, ValueSetIdentifier valueSetInfo);


        /**
         * Used to determine if two compile conditionals are equal.
         *
         * @param otherConditional The other conditional to compare against this conditional.
         * @return True if otherConditional matches this CompilerConditional, false otherwise.
         */
        boolean equals(CompileConditional otherConditional);
    }

    /**
     * This class is default CompileConditional for the ALWAYS_COMPILE constant.
     */
    public static class AlwaysCompileConditional implements CompileConditional {

        public boolean shouldBeCompiled(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier) {
            return true;
        }

        @Override
        public String toString() {
            return "Always compiled";
        }

        @Override
        public boolean equals(CompileConditional otherConditional) {
            // Compares exact classes, so a subclass of AlwaysCompileConditional is not equal; a
            // null argument throws.
            return otherConditional.getClass() == AlwaysCompileConditional.class;
        }
    }

    /**
     * This CompileConditional is used to compare the value of the property defined by a path
     * to a static value. If the value of the property matches the static value, then this
     * conditional returns true, else it returns false.
     */
    public static class ComparePropertyCompileConditional implements CompileConditional {

        private Path path;
        private String expectedValue;

        public ComparePropertyCompileConditional(Path path, String expectedValue) {
            this.path = path;
            this.expectedValue = expectedValue;
        }

        public boolean shouldBeCompiled(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier) {
            String actualValue = evaluator.evaluateTextValue(path, valueSetIdentifier);
            // Calling equals on expectedValue lets a null actual value simply fail the match, but
            // a null expectedValue would throw here.
            return expectedValue.equals(actualValue);
        }

        public String getExpectedValue() {
            return expectedValue;
        }

        public Path getPath() {
            return path;
        }

        @Override
        public String toString() {
            return "Compile only when '" + path + "' equals '" + expectedValue + "'";
        }

        @Override
        public boolean equals(CompileConditional otherConditional) {
            // Exact class match, so subclasses never compare equal; a null argument throws.
            if (otherConditional.getClass() != ComparePropertyCompileConditional.class) {
                return false;
            }
            ComparePropertyCompileConditional other = (ComparePropertyCompileConditional) otherConditional;
            if (!other.path.equals(path)) {
                return false;
            }
            if (!other.expectedValue.equals(expectedValue)) {
                return false;
            }
            return true;
        }
    }

    /**
     * This CompileConditional returns true when the multistate array text at the given
     * index of the property defined by a path exists.
     */
    public static class MultiStateArrayPropertyCompileConditional implements CompileConditional {

        private Path path;
        private int arrayIndex;
        private MultistateExtraInfo multistateExtra;

        public MultiStateArrayPropertyCompileConditional(Path path, int arrayIndex, MultistateExtraInfo multistateExtra) {
            this.path = path;
            this.arrayIndex = arrayIndex;
            this.multistateExtra = multistateExtra;
        }

        public boolean shouldBeCompiled(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier) {
            String actualValue = evaluator.evaluateTextValue(path, valueSetIdentifier);
            // The conditional passes only when getArrayTextValue returns non-null, so an empty
            // string counts as present.
            String processedValue = FormatMultiStateTextOperation.getArrayTextValue(actualValue, arrayIndex, multistateExtra);
            return processedValue != null;
        }

        public boolean equals(CompileConditional otherConditional) {
            // Uses instanceof, so unlike the other conditionals a subclass can compare equal, and
            // null gives false.
            if (!(otherConditional instanceof MultiStateArrayPropertyCompileConditional otherAlarmConditional)) {
                return false;
            }
            // multistateExtra is compared by identity, not equals, so two equal but distinct
            // instances do not match.
            return otherAlarmConditional.path.equals(path) && otherAlarmConditional.arrayIndex == arrayIndex &&
                    otherAlarmConditional.multistateExtra == multistateExtra;
        }

        public Path getPath() {
            return path;
        }

        public int getArrayIndex() {
            return arrayIndex;
        }

        public MultistateExtraInfo getArrayType() {
            return multistateExtra;
        }
    }

    /**
     * This CompileConditional is used to combine two or more CompileConditionals together.
     */
    public static class CompoundCompileConditional implements CompileConditional {
        /**
         * The list is kept as passed, not copied; changes made through the caller's reference show
         * up here.
         */
        private List<CompileConditional> compileConditionals;

        public CompoundCompileConditional(List<CompileConditional> compileConditionals) {
            this.compileConditionals = compileConditionals;
        }

        /**
         * Gets a list of all the CompileConditionals for this CompoundCompileConditional.
         *
         * @return List of the CompileConditionals.
         */
        public List<CompileConditional> getCompileConditionals() {
            return Collections.unmodifiableList(compileConditionals);
        }

        public boolean shouldBeCompiled(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier) {
            // Since this is a compound conditional, all conditionals must be true
            // for this conditional to return true.
            boolean shouldBeCompiled = true;
            Iterator<CompileConditional> iterator = compileConditionals.iterator();
            // Stops at the first false conditional, so later ones are not evaluated. An empty list
            // yields true, like ALWAYS_COMPILE.
            while (iterator.hasNext() && shouldBeCompiled) {
                CompileConditional compileConditional = iterator.next();
                shouldBeCompiled = compileConditional.shouldBeCompiled(evaluator, valueSetIdentifier);
            }
            return shouldBeCompiled;
        }

        @Override
        public boolean equals(CompileConditional otherConditional) {
            if (!(otherConditional instanceof CompoundCompileConditional otherCompoundConditional)) {
                return false;
            }
            // Order matters: the same conditionals in a different order are not equal.
            if (otherCompoundConditional.compileConditionals.size() != compileConditionals.size()) {
                return false;
            }
            boolean areEqual = true;
            for (int index = 0; index < compileConditionals.size() && areEqual; index++) {
                CompileConditional otherSubCompileConditional = otherCompoundConditional.compileConditionals.get(index);
                CompileConditional subCompileConditional = compileConditionals.get(index);
                areEqual = subCompileConditional.equals(otherSubCompileConditional);
            }
            return areEqual;
        }
    }


    /**
     * This CompileConditional is used to return when the
     * ValueSetIdentifier.isMetric() == forMetric
     */
    public static class MetricImperialCompileConditional implements CompileConditional {

        boolean forMetric;

        public MetricImperialCompileConditional(boolean forMetric) {
            this.forMetric = forMetric;
        }

        public boolean forMetric() {
            return forMetric;
        }


        public boolean shouldBeCompiled(Evaluator evaluator, ValueSetIdentifier valueSetInfo) {
            // The evaluator is ignored; only the value set decides, and a null value set throws.
            boolean evaluatorIsMetric = valueSetInfo.isMetric();
            boolean isMetricCompiliant = evaluatorIsMetric == forMetric;
            return isMetricCompiliant;

        }

        @Override
        public boolean equals(CompileConditional otherConditional) {
            if (!(otherConditional instanceof MetricImperialCompileConditional metricConditional)) {
                return false;
            }
            return metricConditional.forMetric == forMetric;
        }

    }

    @Override
    public String toString() {
        // Returns null when no reference name was given.
        return referenceName;
    }

    /**
     * An OperationProperty consists of a path. It is one of the compile-time
     * operation properties of a CompiledProperty.
     */
    public static class OperationProperty {
        private Path path;

        /**
         * Constructs an OperationProperty given the specified path.
         *
         * @param path the path of this property.
         */
        public OperationProperty(Path path) {
            this.path = path;
        }

        /**
         * Gets the path of this property.
         *
         * @return the path.
         */
        public Path getPath() {
            return path;
        }


        public String toString() {
            // Throws if the path is null.
            return path.toString();
        }
    }
}
