package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A value binder that reads and writes a list of alarm values as a comma separated string.
 * 
 * For event enrollment microblocks each list element holds a choice: 0 stores the value in the
 * boolean_value child, 11 stores it in the unsigned_value child.  For other microblocks the value is
 * stored directly in the list element.
 */
public class AlarmValuesValueBinder extends PrimitiveValueBinder {
    /**
     * Tracing used for definition errors.
     */
    private final static CJTrace trace = new CJTrace(AlarmValuesValueBinder.class);

    /**
     * Replaces the list elements of the associated node with the comma separated values given.
     * Invalid values are skipped.
     *
     * @param assoc the association of the list node
     * @param value the comma separated list of values
     */
    @Override
    public void setValue(Association assoc, java.lang.String value){
        // The whole list is replaced: once the template and the microblock type are known, old
        // elements are deleted, then one clone is made per valid value.
        CoreNode alarmValueListNode = ((CoreAssociation)assoc).getNode();

        // Fails with a runtime exception before anything is deleted or added if the definition
        // does not have exactly one child to clone.
        CoreNode cloneNode = getCloneNode(alarmValueListNode);
        String targetName = cloneNode.getReferenceName();

        //now add the list of nvalues back in
        boolean isEventEnrollment = false;
        // The microblock type decides whether values go into the choice children or straight into
        // the element.
        try{
            isEventEnrollment = getIsEventEnrollment(alarmValueListNode);
        }catch(CoreNotFoundException cnfe){
            throw new CJRuntimeException("Cannot determine parent node type, cannot create a new node.");
        }

        //purge the list
        purgeList(alarmValueListNode);
        setListValues(value, alarmValueListNode, cloneNode, targetName, isEventEnrollment);
    }

    /**
     * Deletes every present child and commits; deletion failures are ignored so the rest still go.
     */
    private void purgeList(CoreNode alarmValueListNode){
        if (alarmValueListNode.hasChildren()){
            for(CoreNode alarmValueNode : alarmValueListNode.getChildren()){
                try{
                    if (!alarmValueNode.getIsAbsent()) alarmValueNode.delete();
                }catch(CoreDatabaseException cde){
                    //nothing
                }
            }
        }
        // The commit runs before new elements are cloned, so the deletes stay committed even if
        // later steps fail.
        alarmValueListNode.getSession().commit();
    }

    private CoreNode getCloneNode(CoreNode alarmValueListNode){
        CoreNode defNode = null;
        try{
            defNode = alarmValueListNode.getCoreNodeAttribute(CoreNode.DEFINITION);
        }catch(CoreNotFoundException coreNotFound){
            throw new CJRuntimeException("No set definition was found, cannot create a new node.");
        }
        if (defNode == null) {
            trace.error("No setdefintion was found, cannot create a new node.");
            throw new CJRuntimeException("No setdefintion was found, cannot create a new node.");
        }
        List<CoreNode> listElements = defNode.getSortedChildren();
        // Zero or several children both fail, because the single child is the template for every
        // new element.
        if (listElements.size() != 1) {
            trace.error("Definition for \"" + alarmValueListNode.getPath() + "\" must have only one child");
            throw new CJRuntimeException("Definition for \"" + alarmValueListNode.getPath() + "\" must have at " +
                    "least one child");
        }
        return listElements.get(0);
    }

    private void setListValues(String value, CoreNode alarmValueListNode, CoreNode cloneNode, String targetName,
                               boolean eventEnrollment){
        // For example "3, true,x" yields tokens "3", "true" and "x"; on an event enrollment list
        // "x" is skipped.
        StringTokenizer newValues = new StringTokenizer(value, ",");
        while (newValues.hasMoreTokens()) {
            String newValue = newValues.nextToken();
            try {
                newValue = newValue.trim();
                if (validateValue(newValue, eventEnrollment)){
                    // Each clone gets a fresh unique reference name built from the template's
                    // name.
                    String cloneRefName = alarmValueListNode.makeUniqueRefName(targetName);
                    RefName.validate(cloneRefName);
                    CoreNode newNode = cloneNode.clone(alarmValueListNode, cloneRefName);
                    setChildValue(newNode, eventEnrollment, newValue);
                }
            }catch(CJException e) {/*do nothing */}
        }
    }

    /**
     * Gets the values of the list node's children and returns them as a comma separated string.
     *
     * @param assoc The association of the list node
     * @return the comma separated list of values, or null if there are none.
     */
    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        StringBuilder builder = new StringBuilder();
        try {
            CoreNode alarmValueListNode = ((CoreAssociation)assoc).getNode();
            // Refreshes the list node before its children are read.
            alarmValueListNode.makeFresh(0, 1000L);

            boolean isEventEnrollment = getIsEventEnrollment(alarmValueListNode);

            List<CoreNode> alarmChildren = getFreshChildren(alarmValueListNode);

            if (alarmChildren.size() > 0){
                boolean needsComma = false;
                for(CoreNode alarmValueNode : alarmChildren){
                    if (!alarmValueNode.getIsAbsent()){
                        String value = getChildValue(alarmValueNode, isEventEnrollment);
                        if (value != null){
                            if (needsComma) builder.append(", ");
                            builder.append(value);
                            needsComma = true;
                        }
                    }
                }
            }
        }catch(CJException e){
        }
        // Values are joined with ", "; an empty result, or any error part way, gives null or the
        // values read so far.
        return builder.length() > 0 ? builder.toString() : null;
    }

    private boolean getIsEventEnrollment(CoreNode alarmValueListNode) throws CoreNotFoundException {
        CoreNode mbNode = alarmValueListNode.findMyMicroblock();
        // node type 260 is an event enrollment microblock
        return mbNode.getNodeType() == 260;
    }

    private String getChildValue(CoreNode alarmValueNode, boolean isEventEnrollment){
        String value = null;
        if (isEventEnrollment){
            String choiceString = alarmValueNode.getValueString();
            // A missing choice gives -1, which matches no case and yields null, so the element is
            // left out.
            int choice = choiceString == null ? -1 : Integer.parseInt(choiceString);
            switch(choice){
                case 11:
                    value = alarmValueNode.getExpectedChild("unsigned_value").getValueString();
                    break;
                case 0:
                    value = alarmValueNode.getExpectedChild("boolean_value").getValueString();
                    break;
            }
        }else value = alarmValueNode.getValueString();
        return value;
    }

    /**
     * Event enrollment accepts true or false in any case, or a non-negative integer; other lists
     * accept only non-negative integers.
     */
    private boolean validateValue(String value, boolean isEventEnrollment){
        try{
            if (isEventEnrollment){
                return (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")
                        || Integer.parseInt(value) >= 0);
            }else return Integer.parseInt(value) >= 0;
        }catch(NumberFormatException e){
        }
        return false;
    }

    private void setChildValue(CoreNode alarmValueNode, boolean isEventEnrollment, String value)
            throws CJException {
        if (isEventEnrollment){
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")){
                // Choice 0 stores the boolean in lower case in boolean_value.
                alarmValueNode.setValueString("0");
                alarmValueNode.getExpectedChild("boolean_value").setValueString(value.toLowerCase());
            }else{
                try{
                    int intValue = Integer.parseInt(value);
                    if (intValue < 0) throw new CJException("invalid unsigned value");
                    // Choice 11 stores the number in unsigned_value.
                    alarmValueNode.setValueString("11");
                    alarmValueNode.getExpectedChild("unsigned_value").setValueString(value);
                }catch(NumberFormatException e){
                    throw new CJException(e.getMessage());
                }
            }
        }else{
            try{
                int intValue = Integer.parseInt(value);
                if (intValue < 0) throw new CJException("invalid unsigned value");
                alarmValueNode.setValueString(value);
            }catch(NumberFormatException e){
                throw new CJException(e.getMessage());
            }
        }
    }

    /**
     * Makes the children fresh before they are read and returns them sorted.
     */
    private List getFreshChildren( CoreNode listNode ) {
        List<CoreNode> mychildren = listNode.getChildren();
        try {
            // If there are no children, make the list fresh and then its children
            if ( mychildren.size() == 0 ) {
                // An empty child list is first loaded by refreshing the list node, then each
                // loaded child is refreshed.
                listNode.makeFresh( 1 );

                mychildren = listNode.getChildren();
                Iterator iter = mychildren.iterator();
                while( iter.hasNext() ) {
                    CoreNode child = (CoreNode)iter.next();
                    child.makeFresh( 1 );
                }
            }
            else {
                // With an ACCESS attribute the list node itself is made fresh; otherwise each child is.
                if ( listNode.hasAttribute( CoreNode.ACCESS ) ) {
                    listNode.makeFresh( 1 );
                } else {
                    Iterator iter = mychildren.iterator();
                    while( iter.hasNext() ) {
                        CoreNode child = (CoreNode)iter.next();
                        child.makeFresh( 1 );
                    }
                }
            }
        }catch(CJException e){}
        return CoreNode.sort(mychildren);
    }
}
