package com.callazo.green.core.data;

/**
 * This class contains the Node Flags as a set of bits in a 32-bit flag value (actually signed int).
 * The bits in the Node Flags may include one of the following fixed bits (which will always be the same):
 * <ul>
 * <li><code>IS_UPLOADED</code> - Server to driver.</li>
 * <li><code>IS_DOWNLOADED</code> - Driver to server.</li>
 * <li><code>IS_OPTIONAL</code> - If Set, this is an optional value; i.e. the default value can be used.</li>
 * <li><code>IS_ABSENT</code> - If Set, this attribute has not been transfered to our database.</li>
 * <li><code>IS_READ_ONLY</code> - No writes permitted..</li>
 * <li><code>IS_MOMENTARY</code> - Writes of the current value are subject to a time limit.</li>
 * <li><code>HAS_CHILDREN</code> - There are some children below this node in the tree.</li>
 * <li><code>IS_VALUE_USER_PRESET</code> - The value published into the server database was preset by the user.</li>
 * <li><code>IS_BUBBLE_UP_CHANGE</code> - Specifies if Green Server should bubble up changes for this node.</li>
 * <li><code>IS_MOUNT_POINT</code> - Points within this node should not be considered part of this tree.</li>
 * <li><code>IS_BLOB_MASTER</code> - This is the encoded blob object (BlobObject) in this tree.</li>
 * <li><code>IS_BLOB_CHILD</code> - This flags a tree child of an IS_BLOB_MASTER - for transfer control.</li>
 * <li><code>HAS_TEMP_CHILDREN_ONLY</code> - There are only temporary children this node in the tree.</li>
 * <li><code>IS_DELTA_MASTER</code> - This is the encoded delta object (DeltaObject) in this tree.</li>
 * <li><code>IS_DELTA_CHILD</code> - This flags a tree child of an IS_DELTA_MASTER - for transfer control.</li>
 * <li><code>IS_DELTA_BLOB_CHILD</code> - This flags a tree child of an IS_DELTA_MASTER, and if fully expanded this will reference the actual data for the node somewhere.</li>
 * <li><code>IS_TRANSPARENT</code> - This flags this node is not found in any trees.</li>
 * <li><code>IS_NOT_SUB</code> - This flags that the node name is not a subscribe point.</li>
 * <li><code>IS_DYNAMICALLY_CREATED</code> - This flags that if we don't have it anymore, we don't really want it back.</li>
 * <li><code>IS_INVISIBLE</code> - This flags that the node is invisible at this time.
 *           <ul><li>For program unit child objects this flags that the current definition is not active.</li>
 *               <li>For driver objects this flags that the object is marked for deletion.</li>
 *               <li>For non-program unit objects this flags that the object is marked for deletion.</li>
 *           </ul></li>
 * <li><code>IS_NOT_AUDITED</code> - This indicates if any data changes to this node should be audited.
 *                If set, only create/delete operations will be audited.</li>
 * <li><code>IS_WRITE_LAST</code> - This indicates if a write to this node should be sent after the write
 *                of all its children (if any) . If not set, writes happen before its children.</li>
 * <li><code>HAS_SECURITY</code> - This indicates if this node has security permissions defined.
 *                If set, then other nodes cannot inherit permissions from this node.</li>
 * <li><code>IS_TREE_CHANGE_OBSERVER</code> - This indicates if this node should get called back if any structural
 *                changes occur anywhere bellow this node.</li>
 * <li><code>HAS_SCHEDULE</code> - This indicates if this node has schedule defined.
 *                If set, then other nodes cannot inherit schedule from this node.</li>
 * <li><code>NEEDS_PRE_FRESH</code> - This indicates that this node needs to check its children for dynamically created changes (BACnet) before being fresh'd.</li>
 * <li><code>PAR_NEEDS_WRITING</code> - This indicates that this node has a child that needs writing.</li>
 * </ul>
 */
public interface NodeFlags
{
    /**
     * Each constant is a single bit, and they combine with |. The values 0x004 and 0x100 are not
     * assigned, so the bits are not contiguous.
     */
    int IS_UPLOADED =                                 0x001;
    int IS_DOWNLOADED =                               0x002;
    int IS_OPTIONAL =                                 0x008;
    int IS_ABSENT =                                   0x010;
    int IS_READ_ONLY =                                0x020;
    int IS_MOMENTARY =                                0x040;
    int HAS_CHILDREN =                                0x080;
    int IS_VALUE_USER_PRESET =                        0x200;
    int IS_BUBBLE_UP_CHANGE =                         0x400;
    int IS_MOUNT_POINT =                              0x800;
    int IS_BLOB_MASTER =                              0x1000;
    int IS_BLOB_CHILD =                               0x2000;
    int HAS_TEMP_CHILDREN_ONLY =                      0x4000;
    int IS_DELTA_MASTER =                             0x8000;
    int IS_DELTA_CHILD =                              0x10000;
    int IS_DELTA_BLOB_CHILD =                         0x20000;
    int IS_TRANSPARENT =                              0x40000;
    int IS_NOT_SUB =                                  0x80000;
    int IS_DYNAMICALLY_CREATED =                      0x100000;
    /**
     * Meaning depends on the node kind, as listed above; it marks either an inactive definition or
     * pending deletion.
     */
    int IS_INVISIBLE =                                0x200000;
    /**
     * Distinct from NodeAttribute.IS_NOT_AUDITED, which is an attribute bit with a different
     * value.
     */
    int IS_NOT_AUDITED =                              0x400000;
    int IS_WRITE_LAST =                               0x800000;
    int HAS_SECURITY =                                0x1000000;
    int IS_TREE_CHANGE_OBSERVER =                     0x2000000;
    int HAS_SCHEDULE =                                0x4000000;
    int NEEDS_PRE_FRESH =                             0x8000000;
    /**
     * The highest bit used is 0x10000000, so the bits above it, including the sign bit, are
     * unassigned.
     */
    int PAR_NEEDS_WRITING =                           0x10000000;
}
