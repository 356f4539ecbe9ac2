/*
 * Location type for microblock components, built on LocationBase with visitor dispatch and a
 * factory method. A node counts as a component only when two navigation hops, from the node to its
 * microblock and from that microblock to its equipment, land on the same equipment node that
 * findMyEquipment reports. The strategies for the hops are chosen by whether that equipment is
 * CMnet. They are static instances shared by every instance of the class.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.addonsupport.access.impl.navigation.CMnetMicroblockComponentNavigationStrategy;
import com.callazo.green.addonsupport.access.impl.navigation.CMnetMicroblockNavigationStrategy;
import com.callazo.green.addonsupport.access.impl.navigation.CoreNodeNavigationStrategy;
import com.callazo.green.addonsupport.access.impl.navigation.ExecBMicroblockComponentNavigationStrategy;
import com.callazo.green.addonsupport.access.impl.navigation.ExecBMicroblockNavigationStrategy;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MicroblockComponentImpl extends LocationBase {

    /**
     * The no-argument instance has no context, tree or node. It supplies the overridden hooks,
     * such as isValidLocation and create, that build real locations.
     */
    protected MicroblockComponentImpl() {
    }

    private MicroblockComponentImpl(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        super(context, tree, node);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
        visitor.visitMicroblockComponent(this);
    }

    @Override
    @Nullable
    public <T> T accept(@Nullable T parent, @NotNull TreeVisitor<T> visitor) {
        return visitor.visitMicroblockComponent(parent, this);
    }

    @Override
    @NotNull
    protected LocationDefinition getLocationDefinition() {
        return LocationDefinition.microblockComponentType;
    }

    @Override
    protected boolean isValidLocation(@NotNull TreeBase tree, @NotNull CoreNode node) {
        try {
            // providedEq is the equipment the node reports for itself, and foundEq is the one
            // reached by the two hops. They must be equal, so a node whose microblock parent leads
            // to a different equipment is rejected.
            CoreNode providedEq = node.findMyEquipment();
            CoreNode foundEq;
            if (CoreEquipmentHelper.isCMnet(providedEq)) {
                CoreNode mb = cmnetComponentStrategy.getParentNode(node);
                foundEq = cmnetMbStrategy.getParentNode(mb);
            } else {
                CoreNode mb = execBComponentStrategy.getParentNode(node);
                foundEq = execBMbStrategy.getParentNode(mb);
            }
            return providedEq.equals(foundEq);
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    @Override
    @NotNull
    protected MicroblockComponentImpl create(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        return new MicroblockComponentImpl(context, tree, node);
    }

    /**
     * The Mb strategies step from a microblock up to its equipment and the Component strategies
     * step from a component up to its microblock. Each has one variant for CMnet equipment and one
     * for the rest.
     */
    private static final CoreNodeNavigationStrategy execBMbStrategy = new ExecBMicroblockNavigationStrategy();
    private static final CoreNodeNavigationStrategy cmnetMbStrategy = new CMnetMicroblockNavigationStrategy();

    private static final CoreNodeNavigationStrategy execBComponentStrategy = new ExecBMicroblockComponentNavigationStrategy();
    private static final CoreNodeNavigationStrategy cmnetComponentStrategy = new CMnetMicroblockComponentNavigationStrategy();
}
