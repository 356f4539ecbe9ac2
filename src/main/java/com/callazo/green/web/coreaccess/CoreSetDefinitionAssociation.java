/*
 * Represents a read-only association between a core node and a set-definition value binder,
 * identified by an expression key built from the node and the binder's settings. The constructor
 * stores the expression info in a helper, defaults its attribute, then derives the key; the
 * CoreAssociation accessors all forward to that helper. Other associations that use this one are
 * registered in a map guarded by its own lock. Writes are ignored and every value validates.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CoreSetDefinitionAssociation extends SingleValuedAssociation implements CoreAssociation, SetDefinitionAssociation {
    private static final CJTrace trace = new CJTrace(CoreSetDefinitionAssociation.class);
    /**
     * Keyed by association id, so registering a second association with the same id replaces the
     * first.
     */
    Map whoUses = new HashMap();

    private CoreAssociationHelper coreAssocHelper = new CoreAssociationHelper();

    private SetDefinitionValueBinder setDefinitionValueBinder;


    public CoreSetDefinitionAssociation(String id, CoreNode.ExpInfo expInfo, SetDefinitionValueBinder setDefinitionValueBinder){
        super(id, null);
        this.setDefinitionValueBinder = setDefinitionValueBinder;
        setExpInfo(expInfo);
        setReadOnly();
        // With neither an attribute nor a method given, the caller's ExpInfo object is changed in
        // place to read the node's value attribute.
        if (expInfo.attribute == null && expInfo.method == null)
            expInfo.attribute = CoreNode.VALUE;
        // A null node in the expression info yields a null key here.
        setExpression(makeExpressionKey(expInfo.node,setDefinitionValueBinder));
    }

    public Map getWhoUses(){
         synchronized(whoUses){
             // The result is a read-only view backed by the live map, so later additions show
             // through it.
             return Collections.unmodifiableMap(whoUses);
           }
    }

    public void addWhoUses(Association uses){
        synchronized(whoUses){
            if(uses != null)
                whoUses.put(uses.getId(), uses);
        }
    }

    public SetDefinitionValueBinder getSetDefinitionValueBinder() {
        return setDefinitionValueBinder;
    }

    // key built from the node's dbid and the binder's class and settings
    public static String makeExpressionKey(CoreNode node, SetDefinitionValueBinder setDefBinder){
        if(node == null || setDefBinder == null)
            return null;
        StringBuffer expression = new StringBuffer();
        // Appending a Class adds its toString, "class " plus the fully qualified name, after the
        // dbid digits; the three binder strings follow with no separator between them.
        expression.append(node.getDbid()+"");
        expression.append(setDefBinder.getClass());
        expression.append(setDefBinder.getAttributeForKey());
        expression.append(setDefBinder.getAttributeForDisplay());
        expression.append(setDefBinder.getAllowedRuleString());
        return expression.toString();
    }


    public static class NotAccessible extends CJException {

        public NotAccessible(String reason) {
            super(reason);
        }
    }

    public void close(){
        ;
    }

    public ValidationDetails validate(String value){
        // Reports VALID whatever the value.
        return ValidationDetails.VALID;
    }

    public void setValue(String value) throws CJDataValueFormatException{
        ;//do nothing - readonly node
    }

    /*CoreAssociation - delegated to the helper*/
    public CoreNode getNode() {
        return coreAssocHelper.getNode();
    }

    public CoreNode.ExpInfo getExpInfo() {
        return coreAssocHelper.getExpInfo();
    }

    public void setExpInfo(CoreNode.ExpInfo expInfo) {
        coreAssocHelper.setExpInfo(expInfo);
    }

    public NodeAttribute getAttribute() {
        return coreAssocHelper.getAttribute();
    }

     public boolean isMethodCall() {
        return coreAssocHelper.isMethodCall();
    }

    public String callMethod() throws CoreExpressionException {
        return coreAssocHelper.callMethod();
    }

     public boolean isDependent() {
        return coreAssocHelper.isDependent();
    }

    public void setDependent(boolean dependent) {
        coreAssocHelper.setDependent(dependent);
    }

    public String toString(){
        return super.toString()+ " SetDef Base Node=["+ coreAssocHelper.getExpInfo().node.toString() +"]";

    }

}
