/*
 * Holds display state for one microblock node and answers questions about its value nodes: which
 * one is selected, whether their data types agree, whether they can be written, and how to retype
 * them. For node type 266, traverseMicroblock walks the schedule_default, weekly and exception
 * schedule value nodes, then present_value, and hands each one to a request object. Each request
 * type gives a different answer: consistency checks that all value types match, writeability
 * checks privileges, and the setter rewrites the type attribute and converts stored values.
 * isInconsistent, resetAll and resetNode also store the chosen type in baseDataType for
 * getBaseDataType.
 */
package com.callazo.green.core.data;

public class DisplayBACnetMicroblockAdapter extends BACnetMicroblockAdapter {
    /**
     * An empty string means "use the default value node"; any other value is looked up as a direct
     * child name of mbNode.
     */
    String selectedPath;
    /**
     * Stays null until isInconsistent, resetAll or resetNode assigns it.
     */
    Short baseDataType;
    boolean online = false;

    private static final String SCHEDULE_DEFAULT = "schedule_default";
    private static final String WEEKLY_SCHEDULE = "weekly_schedule";
    private static final String DAY_SCHEDULE = "day_schedule";
    private static final String VALUE = "value";
    private static final String EXCEPTION_SCHEDULE = "exception_schedule";
    private static final String LIST_OF_TIME_VALUES = "listoftimevalues";
    private static final String PRESENT_VALUE = "present_value";

    public DisplayBACnetMicroblockAdapter(CoreNode mb, boolean isSub) {
        this(mb, isSub, (short) 0);
    }

    public DisplayBACnetMicroblockAdapter(CoreNode mb, boolean isSub, short type) {
        super(mb, isSub, type);
        // Starts every adapter on the default value node, so getSelectedValueNode never sees a
        // null path after construction.
        resetSelectedValuePath();
    }

    public DisplayBACnetMicroblockAdapter(CoreNode mb) {
        // isSub is derived from whether the parent node is in category 64; the type argument
        // defaults to 0 through the two-argument constructor.
        this(mb, mb.getParent().isInCategory(64));
    }

    public Short getBaseDataType() {
        return baseDataType;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setSelectedValuePath(String path) {
        selectedPath = path;
    }

    public void resetSelectedValuePath() {
        selectedPath = "";
    }

    public CoreNode getSelectedValueNode() {
        CoreNode node = null;
        // An empty path falls back to the adapter's own value node rather than looking up a child.
        if ("".equalsIgnoreCase(selectedPath)) {
            node = getValueNode();
        } else {
            try {
                // A missing child is swallowed, so callers, and the two type getters below,
                // receive null instead of an exception.
                node = mbNode.getChild(selectedPath);
            } catch (CoreNotFoundException ignored) {
            }
        }

        return node;
    }

    public Short getSelectedValueNodeType() {

        return getNodeType(getSelectedValueNode());
    }

    public Short getSelectedValueDataType() {
        return getDataType(getSelectedValueNode());

    }

    public Boolean isInconsistent() {
        boolean retVal = false;
        // When present_value is not of node type 417, its own node type gives the base type
        // directly and the result is always false, with no traversal.
        if (mbNode.getExpectedChild(PRESENT_VALUE).getNodeType() != 417) {
            baseDataType = DataType.getDataType(mbNode.getExpectedChild(PRESENT_VALUE).getNodeType());
        } else {
            DisplayBACnetConsistencyRequest request = new DisplayBACnetConsistencyRequest();


            // The traversal halts on the first mismatch and returns false, which is reported here
            // as inconsistent.
            retVal = !traverseMicroblock(request);
            baseDataType = request.getBaseDataType();
        }

        return retVal;

    }

    public Boolean isWriteable() {
        DisplayBACnetWriteableRequest request = new DisplayBACnetWriteableRequest();

        // With halting off, every value node is checked and the result is true if at least one of
        // them passes.
        return traverseMicroblock(request, false);

    }

    public void resetAll(short type) {
        DisplayBACnetSetterRequest request = new DisplayBACnetSetterRequest();

        request.setBaseDataType(type);
        // The field is updated before traversal, so getBaseDataType reflects the new type even if
        // no node is changed.
        baseDataType = type;
        traverseMicroblock(request);

    }

    public void resetNode(String path, short type) {
        try {
            // The path is evaluated relative to mbNode; only that single node is retyped, not the
            // whole schedule.
            CoreNode node = mbNode.evalToNode(path);
            DisplayBACnetSetterRequest request = new DisplayBACnetSetterRequest();


            request.setBaseDataType(type);
            baseDataType = type;
            request.execute(node);

        } catch (CoreExpressionException e) {
            // A bad path is reported to the user's session with code 3000 and leaves nothing
            // changed, although baseDataType may already be set if the failure came later.
            mbNode.getSession().getUserSession().notifyUserOfError(3000, "bad path to node: " + path);
        }

    }

    public boolean isTraversable() {

        // Is it a schedule object
        boolean retVal = true;
        if (mbNode.getNodeType() == 266) {
            // A node of type 266 is walkable only if it has a default, a non-empty weekly schedule
            // or an exception schedule; an empty weekly schedule alone does not count.
            retVal = mbNode.hasChild(SCHEDULE_DEFAULT) ||
                    (mbNode.hasChild(WEEKLY_SCHEDULE) &&
                            mbNode.getExpectedChild(WEEKLY_SCHEDULE).getSortedChildren().size() > 0) ||
                    mbNode.hasChild(EXCEPTION_SCHEDULE);
        }

        return retVal;
    }

    private boolean traverseMicroblock(DisplayBACnetRequest request) {
        return this.traverseMicroblock(request, true);
    }

    private boolean traverseMicroblock(DisplayBACnetRequest request, boolean haltOnAnswer) {
        // A node of type 266 with nothing to walk reports true, so it counts as consistent in
        // isInconsistent and as writeable in isWriteable.
        if (!isTraversable()) return true;

        // For any other node type no request runs and this false is returned unchanged.
        boolean retVal = false;
        boolean curVal = false;

        // Schedule object - run the request on each value child
        if (mbNode.getNodeType() == 266) {
            if (mbNode.hasChild(SCHEDULE_DEFAULT)) {
                curVal = request.execute(mbNode.getExpectedChild(SCHEDULE_DEFAULT));

                // In halting mode the first false answer ends the walk. Otherwise results are
                // OR-ed together. For example, answers true, false, true give false when halting
                // and true when not.
                if (!curVal && haltOnAnswer) {
                    return false;
                }

                retVal |= curVal;
            }

            if (mbNode.hasChild(WEEKLY_SCHEDULE)) {
                for (CoreNode dayNode : mbNode.getExpectedChild(WEEKLY_SCHEDULE).getSortedChildren()) {
                    if (dayNode.hasChild(DAY_SCHEDULE)) {
                        CoreNode daySchedule = dayNode.getExpectedChild(DAY_SCHEDULE);
                        for (CoreNode timevalue : daySchedule.getSortedChildren()) {
                            if (timevalue.hasChild(VALUE)) {

                                curVal = request.execute(timevalue.getExpectedChild(VALUE));

                                if (!curVal) {
                                    if (haltOnAnswer)
                                        return false;
                                }
                                retVal |= curVal;
                            }
                        }
                    }
                }
            }

            if (mbNode.hasChild(EXCEPTION_SCHEDULE)) {

                for (CoreNode exceptionNode : mbNode.getExpectedChild(EXCEPTION_SCHEDULE).getSortedChildren()) {
                    if (exceptionNode.hasChild(LIST_OF_TIME_VALUES)) {
                        CoreNode schedule = exceptionNode.getExpectedChild(LIST_OF_TIME_VALUES);
                        for (CoreNode timevalue : schedule.getSortedChildren()) {
                            if (timevalue.hasChild(VALUE)) {
                                curVal = request.execute(timevalue.getExpectedChild(VALUE));

                                if (!curVal && haltOnAnswer) {
                                    return false;
                                }

                                retVal |= curVal;
                            }
                        }
                    }
                }

            }

            // present_value is visited only if the request still wants more input; the setter and
            // writeable requests always report complete, so only an undecided consistency request
            // reaches it.
            if (!request.isComplete() && mbNode.hasChild(PRESENT_VALUE)) {

                curVal = request.execute(mbNode.getExpectedChild(PRESENT_VALUE));

                if (!curVal && haltOnAnswer) {
                    return false;
                }

                retVal |= curVal;
            }
        }

        return retVal;
    }

    private abstract class DisplayBACnetRequest {
        public abstract boolean execute(CoreNode node);

        public abstract boolean isComplete();
    }

    private class DisplayBACnetConsistencyRequest extends DisplayBACnetRequest {
        /**
         * 13 serves as "no type found yet": it starts the search and always passes the check in
         * execute.
         */
        private short baseDataType = 13;


        public DisplayBACnetConsistencyRequest() {
            super();
        }

        public short getBaseDataType() {
            return baseDataType;
        }

        public void setBaseDataType(short dataType) {
            baseDataType = dataType;
        }

        public boolean execute(CoreNode node) {


            short thisType = 13;
            // Unknown nodes and nodes in error keep type 13 and so always pass; present_value is
            // read even when it is in error.
            if (node.isKnown() && (!node.isInError() || PRESENT_VALUE.equalsIgnoreCase(node.getReferenceName()))) {
                thisType = DataType.getDataType(node);


                // The first node with a real type fixes the reference. For example, types 5, 5, 4
                // set the base to 5 and fail on the third node.
                if (baseDataType == 13 && thisType != 13) {
                    setBaseDataType(thisType);
                }
            }

            return thisType == baseDataType || thisType == 13;
        }

        public boolean isComplete() {

            // Once a base type is known, present_value is no longer consulted by the traversal.
            return baseDataType != 13;
        }
    }

    private class DisplayBACnetSetterRequest extends DisplayBACnetRequest {
        private short baseDataType = 13;

        private DisplayBACnetSetterRequest( ) {
            super();
        }

         public void setBaseDataType(short baseDataType) {
            this.baseDataType = baseDataType;
        }

        public boolean execute(CoreNode node) {
            // Only nodes of type 417 are retyped; present_value and other node types are reported
            // as handled without change.
            if (node.getNodeType() != 417 || PRESENT_VALUE.equalsIgnoreCase(node.getReferenceName())) return true;
            // Defaulting to the target type means a node without the attribute looks already
            // converted and is left alone.
            int oldAttribute = node.getIntAttribute(CoreNodeConstants.ANY_TYPE, baseDataType);

            if(oldAttribute == baseDataType) {
                return true;
            }

            node.setIntAttribute(CoreNodeConstants.ANY_TYPE, baseDataType);

            // Convert the stored value to the new data type, except for the adapter's own value node.
            if (node != getValueNode()) {
                processValue(node, baseDataType);
            }

            return true;
        }

        public boolean isComplete() {
            return true;
        }

        private void processValue(CoreNode node, short baseDataType) {
            // Types other than 1, 3, 4, 5 and 9 only get the attribute changed; the stored value
            // string is kept as it is.
            switch (baseDataType) {
                case 4:
                case 9:
                    processInteger(node);
                    break;
                case 5:
                    processReal(node);
                    break;
                case 3:
                    processUnsigned(node);
                    break;
                case 1:
                    processBoolean(node);
                    break;
            }

        }

        private int processUnsigned(CoreNode node) {
            String value = node.getValueString();

            int retVal = 0;
            if (value == null) return retVal;

            retVal = processInteger(node);
            // Only the stored text is made positive: "-5" is rewritten as "5", but the method
            // still returns -5.
            if (retVal < 0)
                node.setValueString(Integer.toString(Math.abs(retVal)));

            return retVal;
        }

        private int processInteger(CoreNode node) {
            String value = node.getValueString();
            int retVal = 0;
            if (value == null) return retVal;

            try {
                retVal = Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
                // Decimals are truncated toward the dot: "12.7" becomes 12. If the text before the
                // dot is not an integer, as in "abc.1" or ".5", the result is 1.
                if (value.indexOf('.') >= 0) {
                    try {
                        retVal = Integer.parseInt(value.substring(0, value.indexOf('.')));
                    } catch (NumberFormatException anotherError) {
                        retVal = 1;
                    }
                } else {
                    // Text with no dot maps to 1 for "true" in any case and 0 otherwise. The value
                    // is rewritten only on this failure path, so "12" is left as stored.
                    retVal = "true".equalsIgnoreCase(value) ? 1 : 0;
                }

                node.setValueString(Integer.toString(retVal));
            }

            return retVal;
        }

        private boolean processBoolean(CoreNode node) {
            String value = node.getValueString();
            boolean retVal = false;
            if (value == null) return retVal;

            // Numeric one is accepted as true before parsing. Any other text except "true" in any
            // case, such as "0" or "yes", becomes "false".
            if ("1".equalsIgnoreCase(value) || "1.0".equalsIgnoreCase(value)) {
                value = "true";
            }

            // Boolean.parseBoolean returns true only for "true" ignoring case, and never throws.
            retVal = Boolean.parseBoolean(value);

            node.setValueString(Boolean.toString(retVal));

            return retVal;
        }

        private float processReal(CoreNode node) {
            String value = node.getValueString();
            float retVal = 0;
            if(value == null) return retVal;

            try {
                retVal =  Float.parseFloat(value);
            }
            catch (NumberFormatException e) {
                // Non-numeric text becomes 1.0 for "true" and 0.0 otherwise. The result is always
                // written back in Float form, so "3" becomes "3.0".
                retVal =  "true".equalsIgnoreCase(value) ? 1 : 0;
            }

            node.setValueString(Float.toString(retVal));

            return retVal;
        }
    }

    private class DisplayBACnetWriteableRequest extends DisplayBACnetRequest {

        private DisplayBACnetWriteableRequest() {
            super();
        }

        public boolean execute(CoreNode node) {
            // A node counts as writeable only if it is editable, downloaded, and the session has
            // edit privilege for it.
            return !node.getIsReadOnly() && node.getIsDownloaded() && node.hasEditPriv();
        }

        public boolean isComplete() {
            return true;
        }
    }
}
