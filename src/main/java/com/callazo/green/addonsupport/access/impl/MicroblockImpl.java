/*
 * Location type for microblocks. A node is valid when its reference name passes a name check and
 * looking that name up under the node's equipment finds the same node again. The navigation
 * strategies are injected, so the prototype built by MicroblockImplFactory and every location
 * created from it share one pair. For CMnet nodes the display name falls back from the node's own
 * name, to the name of the node its reference name resolves to under the equipment, to the
 * reference name itself. Other nodes use the LocationBase behavior.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.addonsupport.access.impl.navigation.CMnetEquipmentNavigationStrategy;
import com.callazo.green.addonsupport.access.impl.navigation.NormalCoreNodeNavigationStrategy;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MicroblockImpl extends LocationBase {

    /**
     * Prototype constructor with no context, tree or node. It only holds the strategies that
     * create passes to each new location.
     */
    public MicroblockImpl(NormalCoreNodeNavigationStrategy execBStrategy, CMnetEquipmentNavigationStrategy cmnetStrategy) {
        super();
        this.execBStrategy = execBStrategy;
        this.cmnetStrategy = cmnetStrategy;
    }

    private MicroblockImpl(NormalCoreNodeNavigationStrategy execBStrategy, CMnetEquipmentNavigationStrategy cmnetStrategy, @NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        super(context, tree, node);
        this.execBStrategy = execBStrategy;
        this.cmnetStrategy = cmnetStrategy;
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
        visitor.visitMicroblock(this);
    }

    @Override
    @Nullable
    public <T> T accept(@Nullable T parent, @NotNull TreeVisitor<T> visitor) {
        return visitor.visitMicroblock(parent, this);
    }

    @Override
    @NotNull
    protected LocationDefinition getLocationDefinition() {
        return LocationDefinition.microblockType;
    }

    @Override
    protected boolean isValidLocation(@NotNull TreeBase tree, @NotNull CoreNode node) {
        // The cheap name check runs first, so the equipment lookup happens only for acceptable
        // names.
        return isRefNameAllowed(node.getReferenceName()) && isMbNodeFound(node);
    }

    private boolean isRefNameAllowed(String refName) {
        // Rejects null or empty names, names that RefName treats as global, and names starting
        // with a tilde, e.g. "~x".
        return refName != null && refName.length() > 0 && !RefName.isGlobal(refName) && refName.charAt(0) != '~';
    }

    private boolean isMbNodeFound(CoreNode node) {
        try {
            CoreNode eq = node.findMyEquipment();
            String refName = node.getReferenceName();
            CoreNode mbNode;
            // The CMnet test is made on the node itself here, while MicroblockComponentImpl tests
            // the equipment.
            if (CoreEquipmentHelper.isCMnet(node)) {
                // special cmnet code for allowed direct mbs (logicals direct linked to mb)
                if (cmnetStrategy.hasChildNode(eq, refName)) {
                    if (cmnetStrategy.isAllowedCMNetDirectMBTrend(node)) {
                        node = cmnetStrategy.getChildNode(eq, refName);
                    }
                }
                mbNode = cmnetStrategy.getChildNode(eq, refName);
            } else {
                mbNode = execBStrategy.getChildNode(eq, refName);
            }
            // Valid only if looking up the reference name under the equipment returns this very
            // node. A missing equipment or a missing child gives false.
            return node.equals(mbNode);
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    @Override
    @NotNull
    protected MicroblockImpl create(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        return new MicroblockImpl(execBStrategy, cmnetStrategy, context, tree, node);
    }

    private NormalCoreNodeNavigationStrategy execBStrategy;
    private CMnetEquipmentNavigationStrategy cmnetStrategy;

    @Override
    @NotNull
    public String getDisplayName() {
        // A CMnet node with a null display name evaluates its reference name under its equipment
        // and uses that node's display name. If that name is null or the lookup throws, the
        // reference name itself is returned.
        CoreNode node = getNode();
        if (CoreEquipmentHelper.isCMnet(node)) {
            String dispName = node.getDisplayName();
            if (dispName == null) {
                try {
                    CoreNode equNode = node.findMyEquipment();
                    String resolvedName = equNode.evalToNode(node.getReferenceName()).getDisplayName();
                    return resolvedName != null ? resolvedName : node.getReferenceName();
                } catch (CoreNotFoundException | CoreExpressionException e) {
                    return node.getReferenceName();
                }
            }
            return dispName;
        } else {
            return super.getDisplayName();
        }
    }

    @Override
    @NotNull
    public String getDisplayName(@NotNull Locale locale) {
        CoreNode node = getNode();
        if (CoreEquipmentHelper.isCMnet(node)) {
            String dispName = node.getDisplayName(locale);
            // A missing localized name falls back to the non-localized chain above, not to the
            // base class.
            dispName = dispName == null ? this.getDisplayName() : dispName;
            return dispName;
        } else {
            return super.getDisplayName(locale);
        }
    }
}
