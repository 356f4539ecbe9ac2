/*
 * Builds the ProxyObject subclass that represents either a tree node or an XML element. For a
 * node, category membership is tested first, then the node type, with some types narrowed further
 * by reference name, parent path, parent or grandparent name, or ancestry. Any node that matches
 * nothing ends in a CJRuntimeException. For an element, the upper-cased element name is looked up
 * in a static map, which the static initializer fills once from each registered class's static
 * xmlElementNames array.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.sched.ScheduleGroupBase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class ProxyFactory {

    private static final CJTrace trace = new CJTrace(ProxyFactory.class);

    private ProxyFactory() {} // to prevent creation of instances, as usage is static methods only

    public static ProxyObject createProxy(CoreNode node){
        // Category tests run before the type switch, and in this order, so a node in several of
        // these categories gets the first match. Each cast requires the node to be the matching
        // Core subclass.
        if (node.isInCategory(2105344)
                || node.isInCategory(3145728)){
            return new ProxyEquipmentNode((CoreEquipmentNode)node);
        } else if(node.isInCategory(32768)){
            return new ProxyNetworkNode((CoreNetwork)node);
        } else if(node.isInCategory(4096)) {
            return new ProxyDeviceNode((CoreHWDevice)node);
        } else {

        // Reached only when none of the category tests matched.
        switch(node.getNodeType()){
        case 4:{
            // Checked before the parent lookup, so a "~security" node becomes ProxySecurity
            // whatever its parent is.
            if (node.getReferenceName().equals("~security")) {
                return new ProxySecurity();
            }
            CoreNode parent = node.getParent();
            String parentFullPath = parent.getFullPath();
            // Connection nodes are not built here; ProxyConnection.createConnection chooses the
            // proxy for the node.
            if (parentFullPath.equals("/trees/config/connections"))
                return ProxyConnection.createConnection(node);
            else if (parentFullPath.equals("/trees/config/operator_groups")) {
                return new ProxyOperatorGroup();
            }
            else if (parentFullPath.equals("/trees/config/modemconfiguration")) {
                return new ProxyModem();
            }
        }
        // A type 4 node whose name and parent path match none of the cases above falls through to
        // the exception at the end.
        break;
        case 5:
        case 66:
            // Types 5 and 66 share this branch: source trees get ProxySourceTree, and any other
            // tree gets ProxyTree built from the node.
            if (TreeType.isSourceTree(node.getTreeType()))
                return new ProxySourceTree();
            else
                return new ProxyTree(node);
        case 9: return new ProxyAreaNode();
        case 16: return new ProxyOperator();
        case 18: return new ProxyRoles();
        case 20: return new ProxyScheduleWeekly();
        case 21: return new ProxyScheduleDate();
        case 22: return new ProxyScheduleRange();
        case 23: return new ProxyScheduleCalendar();
        case 24: return new ProxyScheduleList();
        case 25: return new ProxyScheduleWildcard();
        case 31:
        case 70:
            {
                // Only nodes below the session's schedule group base become ProxyScheduleGroup;
                // the same types elsewhere break out and end in the exception.
                CoreNode scheduleGroupBase = new ScheduleGroupBase(node.getSession()).getBase();
                if (scheduleGroupBase.isAncestorOf(node)){
                    return new ProxyScheduleGroup();
                }
            }
            break;
        case 32:
            // Only the node with reference name "system" is supported for type 32; any other name
            // ends in the exception.
            if (node.getReferenceName().equals("system"))
                return new ProxySystemSettings();
            break;
        case 35: return new ProxyReportNode();
        case 43: return new ProxyReportDefinition();
        case 50: return new ProxyScheduleCont();
        case 51: return new ProxyScheduleDatedWeekly();
        case 52: return new ProxyEventTemplateV2();
        case 54:
        case 55: return new ProxyDesignerNotes(node);
        case 56: return new ProxyNotifications();
        case 61: return new ProxyHSEntry();
        case 67:
        case 68: return new ProxyHSLink(node);
        case 75:
            {
                // Same ancestry rule as types 31 and 70, but the result here is
                // ProxyScheduleGroupDir.
                CoreNode scheduleGroupBase = new ScheduleGroupBase(node.getSession()).getBase();
                if (scheduleGroupBase.isAncestorOf(node)){
                    return new ProxyScheduleGroupDir();
                }
            }
            break;
        case 105: return new ProxySiteNode();
        // The parent's reference name picks the category proxy, for example a parent named
        // "#trendcategories" yields ProxyUICategory((short)2). If no name matches, a grandparent
        // named "#eventtemplates" gives ProxyEventTemplateV1. A null parent or grandparent ends in
        // the exception.
        case 500:{
                CoreNode parent = node.getParent();
                if (parent != null) {
                    String parentRefName = parent.getReferenceName();
                    if (parentRefName.equals("#eventcategories")){
                        return new ProxyEventCategory();
                    } else if (parentRefName.equals("#schedulecategories")){
                        return new ProxyScheduleCategory();
                    } else if (parentRefName.equals("#graphicscategories")){
                        return new ProxyUICategory((short)0);
                    } else if (parentRefName.equals("#propertiescategories")){
                        return new ProxyUICategory((short)1);
                    } else if (parentRefName.equals("#reportcategories")){
                        return new ProxyUICategory((short)3);
                    } else if (parentRefName.equals("#trendcategories")){
                        return new ProxyUICategory((short)2);
                    } else {
                        CoreNode grandParent = parent.getParent();
                        if (grandParent != null)
                            if (grandParent.getReferenceName().equals("#eventtemplates")){
                                return new ProxyEventTemplateV1();
                            }
                    }
                }
            }
            break;
        default:break;
        } // switch

        } // else

        // Every unmatched path lands here, and the message includes the node's full path for
        // diagnosis.
        throw new CJRuntimeException("ProxyFactory: Cannot find proxy for node \"" + node.getFullPath() + "\"");

    }

    public static ProxyObject createProxy(Element xmlElement){

        String xmlElementName = xmlElement.getName();

        // Keys are stored upper-cased, so "hs-entry" and "HS-ENTRY" both resolve to ProxyHSEntry.
        Class aClass = (Class)xmlElementNameMap.get(xmlElementName.toUpperCase());
        if (aClass == null)
            throw new CJRuntimeException("Unknown XML element name: " + xmlElementName);
        try {

            Constructor ctor = null;
            try {

                // A public constructor taking a String is preferred and receives the element name
                // with its original case. getConstructor only finds public constructors, so a
                // class without one uses its no-argument constructor instead.
                ctor = aClass.getConstructor(new Class[]{String.class});
                return (ProxyObject)ctor.newInstance(new Object[]{xmlElementName});

            } catch (NoSuchMethodException e){
                return (ProxyObject)aClass.newInstance();
            }
        } catch (Exception e){
            // Any reflection, constructor or cast failure is wrapped here, and the message names
            // only the element.
            throw new CJRuntimeException("Error creating object to represent XML element: " + xmlElementName);
        }
    }

    /**
     * Maps upper-cased element names to proxy classes. It must be declared above the static block,
     * because static initializers run in textual order and the block would otherwise see null.
     */
    private static final Map xmlElementNameMap = new HashMap();

    static {
        registerXmlElementNamesForClass(ProxyTree.class);
        registerXmlElementNamesForClass(ProxySourceTree.class);
        registerXmlElementNamesForClass(ProxyAreaNode.class);
        registerXmlElementNamesForClass(ProxyDeviceNode.class);
        registerXmlElementNamesForClass(ProxyEquipmentNode.class);
        registerXmlElementNamesForClass(ProxyEventTemplateV1.class);
        registerXmlElementNamesForClass(ProxyEventTemplateV2.class);
        registerXmlElementNamesForClass(ProxyEventCategory.class);
        registerXmlElementNamesForClass(ProxyUICategory.class);
        registerXmlElementNamesForClass(ProxyModem.class);
        registerXmlElementNamesForClass(ProxyNetworkNode.class);
        registerXmlElementNamesForClass(ProxyOperator.class);
        registerXmlElementNamesForClass(ProxyReportNode.class);
        registerXmlElementNamesForClass(ProxyReportDefinition.class);
        registerXmlElementNamesForClass(ProxyRoles.class);
        registerXmlElementNamesForClass(ProxyScheduleCalendar.class);
        registerXmlElementNamesForClass(ProxyScheduleDate.class);
        registerXmlElementNamesForClass(ProxyScheduleGroup.class);
        registerXmlElementNamesForClass(ProxyScheduleGroupDir.class);
        registerXmlElementNamesForClass(ProxyScheduleList.class);
        registerXmlElementNamesForClass(ProxyScheduleRange.class);
        registerXmlElementNamesForClass(ProxyScheduleWeekly.class);
        registerXmlElementNamesForClass(ProxyScheduleWildcard.class);
        registerXmlElementNamesForClass(ProxyScheduleCont.class);
        registerXmlElementNamesForClass(ProxyScheduleDatedWeekly.class);
        registerXmlElementNamesForClass(ProxyScheduleCategory.class);
        registerXmlElementNamesForClass(ProxySiteNode.class);
        registerXmlElementNamesForClass(ProxySystemSettings.class);
        registerXmlElementNamesForClass(ProxySecurity.class);
        // Connection proxies are registered through ProxyConnection rather than being listed here.
        ProxyConnection.registerSubclasses(); 
        registerXmlElementNamesForClass(ProxyOperatorGroup.class);
        registerXmlElementNamesForClass(ProxyNotifications.class);
        registerXmlElementNamesForClass(ProxyDesignerNotes.class);
        registerXmlElementNamesForClass(ProxyHSLink.class);
        registerXmlElementNamesForClass(ProxyHSEntry.class);
    }

    /**
     * Reads the class's static xmlElementNames array by reflection. getDeclaredField finds only
     * fields declared on that class itself, not inherited ones. Any exception thrown while the
     * static block runs makes the first use of ProxyFactory fail with ExceptionInInitializerError.
     */
    static void registerXmlElementNamesForClass(Class aClass){
        // This check sits outside the try, so its exception reaches the caller without being
        // wrapped again.
        if (!ProxyObject.class.isAssignableFrom(aClass)){
            String msg = "Cannot register a non-ProxyObject class (attempted " + aClass.getName() + ").";
            if (trace.general) {trace.error(msg);}
            System.out.println(msg);
            throw new CJRuntimeException(msg);
        }
        try {
            
            Field namesField = aClass.getDeclaredField("xmlElementNames");
            String[] xmlNames = (String[])namesField.get(null);
            for (int i = 0; i < xmlNames.length; i ++){
                String xmlName = xmlNames[i];
                // put replaces the old entry before the conflict is detected. A name repeated
                // within one class also counts as a conflict, with the same class named twice in
                // the message.
                Class oldClass = (Class)xmlElementNameMap.put(xmlName.toUpperCase(), aClass);
                if (oldClass != null){
                    String msg = "Conflicting XML element names: both " + aClass.getName() + " and " + oldClass.getName() + " are defined to use " + xmlName;
                    if (trace.general) {trace.error(msg);}
                    System.out.println(msg);
                    // The catch below catches this exception, logs it again and rethrows it with
                    // this message appended after its own.
                    throw new CJRuntimeException(msg);
                }
            }
            
        } catch (Exception e){
            
            String msg = "Error registering XML element names for class " + aClass.getName();
            if (trace.general) {trace.error(msg, e);}
            System.out.println(msg);
            throw new CJRuntimeException(msg + ".  Exception: " + e.getMessage());
            
        }
    }

}
