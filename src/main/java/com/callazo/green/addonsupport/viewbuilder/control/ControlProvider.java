package com.callazo.green.addonsupport.viewbuilder.control;

import com.callazo.green.addonsupport.view.control.properties.upgrade.ControlUpgradeTaskProvider;
import com.callazo.green.addonsupport.viewbuilder.control.specification.ControlSpecification;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * The interface that an Add-on class should implement. The implementation class must be declared in the
 * Add-on descriptor file with the key <code>viewControls</code> and an entry that starts with the key
 * <code>viewControl.</code> and is followed by an arbitrary suffix. The value of the entry should be the
 * class name of the implementation, fully qualified with its package name. Zero or more view controls can be
 * defined this way but only one class should implement this interface.</p>
 * <p>The methods of this interface will be called by the system and the add-on will only exist as long as the
 * active {@link com.callazo.green.addonsupport.InstanceManager InstanceManager} is active. The system will typically
 * maintain a single active InstanceManager except when it is doing a system upgrade in which case care
 * must be taken to not store or access any information from the {@link ControlInstance}s passed to this object
 * on the methods in this interface but only during the {@link #upgradeControlInstance upgradeControlInstance}
 * method.</p>
 */
public interface ControlProvider extends ControlUpgradeTaskProvider
{

    /**
     * Returns the list of Controls defined by the Add-on.
     *
     * @param specificationFactory A factory method used to create {@link Java2DControlSpecification}s
     * @return list of Controls defined by this Add-on.
     */
    @NotNull
    List<? extends ControlSpecification> buildControlSpecifications(SpecificationFactory specificationFactory);

}
