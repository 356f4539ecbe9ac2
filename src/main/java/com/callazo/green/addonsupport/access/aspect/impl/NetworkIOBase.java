/*
 * Shared base for network input and output point aspects. It reads named children of the
 * location's node and wraps them as boolean or integer values, with wrapping helpers that
 * subclasses use for other children. One isInput flag, fixed at construction, splits the API:
 * ensureInput and ensureOutput guard direction-specific methods and throw IllegalStateException
 * for the other direction. Optional children such as input_enable and valid fall back to true when
 * absent. Required children go through getExpectedChild, which turns a missing child into an
 * unchecked SystemRuntimeException.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.aspect.NetworkIO;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.value.BoolValue;
import com.callazo.green.addonsupport.access.value.IntValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.impl.BinaryCoreNodeWrapper;
import com.callazo.green.addonsupport.access.value.impl.BoolValueImpl;
import com.callazo.green.addonsupport.access.value.impl.IntCoreNodeWrapper;
import com.callazo.green.addonsupport.access.value.impl.IntValueImpl;
import com.callazo.green.addonsupport.access.value.impl.RealCoreNodeWrapper;
import com.callazo.green.addonsupport.access.value.impl.UnsignedIntCoreNodeWrapper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jetbrains.annotations.NotNull;

public abstract class NetworkIOBase extends AspectBase implements NetworkIO
{
    private static final String RN_COMM_ENABLED = "com_enabled";
    private static final String RN_REFRESH_TIME = "refresh_time";
    private static final String RN_INPUT_ENABLE = "input_enable";
    private static final String RN_VALID = "valid";
    private static final String RN_TEST_BUTTON = "momentary_test_button";

    /**
     * Reference names for children that subclasses read.
     */
    protected static final String RN_DEFAULT_VALUE = "default_value";
    protected static final String RN_PRESENT_VALUE = "present_value";
    protected static final String RN_SECONDARY = "secondary";
    protected static final String RN_PRIMARY = "primary";
    protected static final String RN_ADDRESS = "address";
    protected static final String RN_COV_INCREMENT = "cov_increment";
    protected static final String RN_CURRENT_VALUE = "current_value";

    /**
     * Point direction, fixed once set; the no-argument constructor makes it false, meaning output.
     */
    private final boolean isInput;

    public NetworkIOBase()
    {
        isInput = false;
    }

    protected NetworkIOBase(Context context, LocationBase location, boolean isInput)
    {
        super(context, location);
        this.isInput = isInput;
    }

    protected RealCoreNodeWrapper getRealWrappedChild(String refName)
    {
        return new RealCoreNodeWrapper(context, getExpectedChild(refName));
    }

    protected BinaryCoreNodeWrapper getBinaryWrappedChild(String refName)
    {
        return new BinaryCoreNodeWrapper(context, getExpectedChild(refName));
    }

    protected IntCoreNodeWrapper getUnsignedIntWrappedChild(String refName)
    {
        return new UnsignedIntCoreNodeWrapper(context, getExpectedChild(refName));
    }

    /**
     * Looks the child up on each call rather than caching it. A CoreNotFoundException is wrapped
     * in SystemRuntimeException, so the wrapping helpers above declare no checked exception.
     */
    protected CoreNode getExpectedChild(String refName)
    {
        try
        {
            return location.getNode().getChild(refName);
        }
        catch (CoreNotFoundException e)
        {
            throw new SystemRuntimeException(e);
        }
    }

    protected void ensureInput() throws IllegalStateException
     {
         if (!isInput())
             throw new IllegalStateException("Method is only valid for network input points");
     }

    protected void ensureOutput() throws IllegalStateException
     {
         if (isInput())
             throw new IllegalStateException("Method is only valid for network output points");
     }

    public boolean isInput()
    {
        return isInput;
    }

    @NotNull
    public BoolValue getCommEnabled()
    {
        return new BoolValueImpl(getBinaryWrappedChild(RN_COMM_ENABLED));
    }

    @NotNull
    public BoolValue getOutputCOVEnabled() throws IllegalStateException
    {
        return null;
    }

    @NotNull
    public IntValue getRefreshTime()
    {
        return new IntValueImpl(getUnsignedIntWrappedChild(RN_REFRESH_TIME));
    }

    /**
     * Output points only. Example: an output with no input_enable child reports true, while
     * calling this on an input throws IllegalStateException before any read.
     */
    public boolean getOutputEnabled() throws IllegalStateException, InvalidValueException
    {
        ensureOutput();
        if (location.getNode().hasChild(RN_INPUT_ENABLE))
        {
            return new BoolValueImpl(getBinaryWrappedChild(RN_INPUT_ENABLE)).getValue();
        }

        return true;
    }

    /**
     * Input points only; a missing valid child means the input counts as valid.
     */
    public boolean getInputValid() throws IllegalStateException, InvalidValueException
    {
        ensureInput();
        if (location.getNode().hasChild(RN_VALID))
        {
            return new BoolValueImpl(getBinaryWrappedChild(RN_VALID)).getValue();
        }

        return true;
    }

    public void testCommunications() throws IllegalStateException
    {
        // Uses getNodeForWrite, not getNode, because it sets a value; the node's own
        // getExpectedChild is called here, not the wrapping helper above.
        location.getNodeForWrite().getExpectedChild(RN_TEST_BUTTON).asBoolean().setValue(true);
    }
}
