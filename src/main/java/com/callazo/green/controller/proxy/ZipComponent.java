/*
 * Wraps a library component as an import list entry whose key is the component name and whose
 * value is a true/false overwrite choice. It also converts whole lists to and from these entries,
 * so only components marked for overwrite are passed back.
 */
package com.callazo.green.controller.proxy;

import com.callazo.green.core.proxy.library.Library;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZipComponent implements ImportListItem {

    private Library.Component entry;
    private String text;
    private boolean toOverwrite;

    public ZipComponent(Library.Component entry) {
        this.entry = entry;
        this.toOverwrite = false;
        setText();
    }
    public void setText(){
        // Builds text of the form name (type), which stays cached until setText runs again.
        text = MessageFormat.format("{0} ({1})",entry.getName(), entry.getType().toString());
    }
    public String toString(){
        return text;
    }
    public Library.Component getEntry(){
        return entry;
    }
    public String getKey() {
        return entry.getName();
    }
    public String getValue() {
        return Boolean.toString(toOverwrite);
    }
    public void setValue(String s) {
        // Any string other than true, ignoring case, clears the flag; this includes null.
        toOverwrite = Boolean.parseBoolean(s);
    }

    public boolean isToOverwrite() {
        return toOverwrite;
    }

    public static List<ZipComponent> convertFromComponents(List<Library.Component> list){
        List<ZipComponent> newList = new ArrayList<ZipComponent>();
        Iterator<Library.Component> iter = list.iterator();
        while(iter.hasNext()){
            Library.Component comp = iter.next();
            newList.add(new ZipComponent(comp));
        }
        return newList;
    }
    public static List<Library.Component> convertToComponents(List<ZipComponent> list){
        List<Library.Component> newList = new ArrayList<Library.Component>();
        Iterator<ZipComponent> iter = list.iterator();
        while(iter.hasNext()){
            ZipComponent comp = iter.next();
            // Keeps the list order and drops every entry left unmarked, so an empty result means
            // nothing was chosen.
            if(comp.toOverwrite)
                newList.add(comp.entry);
        }
        return newList;
    }
}
