package com.callazo.green.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Properties whose dotted keys also read as a tree of hashtables: after loading
 * <pre>
 * report.sheet=alarms.xsl
 * description.en_US=Alarms
 * description.fr_FR=Alarmes
 * </pre>
 * <code>get("report.sheet")</code> is "alarms.xsl" and <code>getHash("description")</code> is
 * {en_US=Alarms, fr_FR=Alarmes}. The tables are built on load and kept, so changes made to them
 * stay. Where a key is both a value and a branch ("a=1", "a.b=2"), the branch wins in the tree.
 */
public class PropertyHash extends Properties
{
    /**
     * Rebuilt only by load. Later put or setProperty calls change get() but not the tree.
     */
    private final Hashtable<Object, Object> tree = new Hashtable<Object, Object>();

    @Override
    public synchronized void load(InputStream in) throws IOException
    {
        super.load(in);
        buildTree();
    }

    @Override
    public synchronized void load(Reader reader) throws IOException
    {
        super.load(reader);
        buildTree();
    }

    @SuppressWarnings("unchecked")
    private void buildTree()
    {
        // A second load discards changes made to the tables. The tree is rebuilt from all entries,
        // including those of earlier loads.
        tree.clear();
        for (Map.Entry<Object, Object> e : entrySet())
        {
            // split drops trailing empty parts: "a." gives ["a"], while "a..b" gives a branch
            // named "".
            String[] parts = String.valueOf(e.getKey()).split("\\.");
            Hashtable<Object, Object> node = tree;
            for (int i = 0; i < parts.length - 1; i++)
            {
                Object child = node.get(parts[i]);
                // A value already stored under this name is replaced by a branch. Together with
                // the check below, the branch wins whichever entry the hash order visits first.
                if (!(child instanceof Hashtable))
                {
                    child = new Hashtable<Object, Object>();
                    node.put(parts[i], child);
                }
                node = (Hashtable<Object, Object>) child;
            }
            String leaf = parts[parts.length - 1];
            if (!(node.get(leaf) instanceof Hashtable))
                node.put(leaf, e.getValue());
        }
    }

    /**
     * The table of the keys under the dotted prefix (the whole tree for null); an empty table
     * when there are none.
     */
    @SuppressWarnings("unchecked")
    public synchronized Hashtable getHash(String prefix)
    {
        // An empty prefix also gives the whole tree. The tables returned are the live ones, so
        // changes to them stay until the next load.
        if (prefix == null || prefix.length() == 0)
            return tree;
        Hashtable<Object, Object> node = tree;
        for (String part : prefix.split("\\."))
        {
            Object child = node.get(part);
            // A missing name, or one holding a plain value, ends the walk with a new empty table;
            // changes to that table are not kept.
            if (!(child instanceof Hashtable))
                return new Hashtable<Object, Object>();
            node = (Hashtable<Object, Object>) child;
        }
        return node;
    }
}
