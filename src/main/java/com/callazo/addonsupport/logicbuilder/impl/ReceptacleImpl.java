package com.callazo.addonsupport.logicbuilder.impl;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.ConnectionType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.Type;

import java.awt.Point;

import org.jetbrains.annotations.NotNull;

/**
 * This class is a wrapper around a LB Receptacle implementation
 */
public class ReceptacleImpl implements Receptacle {
    /**
     * Package-private and not final, so it can be read or replaced from within this package.
     */
    com.callazo.logicbuilder.foundation.microblock.Receptacle source;
    public ReceptacleImpl(com.callazo.logicbuilder.foundation.microblock.Receptacle lbReceptacle){
        this.source = lbReceptacle;
    }

    /**
     * @return where the receptacle is located
     */
    @Override
    @NotNull
    public Point getCoordinates() {
        return source.getLocation();
    }

    /**
     * @return is the receptacle input or output
     */
    @Override
    public boolean isInput() {
        return source.isInput();
    }

    /**
     * The javadoc below sits after the annotations, so javadoc tools will not attach it to this
     * method.
     */
    @Override
    @NotNull
    /**
     * @return the connection type of the receptacle - i.e. analog or binary
     */
    public ConnectionType getType() {
        // Any type other than BINARY, including null, maps to Analog.
        return source.getType() == Type.BINARY ? ConnectionType.Binary :ConnectionType.Analog;
    }

    /**
     * @return name of the receptacle
     */
    @NotNull
    public String getName() {
        // Uses the short name of the wrapped receptacle, not a longer form.
        return source.getShortName();
    }

    /**
     * @return a description of the receptacle
     */
    @NotNull
    public String getDescription() {
        return source.getDescription();
    }

    /**
     * Fetches the underlying implementation-object. This is handy for casting to a specific implementation class
     * when the underlying implementation is known.
     *
     * @return the underlying implementation object
     */
    @NotNull
    public com.callazo.logicbuilder.foundation.microblock.Receptacle getSource() {
        // Returns the same object passed to the constructor, not a copy.
        return this.source;
    }
}
