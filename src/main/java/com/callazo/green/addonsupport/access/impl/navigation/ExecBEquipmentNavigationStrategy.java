/*
 * Navigates ExecB equipment by the inherited default strategy, net-tree handling off.
 */
package com.callazo.green.addonsupport.access.impl.navigation;

public class ExecBEquipmentNavigationStrategy extends NormalCoreNodeNavigationStrategy {
}
