/*
 * Declares the abstract contract for a node in a session-owned tree. It covers identity by dbid
 * and parent dbid, the value in raw, canonical, display and database string forms, boolean flags
 * and typed attributes keyed by NodeAttribute, child and ancestor lookup, path building, privilege
 * checks, expression evaluation, cloning and tree membership. Nearly every member is abstract, so
 * behaviour comes from subclasses. The only code here (compareTo, setParNeedsWriting and
 * getFullPath) is written purely in terms of the abstract getters and setters. The int constants
 * are single-bit options that can be combined into one mask.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.category.Category;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implementing Comparable lets node collections be sorted by the order in compareTo. Attribute
 * constants used unqualified here, such as PAR_NEEDS_WRITING, reach this class by inheritance
 * through CoreNodeUtility.
 */
public abstract class CoreNode extends CoreNodeUtility implements Comparable<CoreNode>
{
    public abstract DbNodeData getDbNodeData();

    public abstract CoreDataSession getSession();

    public abstract long getDbid();

    public abstract Long getDbidObject();

    /** True for the root node of the database (dbid 1). */
    public abstract boolean isRootNode();

    public abstract long getParentDbid();

    public abstract String getDisplayName();

    /**
     * Locale-specific overload of getDisplayName(). The no-argument form takes no locale, so which
     * language it returns is left to each subclass.
     */
    public abstract String getDisplayName(Locale locale);

    /**
     * The typed views asBoolean, asInteger, asUnsigned and asCJDateContent each declare
     * CJInvalidDataTypeException, while getValueString declares no exception.
     */
    public abstract BooleanData asBoolean()
        throws CJInvalidDataTypeException;

    public abstract IntegerData asInteger()
            throws CJInvalidDataTypeException;

    public abstract UnsignedData asUnsigned()
            throws CJInvalidDataTypeException;

    public abstract CJDateContentData asCJDateContent()
            throws CJInvalidDataTypeException;

    public abstract String getValueString();

    /**
     * getCanonicalValueString and getDbCanonicalValueString declare CJDataValueException, unlike
     * getValueString, getDisplayValueString and getDbDisplayValueString.
     */
    public abstract String getCanonicalValueString()
        throws CJDataValueException;

    public abstract String getDbCanonicalValueString()
        throws CJDataValueException;

    public abstract boolean hasDisplayValueString();

    public abstract String getDisplayValueString();

    public abstract String getDbDisplayValueString();

    public abstract String getReferenceName();

    /**
     * Natural order of nodes: by sort value, then reference name, then dbid.
     */
    public int compareTo(CoreNode other)
    {
        // Integer.compare is used instead of subtraction, so extreme sort values such as
        // Integer.MIN_VALUE against 1 cannot overflow into the wrong sign.
        int c = Integer.compare(getSort(), other.getSort());
        // String.valueOf turns a null reference name into the text "null", so null names never
        // throw and sort as if named "null". For example, with equal sort values, "alpha" against
        // "beta" gives a negative result.
        if (c == 0)
            c = String.valueOf(getReferenceName()).compareTo(String.valueOf(other.getReferenceName()));
        // The dbid tie-break makes two nodes compare as 0 only when sort, name and dbid all match.
        // For example, sort 5, name "x", dbids 10 and 12 gives a negative result.
        return c != 0 ? c : Long.compare(getDbid(), other.getDbid());
    }

    public abstract int getSort();

    public abstract short getNodeType();

    public abstract short getBaseDataType();

    public abstract int getChildrenCats();

    public abstract int getTrees();

    public abstract int getTimestamp();

    public abstract int getCategories();

    public abstract boolean getNewlyCreated();

    public abstract boolean getHasAllChildren();

    public abstract boolean getChildDeleted();
    
    public abstract boolean isNodeOrDescendantModified();

    public abstract boolean getMarkedForDelete();

    public abstract boolean getHasTempChildrenOnly();

    public abstract boolean getIsXMLOnlyNode();

    /**
     * Sort is the first key of compareTo, so a node held in a sorted set or tree map must be
     * removed before setSort and re-added after it, or the collection loses track of it.
     */
    public abstract void setSort(int val);

    public abstract void setTimestamp(int val);

    public abstract void setTrees(int val);

    /**
     * Returns void and takes a CmnetAddressInfo, so any result reaches the caller only through
     * changes to the passed object. It declares CoreNotFoundException.
     */
    public abstract void getSGMP(CmnetAddressInfo info)
        throws CoreNotFoundException;
    
    public abstract boolean getIsUploaded();
    
    public abstract boolean getNeedsPreFresh();

    public abstract boolean getIsDownloaded();

    public abstract boolean getIsReadOnly();

    public abstract boolean getIsAbsent();

    public abstract boolean getIsMomentary();
    
    public abstract boolean getIsValueUserPreset();

    public abstract boolean getBubbleUpChange();

    public abstract boolean getIsMountPoint();

    public abstract boolean getIsBlobMaster();

    public abstract boolean getIsBlobChild();

    public abstract boolean getIsDeltaMaster();

    public abstract boolean getIsDeltaChild();

    public abstract boolean getIsDeltaBlobChild();

    public abstract boolean getIsTransparent();

    public abstract boolean getIsNotSub();

    public abstract boolean getIsInvisible();

    public abstract boolean getWriteLast();

    public abstract boolean hasSecurity();

    public abstract boolean getIsTreeChangeObserver();

    public abstract boolean hasSchedule();

    public abstract boolean getParNeedsWriting();

    /**
     * On a momentary node the call does nothing in either direction, so PAR_NEEDS_WRITING is
     * neither set nor cleared there. Otherwise it routes through the abstract setFlag.
     */
    public void setParNeedsWriting(boolean val)
    {
        if (!getIsMomentary())
            setFlag(PAR_NEEDS_WRITING, val);
    }

     public abstract boolean getRequiresChangeReason();

    public abstract boolean getHasUserChangedValue();

    public abstract void setValueDownloadComplete();

    public abstract int getOldTimestamp();

    public abstract void setOldTimestamp(int val);

    /**
     * Determine whether this node contains a known value.
     * @return true if the value for this node is known, false otherwise.
     */
    public abstract boolean isKnown();

    /**
     * Determine whether this node contains a temp value.
     * @return true if a temp value is present, false otherwise
     */
    public abstract boolean hasTempValue();

    public abstract boolean isInError();

    public abstract CJException getError();

    public abstract void setError(CJException ex);

    /**
     * Request a value refresh.
     *
     * @param maxAgeSeconds The number of seconds old the value can get before a refresh is requested.
     * @return true if the value is currently valid.
     * @throws CJException on refresh errors.
     */
    public abstract boolean makeFresh(int maxAgeSeconds) throws CJException;

    /**
     * Request a value refresh.
     * @param maxAgeSeconds The number of seconds old the value can get before a refresh is requested.
     * @param smartCopy identifies where the refresh result is put.
     * @return true if the refresh request was made.
     * @throws CJException on refresh errors.
     */
    public abstract boolean makeFresh(int maxAgeSeconds, long smartCopy) throws CJException;

    public abstract boolean getIsTemporaryNode();

    public abstract boolean hasAttribute(NodeAttribute attribute);

    public abstract int getTreeType();

    //***
    //*** READ/WRITE/UPDATE OF PARAMETERS, STATUS, COMMANDS, ETC
    //***

    public abstract AccessSpecifier getAccess();

    public abstract String getAccessString();

    public abstract void setAccess(AccessSpecifier access);

    public abstract void setRawValueString(String val);

    public abstract void setRawValueStringWithParStamp(String val);

    /**
     * Takes an int mask. The single-bit constants declared further down can be combined into such
     * an int.
     */
    public abstract void setValueString(String val, int setMask);

    public abstract void clearTempValueString(int setMask);

    /**
     * Unlike setValueString(String), this overload and validate declare CJDataValueException, so a
     * rejected value surfaces as a checked failure.
     */
    public abstract void setValueStringAfterValidation(String val) throws CJDataValueException;

    public abstract void setValueString(String val);

    public abstract void setDisplayValueString(String val)
        throws CJDataValueException;

    public abstract void setTransientValueString(String val);

    public abstract void validate(final NodeAttribute whichValue, String val) throws CJDataValueException;

    public abstract void checkValueNotNull() throws CJDataValueException;

    public abstract void checkDbValueNotNull() throws CJDataValueException;

    public abstract boolean isSubAccess();

    public abstract boolean isParentGen5List();
    
    public abstract void setDisplayName(String val);
    
    public abstract void setReferenceName(String val);

    public abstract void setReferenceName(String val, boolean rename);

    //***
    //*** NODE ATTRIBUTES
    //***

    public abstract void setFlag(NodeAttribute attribute, boolean value);

    public abstract boolean getFlag(NodeAttribute attribute);

    public abstract void setFlagsFromXml(String val);

    public abstract int getAllFlagBits();

    //***
    //*** DELETION
    //***

    public abstract void delete() throws CoreDatabaseException;

    //***
    //*** CREATING NEW NODES
    //***

    public final static int AS_TEMPORARY = 1;
    public final static int IGNORE_MOMENTARY = 2;
    public final static int IGNORE_TIMESTAMP = 4;
    public final static int IGNORE_PARSTAMP = 8;
    public final static int IGNORE_VALUE_HANDLERS = 16;
    public final static int IGNORE_DIRTY_NOTIFY = 32;
    public final static int FORCE_CHANGE = 64;
    public final static int NO_AUDIT = 128;

    /**
     * The createChild overloads take a short type code plus a reference name as a String or a
     * Constant. Longer forms add a sort value, a temporary flag with an initial value, and
     * ignoreParStamp. None declare an exception, whereas both createNewChild forms declare
     * CoreNotFoundException.
     */
    public abstract CoreNode createChild(short type, String reference_name);

    public abstract CoreNode createChild(short type, Constant reference_name);

    public abstract CoreNode createChild(short type, String reference_name, int sort);

    public abstract CoreNode createChild(short type, String reference_name, boolean as_temporary, String value);

    public abstract CoreNode createChild(short type, String reference_name, boolean as_temporary, String value, boolean ignoreParStamp);

    public abstract CoreNode createNewChild()
        throws CoreNotFoundException;

    public abstract CoreNode createNewChild(String type)
        throws CoreNotFoundException;

    //***
    //*** RETRIEVE PARENTS AND CHILDREN
    //***

    public abstract CoreNode getParent();

    public abstract List<CoreNode> getSiblings(boolean allowTemps);

    public abstract boolean hasChild(Constant reference_name);

    public abstract boolean hasChild(String reference_name);

    public abstract boolean hasChildByAttribute(NodeAttribute attr, String displayName);

    public abstract boolean hasVisibleChild(String reference_name);

    /**
     * The lookups from getChildBySort through getChild declare CoreNotFoundException, so a missing
     * child is a checked failure the caller must handle.
     */
    public abstract CoreNode getChildBySort(int sort)
        throws CoreNotFoundException;

    public abstract CoreNode getChildByAttribute(NodeAttribute attr, String displayName)
        throws CoreNotFoundException;

    public abstract CoreNode getChildByAttribute(NodeAttribute attr, String displayName, boolean showTemporaries)
        throws CoreNotFoundException;

    public abstract CoreNode getChildByType(short type)
        throws CoreNotFoundException;

    public abstract CoreNode getChildByCategory(int category)
        throws CoreNotFoundException;

    public abstract CoreNode getOnlyChild() throws CoreNotFoundException;

    public abstract CoreNode getChild(Constant constant) throws CoreNotFoundException;

    public abstract CoreNode getChild(String reference_name)
        throws CoreNotFoundException;

    /**
     * The getExpectedChild variants declare no checked exception, so callers get no checked signal
     * when the child is absent.
     */
    public abstract CoreNode getExpectedChild(String reference_name);

    public abstract CoreNode getExpectedChild(Constant reference_name);

    public abstract CoreNode getExpectedChildByType(short type);

    //***
    //*** ANCESTORS
    //***

    public abstract CoreNode findMyDevice()
        throws CoreNotFoundException;

    public abstract CoreNode findMyControlDevice()
        throws CoreNotFoundException;

    public abstract CoreNode findMyDriver()
        throws CoreNotFoundException;

    public abstract CoreNetwork findMyConnectionPoint()
        throws CoreNotFoundException;

    public abstract CoreNode findMyBacnetipNetwork()
        throws CoreNotFoundException;

    public abstract CoreNode findMyCMnetipNetwork()
        throws CoreNotFoundException;

    public abstract CoreNode findMyArcnetNetwork()
        throws CoreNotFoundException;

    public abstract CoreNode findMyEthernetNetwork()
        throws CoreNotFoundException;

    public abstract CoreNode findMyMstpNetwork()
        throws CoreNotFoundException;

    public abstract CoreNode findMyNetwork()
        throws CoreNotFoundException;

    public abstract CoreNode findMySite()
        throws CoreNotFoundException;

    public abstract CoreNode findMyDefNode()
        throws CoreNotFoundException;

    public abstract CoreNode findMyGcp()
            throws CoreNotFoundException;

    public abstract CoreNode findMyEquipment()
        throws CoreNotFoundException;

    /**
     * Boolean test that declares no exception, unlike findMyEquipment.
     */
    public abstract boolean isInEquipment();

    public abstract CoreNode findMyObject()
        throws CoreNotFoundException;

    public abstract CoreNode findMyBlockDef()
        throws CoreNotFoundException;

    public abstract CoreNode findMyMicroblock()
        throws CoreNotFoundException;

    /**
     * findAncestorOfCategory and findAncestorOfType each have an array overload that accepts
     * several candidates in one call.
     */
    public abstract CoreNode findAncestorOfCategory(int category)
        throws CoreNotFoundException;

    public abstract CoreNode findAncestorOfCategories(int[] categories)
        throws CoreNotFoundException;

    public abstract CoreNode findAncestorOfType(short type)
        throws CoreNotFoundException;

    public abstract CoreNode findAncestorOfType(short[] types)
        throws CoreNotFoundException;

    public abstract CoreNode findMeInDefinition()
        throws CoreNotFoundException;

    //***
    //*** LOCATION
    //***

    public abstract List<CoreNode> getChildren();

    public abstract List<CoreNode> getUnfilteredChildren();

    public abstract List<CoreNode> getSortedChildren();

    public abstract List<CoreNode> getChildrenSortedForPresentation();

    public abstract List<CoreNode> getChildrenByType(short type);

    public abstract List<CoreNode> getChildrenByType(short[] types);

    /**
     * getChildrenByCategory is overloaded for a Category object, a plain int, and an int with a
     * getInvisible switch.
     */
    public abstract List<CoreNode> getChildrenByCategory(Category category);
    
    public abstract List<CoreNode> getChildrenByAttribute(NodeAttribute attr, String displayName, boolean showTemporaries);

    public abstract List<CoreNode> getChildrenByCategory(int category);

    public abstract List<CoreNode> getChildrenByCategory(int category, boolean getInvisible);

    public abstract boolean isInCategory(int checkfor);

    public abstract String getDisplayPath();

    public abstract String getDisplayPath(int options);

    public abstract String getDisplayPath(Locale locale);

    public abstract List<CoreNode> getAncestryToNode(CoreNode root);

    /**
     * Declared final, so subclasses cannot make it differ from getPath.
     */
    public final String getFullPath()
    {
        return getPath();
    }

    public abstract String getPath();

    public abstract String getLongPath();

    public abstract String getRelativePath(CoreNode relativeTo);

    public abstract String getRelativePathUsingParent(CoreNode relativeToNode);

    /**
     * findInTree, isInTree, addToTrees and removeFromTrees all take the same int treeFlag
     * argument.
     */
    public abstract CoreNode findInTree(int treeFlag)
        throws CoreNotFoundException;

    public abstract boolean isInTree(int treeFlag);

    public abstract boolean isDiscovered();

    public abstract boolean hasChildren();

    public abstract boolean hasPresentChildren();

    public abstract boolean hasChildrenOfCategory(int category);

    public abstract boolean hasChildrenOfType(short type);

    //***
    //*** PRIVILEGES
    //***

    public abstract boolean hasViewPriv();

    /**
     * hasEditPriv has a node-wide form and a per-attribute form; getPrivilegeRequired gives the
     * int requirement for one attribute.
     */
    public abstract boolean hasEditPriv();

    public abstract boolean hasEditPriv(NodeAttribute attr);

    public abstract boolean hasFuncPriv(int priv);

    public abstract int getPrivilegeRequired(NodeAttribute attr);

    //***
    //*** PARENT/CHILD COMBOS
    //***

    public abstract void setParent(CoreNode parent) throws CoreIllegalOperationException;

    //***
    //*** TREE MANIPULATION
    //***

    public abstract void addToTrees(int treeFlag);

    public abstract void removeFromTrees(int treeFlag);

    public abstract void removeFromNode(List<String> nodeList) throws CoreDatabaseException;

    //***
    //*** EXPRESSION EVALUATION
    //***

    public abstract String eval(String expr)
        throws CoreExpressionException;

    public abstract String evalAndWait(String expr)
        throws CJException;

    public abstract String evalToDisplayValueString(String expr, boolean TimeStamp)
        throws CJException;

    public abstract String evalAndSet(String expr, String value)
        throws CoreExpressionException, CJDataValueException;

    public abstract CoreNode evalToNode(String expr)
        throws CoreExpressionException;

    public abstract CoreNode evalToNodeStopAtEquipment(String expr, Set startIn)
        throws CoreNotFoundException;

    public abstract List<CoreNode> evalToNodes(String expr)
        throws CoreExpressionException;

    public abstract ExpInfo evalToExpInfo(String expr)
        throws CoreExpressionException;

    /**
     * Holds public, non-final fields, so any holder can change node, attribute, method or exp
     * after creation. set is abstract, so each implementation decides how a value is applied.
     */
    public static abstract class ExpInfo
    {
        public CoreNode node;
        public NodeAttribute attribute;
        public NodeMethod method;
        public String exp;
        public abstract String set(String val) throws CoreExpressionException, CJDataValueException;
    }

    //***
    //*** NODE ATTRIBUTE GET
    //***

    public abstract void clearAttribute(NodeAttribute attr);

    public abstract String getMethod(NodeMethod method)
        throws CoreExpressionException;

    public abstract String getAttribute(NodeAttribute attr, Locale locale);

    /**
     * The attribute getters come in plain forms and forms with a default argument, for String,
     * boolean and int alike.
     */
    public abstract String getAttribute(NodeAttribute attr);

    public abstract String getAttribute(NodeAttribute attr, String def);

    public abstract CoreNode getCoreNodeAttribute(NodeAttribute attr)
        throws CoreNotFoundException;

    //***
    //*** NODE ATTRIBUTE SET
    //***

    public abstract void setCoreNodeAttribute(NodeAttribute attr, CoreNode val);

    /**
     * Only the String setter declares CJDataValueException; setBooleanAttribute and
     * setIntAttribute declare none.
     */
    public abstract void setAttribute(NodeAttribute attr, String val)
        throws CJDataValueException;

    public abstract void setBooleanAttribute(NodeAttribute attr, boolean val);

    public abstract boolean getBooleanAttribute(NodeAttribute attr);

    public abstract boolean getBooleanAttribute(NodeAttribute attr, boolean def);

    public abstract void setIntAttribute(NodeAttribute attr, int val);

    public abstract int getIntAttribute(NodeAttribute attr);

    public abstract int getIntAttribute(NodeAttribute attr, int def);

    /**
     * Takes a parameter, so it overloads rather than overrides Object.clone(), and Cloneable plays
     * no part in it.
     */
    public abstract CoreNode clone(CoreNode newParent);

    public abstract CoreNode clone(CoreNode newParent, String newName);

    public abstract CoreNode cloneWithTempNotification(CoreNode newParent);

    public abstract int getNextSortNumber(CoreNode parent);

    public abstract int getLevel();

    public abstract boolean isAncestorOf(CoreNode child);

    //***
    //*** MISCELLANEOUS
    //***

    public abstract List<NodeAttribute> getAttributes();

    /**
     * canReadFromField, canWriteToField, canEditParameters and getFieldStatus all declare
     * CoreNotFoundException.
     */
    public abstract boolean canReadFromField()
        throws CoreNotFoundException;

    public abstract boolean canWriteToField()
        throws CoreNotFoundException;

    public abstract boolean canEditParameters()
        throws CoreNotFoundException;

    public abstract FieldStatus getFieldStatus() throws CoreNotFoundException;

    public abstract String toStringMoreVerbose();

    public abstract String toStringVerbose();

    public abstract String toReadableStringVerbose();

    /**
     * Redeclaring toString as abstract forces every concrete subclass to supply its own instead of
     * inheriting Object's version.
     */
    @Override
    public abstract String toString();

    public abstract CoreNode copyToOtherSession(CoreDataSession other)
        throws CoreNotFoundException;

    public abstract CoreNode findMyColor()
        throws CoreNotFoundException;

    public abstract CoreNode findMyPrime()
        throws CoreNotFoundException;

    public abstract boolean areUserMaintainedLinksAffectedByRename();

    public abstract String makeUniqueRefName(String base);

    /**
     * The four-argument overload takes a raw Collection of children alongside a base, a suffix and
     * a starting index.
     */
    public abstract String makeUniqueRefName(String base, String suffix, int index, Collection children);
}
