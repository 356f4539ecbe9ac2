package com.callazo.green.directaccess;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.MissingOperatorException;
import com.callazo.green.addonsupport.access.SystemConnection;

import org.jetbrains.annotations.NotNull;

/**
 * Internal interface to the Direct Access API. Client modules of the API should not use this interface.
 * Rather, classes in this com.callazo.green.directaccess package must implement this interface so that direct
 * access can function properly. Note that custom add-on developers do not need to worry about these methods.
 *
 * @see DirectAccess
 */
public abstract class DirectAccessInternal extends DirectAccess {

    /**
     * Returns the Direct Access object. <em>Customer add-on code should never call this method.</em> Calling
     * this method outside of Direct Access core code will result in a {@link ForbiddenException}.
     *
     * @return the direct access instance
     * @throws ForbiddenException if this is called from anywhere other than internal Direct Access code
     */
    @NotNull
    public static DirectAccessInternal getDirectAccessInternal() {
        // The cast assumes the registered DirectAccess instance is this internal subclass;
        // otherwise it throws ClassCastException.
        return (DirectAccessInternal) DirectAccess.getDirectAccess();
    }

    /**
     * Container for method chaining to define custom aspects
     *
     * @param <T> the aspect class
     */
    public interface CustomAspectDef<T extends Aspect> {
        /**
         * Determines which Aspect Implementations to use. Each instance implements the matching function
         * from the list of matching functions for this aspect class.
         *
         * @param aspects the list of Aspect Implementation instances, one for each matching function
         * @return the def to continue building
         */
        CustomAspectDef<T> implementedBy(T... aspects);

        /**
         * Optionally specifies the location types the aspect type can be placed on. It is not necessary to call
         * this method unless you wish to override the otherwise computed location types with a restricted list.
         *
         * @param locationTypes the subset of location types the aspect should be placed on
         * @return the def to continue building
         */
        CustomAspectDef<T> atLocations(LocationType... locationTypes);

        /**
         * Registers the aspect def. No additional methods should be called after this.
         */
        void register();
    }

    /**
     * Defines a new aspect. This is used only by custom aspect modules and is not required to be called
     * by any other client code. Note that aspects defined in this package such as {@link SystemLevelLocationAspect},
     * <em>do not</em> need to be explicitly defined in client code.
     *
     * @param aspectClass the class object of the aspect type being defined
     * @param <T>         the aspect class
     * @return the def to allow method chaining
     */
    public abstract <T extends Aspect> CustomAspectDef<T> defineCustomAspect(Class<T> aspectClass);

    /**
     * Like {@link SystemAccess#getSystemConnection(String)} but runs the action on the behalf of the provided
     * operator.
     *
     * @param operatorName the name of the operator (the value as configured in .addon.conf)
     * @return non-null system connection for this operator name
     */
    @NotNull
    public abstract SystemConnection getOperatorSystemConnection(String operatorName) throws MissingOperatorException;
}
