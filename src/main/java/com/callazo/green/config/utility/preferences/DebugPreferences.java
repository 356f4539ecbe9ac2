/*
 * Keeps the per-node-type debug attribute lists for the tree's Debug view and saves them to
 * DebugNodes.settings in the base directory. The constructor builds a default list for node type
 * 0, extended from debug_tab.txt, plus lists for types 2 and 3. getNodeTypeAttributesForType finds
 * an entry by type. load() replaces the per-type lists from the file only when
 * CJProduct.isDeveloper() is true. save() writes the whole object, but the custom serialization
 * stores only the per-type list.
 */
package com.callazo.green.config.utility.preferences;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeAttribute;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

/**
 * Contains a list of node types, and the attributes to display under that node type in a tree
 * when the Debug tab is checked.
 */
public class DebugPreferences implements Serializable {
    
    private File file = null;
    /**
     * Holds DebugNodeTypeAttributes, at most one per node type when filled through
     * addNodeTypeAttribute; it is the only field that writeObject writes.
     */
    private List nodeTypeAttributeList = new Vector();
    static final long serialVersionUID = -118457651895707979L;
    /**
     * Kept apart from the list and never written out; the constructor rebuilds it on each run.
     */
    private DebugNodeTypeAttributes defaultAttributes;
    
    public DebugPreferences()
    {
        setDefaults();
        file = new File(CJProductDirectories.getBaseDir(), "DebugNodes.settings");
    }
    

    /**
     * Node type 0 is rejected, so the default set never enters the list. Adding a type that
     * already has an entry replaces it, and the new entry goes to the end.
     */
    public void addNodeTypeAttribute(DebugNodeTypeAttributes nta)
    {
        if(nta.getNodeType() == 0)
            return;
        DebugNodeTypeAttributes entry = getNodeTypeAttributesForType(nta.getNodeType());
        if(entry != null)
            nodeTypeAttributeList.remove(entry);
        nodeTypeAttributeList.add(nta);
    }
    
    /**
     * Matches by node type, so an entry of the same type is removed even when it is not nta
     * itself.
     */
    public void removeNodeTypeAttribute(DebugNodeTypeAttributes nta)
    {
        DebugNodeTypeAttributes entry = getNodeTypeAttributesForType(nta.getNodeType());
        if(entry != null)
            nodeTypeAttributeList.remove(entry);
    }
    
    public Iterator iterator()
    {
        return nodeTypeAttributeList.iterator();
    }
    
    /**
     * Linear scan that returns the first entry of the given type, or null when there is none.
     */
    public DebugNodeTypeAttributes getNodeTypeAttributesForType(int nodeType)
    {
        Iterator i = nodeTypeAttributeList.iterator();
        DebugNodeTypeAttributes nta = null;
        boolean looking = true;
        while(i.hasNext() && looking)
        {
            nta = (DebugNodeTypeAttributes)i.next();
            if(nta.getNodeType() == nodeType)
            {
                looking = false;
            }
            else nta = null;
        }
        
        return nta;
    }

    private void setDefaults()
    {
        defaultAttributes = new DebugNodeTypeAttributes(0);

        defaultAttributes.addAttribute(new DebugNodeAttribute(CoreNodeConstants.NODE_TYPE, true, null, false));
        defaultAttributes.addAttribute(new DebugNodeAttribute(CoreNodeConstants.REFERENCE_NAME, false, "Ref", false));
        defaultAttributes.addAttribute(new DebugNodeAttribute(CoreNodeConstants.DBID, false, null, false));
        // Of these four defaults, only VALUE hides missing values.
        defaultAttributes.addAttribute(new DebugNodeAttribute(CoreNodeConstants.VALUE, false, null, true));

        // Attributes listed in the file are added after the four defaults.
        addDeveloperAttributes(defaultAttributes);

        // Types 2 and 3 get the same three entries, with the reference name shown as a bare value.
        DebugNodeTypeAttributes nta = new DebugNodeTypeAttributes(2);
        nta.addAttribute(new DebugNodeAttribute(CoreNodeConstants.NODE_TYPE, true, null, false));
        nta.addAttribute(new DebugNodeAttribute(CoreNodeConstants.REFERENCE_NAME, true, "Ref", false));
        nta.addAttribute(new DebugNodeAttribute(CoreNodeConstants.TARGET));
        addNodeTypeAttribute(nta);

        nta = new DebugNodeTypeAttributes(3);
        nta.addAttribute(new DebugNodeAttribute(CoreNodeConstants.NODE_TYPE, true, null, false));
        nta.addAttribute(new DebugNodeAttribute(CoreNodeConstants.REFERENCE_NAME, true, "Ref", false));
        nta.addAttribute(new DebugNodeAttribute(CoreNodeConstants.TARGET));
        addNodeTypeAttribute(nta);
    }

    private void addDeveloperAttributes(DebugNodeTypeAttributes defaultAttributes) {
        File aFile = new File(CJProductDirectories.getBaseDir(), "debug_tab.txt");

        // Each line names one attribute, and lines for which NodeAttribute.lookup returns null are
        // skipped. If the file is missing or unreadable, the IOException is dropped and the
        // defaults stay as built above.
        try (Stream<String> stream = Files.lines(aFile.toPath())) {

            stream.forEach(s -> {
                NodeAttribute attr = NodeAttribute.lookup(s);
                if (attr != null) {
                    defaultAttributes.addAttribute(new DebugNodeAttribute(attr, false, null, true));
                }
            });

        } catch (IOException e) {
        }

    }

    /**
     * Write failures are printed, not thrown, so the caller gets no result.
     */
    public void save()
    {
        try 
        {
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(this);
            out.close();
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public boolean load()
    {
        // Outside developer mode the built-in lists are kept and load reports success.
        if(!CJProduct.isDeveloper())
            return true;
        try 
        {
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream in = new ObjectInputStream(fis);
            // Only the deserialized list is used; that object's file and defaultAttributes are not
            // read from the stream.
            DebugPreferences dp = (DebugPreferences)in.readObject();
            in.close();
            nodeTypeAttributeList.clear();
            nodeTypeAttributeList.addAll(dp.nodeTypeAttributeList);
        } catch(FileNotFoundException fnfe)
        {
            // A missing or corrupt file empties the per-type list but still returns true; any
            // other error returns false.
            nodeTypeAttributeList.clear();
        } catch(StreamCorruptedException sce)
        {
            nodeTypeAttributeList.clear();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * The stream holds only the list, so the loading side must set up file and defaults itself.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(nodeTypeAttributeList);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        nodeTypeAttributeList = (List)in.readObject();
    }

    public DebugNodeTypeAttributes getDefaultAttributes() {
        return defaultAttributes;
    }
}
