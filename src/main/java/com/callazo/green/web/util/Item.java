/*
 * Models a node in a named tree whose links are all held as ItemRefs into a shared Bag, so items,
 * names and attribute values are looked up through the bag rather than held directly. Attributes
 * map a name ref to a value ref, children map a child-name ref to an item ref in insertion order,
 * and parents map each parent's ref to a Parent record. Paths are strings split on bag.delim and
 * walked by find, which can create missing items on the way. link and unlink keep both sides of a
 * parent-child edge in step, and setAttribute also keeps the bag's keydex index current for
 * attributes listed in bag.keys.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * One node; the same Item may sit under several parents, each of which may know it by a different
 * name.
 */
public class Item {
    ItemRef id;
    /**
     * Attribute-name ref to value ref, in insertion order.
     */
    Map attribs;
    /**
     * Child-name ref to child item ref; later methods cast this to ListOrderedMap, so it must stay
     * one.
     */
    Map children;
    /**
     * Parent item ref to the Parent record holding the parent's name and this item's name under
     * it.
     */
    Map parents;
    Bag bag;

    /**
     * The id comes from bag.getStamp(), so each item built on the same bag gets its ref from that
     * bag.
     */
    public Item( Bag bag ){
        this.bag = bag;
        this.id = bag.getStamp();
        parents = new LinkedHashMap();
        attribs = new LinkedHashMap();
        children = new ListOrderedMap();
    }

    /**
     * Item does not override equals, so this is true only when this exact object is the bag's
     * contents.
     */
    public boolean isRoot(){
        return (bag.getContents().equals(this));
    }

    /**
     * Only valid for single-parent items; with two or more parents it throws instead of picking
     * one.
     */
    public Item getParent(){
        if( parents.size() > 1 ){
            throw new CJRuntimeException("getFirstParent called on bag with multiple parents, use getParents() instead.");
        }
        if( parents.isEmpty() ){
            return null;
        }else{
            ItemRef ref = (ItemRef) parents.keySet().iterator().next();
            return (Item) bag.getObject(ref);
        }
    }

    /**
     * Refs the bag no longer resolves are skipped; if none remain, or there are no parents, null
     * is returned rather than an empty array.
     */
    public Item[] getParents(){
        if( parents.isEmpty() ){
            return null;
        }
        ArrayList al = new ArrayList();
        Set ps = parents.keySet();
        Iterator itr = ps.iterator();
        while( itr.hasNext() ){
            Object obj = bag.getObject( (ItemRef)itr.next() );
            if( obj == null ){
                continue;
            }
            al.add( obj );
        }
        if( al.isEmpty() ){
            return null;
        }
        return (Item[]) al.toArray(new Item[0]);
    }

    /**
     * Same single-parent rule as getParent, but returns the ref without a bag lookup, so it works
     * even if the parent object is gone.
     */
    public ItemRef getParentByRef(){
        if( parents.size() > 1 ){
            throw new CJRuntimeException("getFirstParentByRef called on bag with multiple parents, use getParentByRef() instead.");
        }
        if( parents.isEmpty() ){
            return null;
        }else{
            return (ItemRef) parents.keySet().iterator().next();
        }
    }

    public ItemRef[] getParentsByRef(){
        if( parents.isEmpty() ){
            return null;
        }
        return (ItemRef[]) parents.keySet().toArray(new ItemRef[0]);
    }

    /**
     * The name is turned into its ref first; any exception from that lookup is treated as the
     * attribute being absent.
     */
    public boolean hasAttribute(String attribute){
        try{
            return attribs.containsKey( bag.getString(attribute) );
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Null comes back both when the attribute is missing and when the lookup throws, so a null
     * value and an absent attribute look the same.
     */
    public Object getAttribute(String attribute){
        try{
            return bag.getObject((ItemRef)attribs.get(bag.getString(attribute)));
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Walks the path without creating anything; a missing path gives null.
     */
    public Object getAttribute(String path,String attribute){
        Item item = find( path,false );
        if( item == null ){
            return null;
        }
        return item.getAttribute(attribute);
    }

    /**
     * The old value is read before it is overwritten so its keydex entry can be dropped
     * afterwards.
     */
    public Item setAttribute(String attribute, Object value){
        Object old = getAttribute(attribute);
        attribs.put(bag.putObject(attribute,true),bag.putObject(value,false));
        // keydex holds, for each indexed attribute, a map from value to the set of item ids
        // carrying that value.
        if( bag.keys.contains(attribute) ){
            Map kdm = (Map) bag.keydex.get(attribute);
            if( old != null && !old.equals(value) && kdm.containsKey(old) ){
                ((Set) kdm.get(old)).remove(getID());
            }
            // Before adding this id, ids in the set that are neither stored in bag.objects nor in
            // bag.pending are pruned, so stale items drop out of the index.
            if( kdm.containsKey(value) ){
                Set kds = (Set) kdm.get(value);
                Iterator itr = kds.iterator();
                while( itr.hasNext() ){
                    ItemRef tir = (ItemRef) itr.next();
                    if( !bag.objects.containsKey(tir) &&
                        !bag.pending.contains(tir) )
                    {
                        itr.remove();
                    }
                }
                if( !kds.contains(getID()) ){
                    kds.add( getID() );
                }
            }else{
                // First item with this value starts a new insertion-ordered id set.
                Set kds = new LinkedHashSet();
                kds.add(getID());
                kdm.put(value,kds);

            }
        }
        return this;
    }

    /**
     * Gives a name only when the given ref is really one of this item's parents; otherwise null.
     */
    public String getNameCalledBy( ItemRef parent ){
        if( parents.containsKey(parent) ){
            return bag.getNameUsedBy(parent,id);
        }
        return null;
    }

    public String getNameCalledBy( Item parent ){
        return getNameCalledBy(parent.id);
    }

    /**
     * Unlike put, this never creates the path; it returns false if the target item is missing.
     */
    public boolean setAttribute(String path, String attribute, Object value){
        Item item = find(path,false);
        if( item == null ){
            return false;
        }
        item.setAttribute(attribute,value);
        return true;
    }

    public boolean sortItemsByAttribute(String attribute){
        return sortItemsByAttribute(attribute,null);
    }

    /**
     * Sorts children by each child's value for the attribute, leaving the old order untouched on
     * failure because children is only replaced at the end.
     */
    public boolean sortItemsByAttribute(String attribute,Comparator comp){
        List atts = new ArrayList();
        List lk = new ArrayList();
        List lv = new ArrayList();
        Iterator itr = children.keySet().iterator();
        while( itr.hasNext() ){
            ItemRef kir = (ItemRef) itr.next();
            Item child = (Item) bag.getObject((ItemRef)children.get(kir));
            ItemRef air;
            try{
                air = (ItemRef)child.attribs.get(bag.getString(attribute));
            }catch(Exception e){
                return false;
            }
            // atts is sorted, while lk and lv stay as parallel lists of value and child key in the
            // old order.
            Object abj = bag.getObject(air);
            atts.add(abj);
            lk.add(abj);
            lv.add(kir);
        }
        try{
            if( comp == null ){
                Collections.sort(atts);
            }else{
                Collections.sort(atts,comp);
            }
        }catch(Exception e){
            return false;
        }
        Map neworder = new ListOrderedMap();
        itr = atts.iterator();
        while( itr.hasNext() ){
            Object key = itr.next();
            // indexOf finds the first remaining equal value and both lists shrink at that index,
            // so duplicates map to distinct children: values b,a,b on k1,k2,k3 sort to a,b,b and
            // resolve to k2, then k1, then k3.
            int index = lk.indexOf(key);
            ItemRef name = (ItemRef)lv.get(index);
            neworder.put(name,children.get(name));
            lk.remove(index);
            lv.remove(index);
            children.remove(name);
        }
        children.clear();
        children = null;
        children = neworder;
        return true;
    }

    public boolean sortItems(){
        return sortItems(null);
    }

    /**
     * Sorts children by name: each key ref is resolved to its name object, the names are sorted,
     * then bag.strhash turns each name back into its key ref.
     */
    public boolean sortItems(Comparator comp){
        List kids = new ArrayList();
        Iterator itr = children.keySet().iterator();
        while( itr.hasNext() ){
            kids.add(bag.getObject((ItemRef)itr.next()));
        }
        try{
            if( comp == null ){
                Collections.sort(kids);
            }else{
                Collections.sort(kids,comp);
            }
        }catch(Exception e){
            return false;
        }
        Map neworder = new ListOrderedMap();
        itr = kids.iterator();
        while( itr.hasNext() ){
            Object key = itr.next();
            ItemRef ir = (ItemRef)bag.strhash.get(key);
            neworder.put(ir,children.get(ir));
            children.remove(ir);
        }
        children.clear();
        children = null;
        children = neworder;
        return true;
    }

    public boolean sortAttributes(){
        return false;
    }

    public boolean sortAttributes(Comparator comp){
        return false;
    }

    /**
     * Yields the child item refs, not the names, in current child order.
     */
    public Iterator<ItemRef> getChildIterator(){
        return children.values().iterator();
    }

    /**
     * The returned list is newly built, so changing it does not change this item's children.
     */
    public List<Item> getChildren(){
        List<Item> children = new ArrayList<>();
        Iterator iterator = getChildIterator();
        while (iterator.hasNext()){
            children.add(bag.getItem((ItemRef) iterator.next()));
        }
        return children;
    }

    /**
     * Only direct child names are accepted; a name containing the delimiter is rejected up front.
     */
    public Item getPrevChild( String childName ){
        ListOrderedMap lochildren = (ListOrderedMap) children;
        if( childName.indexOf(bag.delim) > -1 ){
            throw new CJRuntimeException("name must be a child of the current item");
        }
        ItemRef childKey = bag.getString(childName);
        ItemRef prevkey = (ItemRef) lochildren.previousKey(childKey);
        if(prevkey==null){
            return null;
        }
        return (Item) bag.getObject((ItemRef)children.get(prevkey));
    }

    /**
     * ListOrderedMap.indexOf gives -1 when the name is not a child.
     */
    public int getChildIndex( String childName ){
        ListOrderedMap lochildren = (ListOrderedMap) children;
        if( childName.indexOf(bag.delim) > -1 ){
            throw new CJRuntimeException("name must be a child of the current item");
        }
        ItemRef childKey = bag.getString(childName);
        return lochildren.indexOf(childKey);
    }

    public Item getNextChild( String childName ){
        ListOrderedMap lochildren = (ListOrderedMap) children;
        if( childName.indexOf(bag.delim) > -1 ){
            throw new CJRuntimeException("name must be a child of the current item");
        }
        ItemRef childKey = bag.getString(childName);
        ItemRef nextkey = (ItemRef) lochildren.nextKey(childKey);
        if(nextkey==null){
            return null;
        }
        return (Item) bag.getObject((ItemRef)children.get(nextkey));
    }

    /**
     * An empty child map gives null before lastKey is asked for.
     */
    public Item getLastChild(){
        ListOrderedMap lochildren = (ListOrderedMap) children;
        if( lochildren.size() < 1 ){
            return null;
        }
        ItemRef lastKey = (ItemRef) lochildren.lastKey();
        if(lastKey==null){
            return null;
        }
        return (Item) bag.getObject((ItemRef)children.get(lastKey));
    }

    public Item getFirstChild(){
        ListOrderedMap lochildren = (ListOrderedMap) children;
        if( lochildren.size() < 1 ){
            return null;
        }
        ItemRef lastKey = (ItemRef) lochildren.firstKey();
        if(lastKey==null){
            return null;
        }
        return (Item) bag.getObject((ItemRef)children.get(lastKey));
    }

    /**
     * Files the item directly under this item, named by the toString of its attribute; false if
     * the item lacks it.
     */
    public boolean put( Item item,String byattribute ){
        if( item == null ){
            return false;
        }
        if( item.hasAttribute(byattribute) ){
            return put(item.getAttribute(byattribute).toString(),item);
        }
        return false;
    }

    /**
     * An empty path means directly under this item; otherwise the attribute value is appended as
     * the last path segment.
     */
    public boolean put(String path,Item item,String byattribute){
        if( path!=null && item!= null ){
            if( item.hasAttribute(byattribute) ){
                if( path.equals("") ){
                    return put(item.getAttribute(byattribute).toString(),item);
                }else{
                    return put(path+bag.delim+item.getAttribute(byattribute),item);
                }
            }
        }
        return false;
    }

    /**
     * Example with delim ".": "a.b.c" gives name "c", parent "b" and target find("a.b", true),
     * creating a and b if missing; "x" gives name "x", parent "" and target this.
     */
    public boolean put(String path,Item item){
        if( path!=null && item!= null ){
            String name;
            String parent;
            Item target;
            if( path.indexOf(bag.delim) == -1 ){
                name = path;
                parent = "";
                target = this;
            }else{
                name = path.substring(path.lastIndexOf(bag.delim)+bag.delim.length(),path.length());
                path = path.substring(0,path.lastIndexOf(bag.delim));
                if( path.indexOf(bag.delim) == -1 ){
                    parent = path;
                }else{
                    parent = path.substring(path.lastIndexOf(bag.delim)+bag.delim.length(),path.length());
                }
                target = find( path,true );
            }
            link( item, target, new Parent(parent, name) );
            return true;
        }
        return false;
    }

    public boolean has( String path ){
        if( find(path,false) == null ){
            return false;
        }else{
            return true;
        }
    }

    public boolean hasChildren( String path ){
        Item target = find(path,false);
        if( target == null ){
            return false;
        }else{
            return target.hasChildren();
        }
    }

    public boolean hasChildren(){
        return !children.isEmpty();
    }

    public Item get ( String path ){
        return find(path,false);
    }

    public ItemRef getItemRef( String path ){
        Item item = find(path,false);
        if( item == null ){
            return null;
        }
        return item.getID();
    }

    /**
     * The parent is found from the path minus its last segment; a one-segment path means this item
     * is the parent.
     */
    public boolean del( String path ){
        Item obj = find(path,false);
        if( obj == null ){
            return false;
        }
        Item parent;
        if( path.indexOf(bag.delim) == -1 ){
            parent = this;
        }else{
            parent = find(path.substring(0,path.lastIndexOf(bag.delim)),false);
        }
        if( parent == null ){
            return false;
        }else{
            return unlink(obj,parent);
        }
    }

    /**
     * Refs are copied first because unlink removes entries from children while the loop runs; a
     * failure on one child does not stop the rest, but makes the result false.
     */
    public boolean removeChildren(){
        List kids = new ArrayList(children.values());
        boolean failed = false;
        Iterator itr = kids.iterator();
        while(itr.hasNext()){
            ItemRef ir = (ItemRef) itr.next();
            if( !unlink(bag.getItem(ir),this) ){
                failed = true;
            }
        }
        return !failed;
    }

    public ItemRef getID(){
        return id;
    }

    /**
     * Returns the name this item has under the asking parent, or null if that ref is not one of
     * its parents.
     */
    public String getName(ItemRef whoasks){
        Object obj = parents.get(whoasks);
        if( obj == null ){
            return null;
        }
        return (String) bag.getObject(((Parent)obj).cname);
    }

    /**
     * Splits on the delimiter escaped with a backslash, so a one-character delimiter like "." is
     * matched literally; an empty path becomes one empty segment.
     */
    private Item find(String path, boolean create){
        String[] ptoks = path.split("\\"+bag.delim);
        Item item = this;
        // psid starts as the ref of the empty string and then trails one segment behind, giving
        // each created link its parent's name.
        ItemRef psid = bag.getString("");
        if( psid == null ){
            psid = bag.putObject("",true);
        }
        ItemRef csid = null;
        for( int i=0; i<ptoks.length; i++ ){
            csid = bag.getString(ptoks[i]);
            // A segment name the bag has never seen can only be created; without create, the walk
            // stops with null.
            if( csid == null ){
                if( create ){
                    csid = bag.putObject(ptoks[i],true);
                }else {
                    return null;
                }
            }
            if( item.children.containsKey(csid) ){
                item = (Item) bag.getObject( (ItemRef) item.children.get(csid) );
            }else if( create ){
                Item child = new Item(bag);
                link(child,item,new Parent(psid,csid));
                item = child;
            } else {
                return null;
            }
            psid = csid;
        }
        return item;
    }

    /**
     * If the item already hung under this target by another name, that old entry is removed so it
     * appears there once; its Parent record is then replaced with the new one. Always returns
     * true.
     */
    private boolean link( Item item, Item target, Parent pdata ){
        ItemRef oid = bag.putObject(item,false);
        target.children.put(pdata.cname,oid);
        ItemRef parent = target.getID();
        if( item.parents.containsKey(parent) ){
            ItemRef ocname = ((Parent)item.parents.get(parent)).cname;
            if( !ocname.equals(pdata.cname) ){
                target.children.remove(ocname);
            }
            item.parents.remove(parent); // is this the right choice or should I use the original parent data
        }
        item.parents.put(parent,pdata);
        return true;
    }

    /**
     * Removes the edge on both sides, then deletes both the item and its name ref from the bag;
     * false when either side is null or they are not linked.
     */
    private boolean unlink( Item item, Item target ){
        if( item == null ){
            return false;
        }
        if( target == null ){
            return false;
        }
        ItemRef pid = target.getID();
        if( item.parents.containsKey(pid) ){
            ItemRef csid = ((Parent)item.parents.get(pid)).cname;
            item.parents.remove(pid);
            target.children.remove(csid);
            bag.delObject(item.getID());
            bag.delObject(csid);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Names for one parent link, both as bag refs: pname is the parent's own name and cname is the
     * child's name under it.
     */
    class Parent{
        public ItemRef pname;
        public ItemRef cname;

        public Parent( ItemRef pname, ItemRef cname ){
            this.pname = pname;
            this.cname = cname;
        }

        /**
         * Puts both strings in the bag with the true flag, the same way find and setAttribute
         * store names.
         */
        public Parent( String pname, String cname ){
            this.pname = bag.putObject(pname,true);
            this.cname = bag.putObject(cname,true);
        }
    }

    public void dump(){
        dump(null,false);
    }

    public void dumpIDs(){
        dump(null,true);
    }

    /**
     * Prints attributes, then children, recursing with one extra tab per level; with uuids only
     * refs are shown, otherwise each ref is followed by a dash and its object.
     */
    protected void dump(String prefix,boolean uuids){
        if(prefix==null){
            prefix = "";
        }
        Iterator itr = attribs.keySet().iterator();
        while( itr.hasNext() ){
            ItemRef aid = (ItemRef)itr.next();
            out(prefix);
            out(":");
            if( uuids ){
                out(aid.toString());
            }else{
                out(aid.toString()+"-"+bag.getObject(aid).toString());
            }
            out("=");
            ItemRef oid = (ItemRef)attribs.get(aid);
            if( uuids ){
                out(oid.toString());
            }else{
                out(oid.toString()+"-");
                if(bag.getObject(oid)==null){
                    // PrintStream prints a null String as the text null, so missing values still
                    // show.
                    out(null);
                }else{
                    out(bag.getObject(oid).toString());
                }
            }
            out("\r\n");
        }
        itr = children.keySet().iterator();
        while( itr.hasNext() ){
            ItemRef nid = (ItemRef) itr.next();
            ItemRef oid = (ItemRef) children.get(nid);
            Item item = (Item) bag.getObject(oid);
            out(prefix);
            if( uuids ){
                out(item.id.toString()+" ");
                out(bag.getObject(nid)+"\r\n");
            }else{
                out(item.id.toString()+"-"+bag.getObject(nid)+"\r\n");
            }
            item.dump(prefix+"\t",uuids);
        }
    }

    /**
     * Prints each parent's name on its own line.
     */
    public void dumpParents(){
        Iterator itr = parents.keySet().iterator();
        while(itr.hasNext()){
            Parent parent = (Parent) parents.get(itr.next());
            out(bag.getObject(parent.pname).toString());
            out("\r\n");
        }
    }

    /**
     * Every element must be an Item or the cast throws.
     */
    public void dumpItemList( Object[] items ){
        for( int i = 0; i < items.length; i++ ){
            ((Item)items[i]).dump();
        }
    }

    /**
     * All dump output goes through this one method, so a subclass can redirect it.
     */
    protected void out(String str){
        System.out.print(str);
    }
}
