/*
 * Extends core expression parsing so a path can continue past the core node tree into the location
 * tree, then into an aspect and one of its properties. parse runs the core parser, and the
 * overridden getCoreNodeForEval handles each path factor, recording progress in the shared
 * LocExpInfo; the result is either a core node or an alternative location with an optional aspect
 * name and property.
 */
package com.callazo.green.directaccess;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreExpressionParser;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.beans.PropertyDescriptor;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Internal class used by the plugins.
 */
public class LocationExpressionParser extends CoreExpressionParser {
    /**
     * Result of one parse; once altLocation is set, expInfo.node is cleared and the location,
     * aspect and property fields describe the target instead.
     */
    public static class LocExpInfo {
        public BaseNode.BaseExpInfo expInfo = new BaseNode.BaseExpInfo();
        public Location altLocation;
        public String aspectName;
        private Class aspectClass;
        public String  aspectProperty;
        public String constantValue;
    }

    /**
     * Read and updated by getCoreNodeForEval for each factor, so parse must assign it before
     * parsing starts.
     */
    protected LocExpInfo locExpInfo;

    private SystemAccess access;

    public LocationExpressionParser(SystemAccess access, CoreNode node, String path) {
        super(node, path);
        this.access = access;
    }

    public LocExpInfo parse(LocExpInfo locExpInfo) throws CoreExpressionException {
        this.locExpInfo = locExpInfo;
        // Cleared so a reused LocExpInfo does not start in location mode from an earlier parse.
        this.locExpInfo.altLocation = null;
        super.parse(locExpInfo.expInfo);
        // The core node only means something when the whole path stayed in the node tree.
        if (this.locExpInfo.altLocation != null) {
            this.locExpInfo.expInfo.node = null;
        }
        return locExpInfo;
    }

    protected CoreNode getCoreNodeForEval(CoreNode node, String factorClause) throws CoreNotFoundException, CoreExpressionException {
        if (locExpInfo.aspectProperty != null ) {
            throw new CoreExpressionException("Cannot have path after aspect property");
        }

        try {
            try {
                // In location mode each further factor walks the location tree, and the same node
                // is returned so the core parser keeps going.
                if (locExpInfo.altLocation != null) {
                    locExpInfo.altLocation = locExpInfo.altLocation.getChild(factorClause);
                    return node;
                } else {
                    return super.getCoreNodeForEval(node, factorClause);
                }
            } catch (CoreNotFoundException ex) {
                // only nodes in categories 16 or 32 fall back to resolving the child through the location
                if (node.isInCategory(16) || node.isInCategory(32)) {
                    Location nodesLocation = getLocationFromNode(node);
                    locExpInfo.altLocation = nodesLocation.getChild(factorClause);
                    return node;
                }
                throw ex;
            }
        } catch (UnresolvableException e) {
            // If getChild failed on the first switch to location mode, altLocation is still null,
            // so it becomes the node's own location and the factor is tried as an aspect there.
            if (locExpInfo.altLocation == null) {
                locExpInfo.altLocation = getLocationFromNode(node);
            }

            if (locExpInfo.aspectName == null) {
                Class aspectClass = findAspect(locExpInfo.altLocation, factorClause);
                if (aspectClass != null) {
                    locExpInfo.aspectClass = aspectClass;
                    locExpInfo.aspectName = aspectClass.getSimpleName();
                    return node;
                }
            }
            else
            if (locExpInfo.aspectProperty == null) {
                // After an aspect, the next unmatched factor must be a bean property of that
                // aspect class.
                if (hasProp(locExpInfo.aspectClass, factorClause)) {
                    locExpInfo.aspectProperty = factorClause;
                    return node;
                }
            }

            // Special Check for Present Value
            if (factorClause.equals("present_value") && locExpInfo.altLocation != null) {
                // present_value is a shortcut: with no aspect it means the PresentValue aspect's
                // value property; after an aspect it selects value on that aspect.
                if (locExpInfo.aspectName == null) {
                    locExpInfo.aspectName = "PresentValue";
                }
                locExpInfo.aspectProperty = "value";
                return node;
            }

            throw new CoreExpressionException("no child \"" + factorClause + "\" under location \"" + locExpInfo.altLocation + "\"");
        }
    }

    /**
     * Failure to resolve is reported as an expression error so callers handle one exception type.
     */
    protected Location getLocationFromNode (CoreNode node) throws CoreExpressionException {
        try {
            return access.resolveGQLPath(node.getPath());
        } catch (UnresolvableException e) {
            throw new CoreExpressionException("cannot resolve \"" + node.getPath() + "\" to a Location");
        }
    }

    /**
     * Matches prop exactly, case included, against the bean property names commons-beanutils finds
     * on clazz.
     */
    private boolean hasProp (Class clazz, String prop) {
        PropertyDescriptor[] propertyDescriptors = PropertyUtils.getPropertyDescriptors(clazz);
        for (PropertyDescriptor p : propertyDescriptors) {
            if (p.getName().equals(prop)) return true;
        }
        return false;
    }

    /**
     * Returns the first potential aspect whose simple name equals name or name plus Aspect,
     * ignoring case, so foo or FOO both match FooAspect; null if none.
     */
    private Class findAspect (Location loc, String name) {
        LocationInternal internalLoc = (LocationInternal) loc;
        Set<Class<? extends Aspect>> potentialAspects = internalLoc.getPotentialAspects();
        for (Class<? extends Aspect> aspect : potentialAspects) {
            String simpleName = aspect.getSimpleName();
            if (name.equalsIgnoreCase(simpleName)) return aspect;
            String namePlusAspect = name + "Aspect";
            if (namePlusAspect.equalsIgnoreCase(simpleName)) return aspect;
        }

        return null;
    }
}
