/*
 * Gives add-ons read and write access to a LonWorks configuration's program ID and
 * self-documentation string. Before each read or write, both context nodes held by the
 * configuration instance are replaced in place with their converted forms, read or write as
 * needed, so the core getters and setters work on converted nodes. Setters return this for
 * chaining. A length overflow becomes IllegalArgumentException and an expression failure becomes
 * SystemRuntimeException.
 */
package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.pmt.ILonworksConfiguration;
import com.callazo.green.core.pmt.LonworksConfigurationInstance;
import com.callazo.green.core.pmt.MaxLengthExceededException;

import org.jetbrains.annotations.NotNull;

public class LonWorksConfigurationImpl implements LonWorksConfiguration {
    private final Context context;
    private final ILonworksConfiguration lonWorksConfiguration;

    public LonWorksConfigurationImpl(Context context, ILonworksConfiguration lonWorksConfiguration) {
        this.context = context;
        this.lonWorksConfiguration = lonWorksConfiguration;
    }

    /**
     * Changes the shared configuration instance in place; the cast needs the instance to be a
     * LonworksConfigurationInstance.
     */
    private ILonworksConfiguration configuration() {
        LonworksConfigurationInstance configurationInstance = (LonworksConfigurationInstance) lonWorksConfiguration;
        configurationInstance.setProgramIDContextNode(context.ensureReadAndConvert(configurationInstance.getProgramIDContextNode()));
        configurationInstance.setSelfDocStrContextNode(context.ensureReadAndConvert(configurationInstance.getSelfDocStrContextNode()));
        return configurationInstance;
    }

    /**
     * Same steps as configuration but with write conversion, so both context nodes pass write
     * conversion before any setter runs, even though each setter changes only one value.
     */
    private ILonworksConfiguration configurationForWrite() {
        LonworksConfigurationInstance configurationInstance = (LonworksConfigurationInstance) lonWorksConfiguration;
        configurationInstance.setProgramIDContextNode(context.ensureWriteAndConvert(configurationInstance.getProgramIDContextNode()));
        configurationInstance.setSelfDocStrContextNode(context.ensureWriteAndConvert(configurationInstance.getSelfDocStrContextNode()));
        return configurationInstance;
    }

    @NotNull
    public String getProgramID() {
        return configuration().getProgramID();
    }

    public int getMaxProgramIDLength() {
        // negative lengths are reported as zero
        return Math.max(0, configuration().getMaxProgramIDLength());
    }

    @NotNull
    public LonWorksConfiguration setProgramID(@NotNull String programID) {
        try {
            // Write conversion runs inside the try, but only the two listed exceptions are
            // translated here.
            configurationForWrite().setProgramID(programID);
        } catch (CoreExpressionException e) {
            throw new SystemRuntimeException("Could not set the program ID to '" + programID + "' for the LonWorks Mapping. The PMT data is possibly corrupt.", e);
        } catch (MaxLengthExceededException e) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new IllegalArgumentException(e.getMessage());
        }
        return this;
    }

    @NotNull
    public String getSelfDocString() {
        return configuration().getSelfDocString();
    }

    public int getMaxSelfDocStringLength() {
        // negative lengths are reported as zero
        return Math.max(0, configuration().getMaxSelfDocStringLength());
    }

    @NotNull
    public LonWorksConfiguration setSelfDocString(@NotNull String selfDocString) {
        try {
            // Handled like setProgramID: expression failures become SystemRuntimeException and
            // length overflow becomes IllegalArgumentException.
            configurationForWrite().setSelfDocString(selfDocString);
        } catch (CoreExpressionException e) {
            throw new SystemRuntimeException("Could not set the self doc string to '" + selfDocString + "' for the LonWorks Mapping. The PMT data is possibly corrupt.", e);
        } catch (MaxLengthExceededException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return this;
    }

}
