/*
 * Copies driver properties across a change of driver definition in two phases. prepare reads each
 * source path from getPropertyMappings on the old tree into an instance map keyed by destination
 * path, then runs the subclass prepare hooks for settings that need more than a one-to-one copy.
 * restore writes each saved value to its destination path on the new tree, then runs the matching
 * restore hooks in the same order. prepare must run before restore on the same instance, because
 * the saved values live only in that instance's map. Paths that fail to evaluate are logged at
 * trace level and skipped, so a property missing from either version never stops the conversion.
 */
package com.callazo.green.core.gen5.driverupgrade;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class FwexJ5DriverUpgradeDowngradeBase implements Gen5DriverUpgradeDowngradeHandler
{
    private final static Logger LOGGER = LoggerFactory.getLogger(FwexJ5DriverUpgradeDowngradeBase.class);

    /**
     * Values read in prepare, keyed by destination path. Entries are only ever added, so a second
     * prepare on the same instance adds to the values of the first or overwrites them.
     */
    private final Map<String, String> destPathToValueMap = new HashMap<>();

    @Override
    public void prepare(CoreEquipmentNode driverNode)
    {
        for (Map.Entry<String, String> mappingEntry : getPropertyMappings().entrySet())
        {
            final String srcPath = mappingEntry.getKey();
            final String destPath = mappingEntry.getValue();

            try
            {
                // If evaluation throws, no entry is stored, so restore leaves that destination at
                // whatever the new tree already holds.
                final String value = driverNode.eval(srcPath);
                // When two source paths share one destination, the entry iterated later wins, and
                // HashMap iteration order is unspecified.
                destPathToValueMap.put(destPath, value);
            } catch (CoreExpressionException e)
            {
                LOGGER.trace("Driver upgrade/downgrade - couldn't find property '" + srcPath + "' under '" + driverNode.getPath() + "'. Either this driver version does not have this property or the path is not correct.");
            }
        }

        // The hooks run after the plain mapping copy, in a fixed order that restore mirrors pair
        // by pair.
        prepareOtherDriverProperties(driverNode);
        prepareBacnetFirewallProperties(driverNode);
        prepareNotificationClassProperties(driverNode);
        prepareTimeSyncRecipients(driverNode);
        prepareModbusGlobalSettings(driverNode);
        prepareUTCTimeSyncRecipients(driverNode);
        prepareRestartNotificationRecipients(driverNode);
    }

    @Override
    public void restore(CoreEquipmentNode driverNode)
    {
        for (Map.Entry<String, String> mappingEntry : destPathToValueMap.entrySet())
        {
            final String toPath = mappingEntry.getKey();
            final String value = mappingEntry.getValue();

            // This uses the single-path overload, so each destination is tried once and skipped
            // with a trace log if it does not resolve.
            setValue(driverNode, toPath, value);
        }

        // The hooks run after the mapped values are written, so anything a hook writes to the same
        // path replaces the mapped value.
        restoreOtherDriverProperties(driverNode);
        restoreBacnetFirewallProperties(driverNode);
        restoreNotificationClassRecipients(driverNode);
        restoreTimeSyncRecipients(driverNode);
        restoreModbusGlobalSettings(driverNode);
        restoreUTCTimeSyncRecipients(driverNode);
        restoreRestartNotificationRecipients(driverNode);
    }

    /**
     * Set the value of the specified property.
     * No exception will be thrown if for instance the driver does not contain this property.
     *
     * @param coreNode node to set property value for
     * @param expr     expression to use to find the property
     * @param value    value to set for the property
     */
    void setValue(CoreNode coreNode, String expr, String value)
    {
        try
        {
            // Resolution failure lands in the catch below before any value is touched, so a
            // missing path never leaves a half-written node.
            final CoreNode pathNode = coreNode.evalToNode(expr);

            pathNode.setValueString(value);
            pathNode.setParNeedsWriting(true);
        }
        catch (CoreExpressionException e)
        {
            LOGGER.trace("Driver upgrade/downgrade - couldn't set property value for '" + expr + "' under '" + coreNode.getPath() + "'. Either this driver version does not have this property or the path is not correct.");
        }
    }

    /**
     * Set the value of the specified property using a collection of fallback paths if the property could not be found
     * with the initial path.
     *
     * No exception will be thrown if the driver does not contain this property.
     *
     * @param coreNode node to set property value for
     * @param value    value to set for the property
     * @param exprs    potential paths to use
     */
    void setValue(CoreNode coreNode, String value, String... exprs)
    {
        // Paths are tried in the given order and only the first one that resolves is written. For
        // example, with paths "a/x" and "b/x" where only b/x exists, a/x is logged and b/x is set.
        // With no paths, or none resolving, nothing is written. A call passing exactly two strings
        // binds to the fixed-arity overload above, because Java prefers it to varargs, so this
        // overload needs at least two paths.
        for (String expr : exprs)
        {
            try {
                final CoreNode pathNode = coreNode.evalToNode(expr);
                pathNode.setValueString(value);
                pathNode.setParNeedsWriting(true);

                // Stops at the first match so the fallback paths are never written as well.
                break;
            }
            catch (CoreExpressionException e)
            {
                LOGGER.trace("Driver upgrade/downgrade - couldn't set property value for '" + expr + "' under '" +
                        coreNode.getPath() + "'. Either this driver version does not have this property or the path is not correct.");
            }
        }
    }

    /**
     * Returns true when a child named "integrator" resolves. Many destination paths in the
     * mappings sit under integrator/ and only resolve when this is true.
     */
    boolean hasIntegrator(CoreEquipmentNode driverNode)
    {
        try
        {
            driverNode.evalToNode("integrator");
            return true;
        }
        catch (CoreExpressionException e)
        {
            return false;
        }
    }

    /**
     * Wraps the resolved node, and returns empty instead of throwing when the path does not
     * evaluate.
     */
    Optional<CoreNode> getOptionalCoreNode(CoreEquipmentNode driverNode, String path)
    {
        try {
            return Optional.of(driverNode.evalToNode(path));
        }
        catch (CoreExpressionException exception)
        {
            return Optional.empty();
        }
    }

    /**
     * Source path to destination path pairs consumed by prepare. Each prepare hook below is called
     * by prepare and paired with a restore hook called at the same position in restore.
     */
    abstract Map<String, String> getPropertyMappings();
    abstract void prepareOtherDriverProperties(CoreEquipmentNode driverNode);
    abstract void restoreOtherDriverProperties(CoreEquipmentNode driverNode);
    abstract void prepareBacnetFirewallProperties(CoreEquipmentNode driverNode);
    abstract void restoreBacnetFirewallProperties(CoreEquipmentNode driverNode);
    abstract void prepareNotificationClassProperties(CoreEquipmentNode driverNode);
    abstract void restoreNotificationClassRecipients(CoreEquipmentNode driverNode);
    abstract void prepareTimeSyncRecipients(CoreEquipmentNode driverNode);
    abstract void restoreTimeSyncRecipients(CoreEquipmentNode driverNode);
    abstract void prepareModbusGlobalSettings(CoreEquipmentNode driverNode);
    abstract void restoreModbusGlobalSettings(CoreEquipmentNode driverNode);
    abstract void prepareUTCTimeSyncRecipients(CoreEquipmentNode driverNode);
    abstract void restoreUTCTimeSyncRecipients(CoreEquipmentNode driverNode);
    abstract void prepareRestartNotificationRecipients(CoreEquipmentNode driverNode);
    abstract void restoreRestartNotificationRecipients(CoreEquipmentNode driverNode);
}
