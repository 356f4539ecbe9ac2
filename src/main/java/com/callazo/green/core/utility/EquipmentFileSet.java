/*
 * Holds at most one equipment, default view, driver and BACview file, plus an ordered array of
 * extra views, with presence checks and name listings over them. The copy constructor goes through
 * setViews, so the copy gets its own views array, though getViews exposes each set's array
 * directly.
 */
package com.callazo.green.core.utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the equipment, view, driver and BACview files of an equipment.
 */
public class EquipmentFileSet
{
    private File equipment;
    private File defaultView;
    private File[] views;
    private File driver;
    private File bacview;

    public EquipmentFileSet()
    {
    }

    public EquipmentFileSet(EquipmentFileSet set)
    {
        setEquipment(set.getEquipment());
        setViews(set.getViews());
        setDriver(set.getDriver());
        setBacview(set.getBacview());
        setDefaultView(set.getDefaultView());
    }

    public File getEquipment()
    {
        return equipment;
    }

    public void setEquipment(File equipment)
    {
        this.equipment = equipment;
    }

    public File getDefaultView()
    {
        return defaultView;
    }

    /**
     * @param view the new default worksheet spec file
     */
    public void setDefaultView(File view)
    {
        defaultView = view;
    }

    /**
     * Returns a reference to the array of views that is
     * stored internally.  Do <b>NOT</b> modify the
     * content of the returned array.
     *
     * @return the internal array of views
     */
    public File[] getViews()
    {
        return views;
    }

    /**
     * Stores a copy of the given views.
     *
     * @param viewSet the new list of views to set, or null to clear them
     */
    public void setViews(File[] viewSet)
    {
        if (viewSet == null)
        {
            views = null;
            return;
        }

        // Defensive copy: later changes to the caller's array do not reach this set.
        views = new File[viewSet.length];
        System.arraycopy(viewSet, 0, views, 0, views.length);
    }

    public void addView(File view)
    {
        if (view == null)
            return;

        if (views == null)
        {
            views = new File[1];
            views[0] = view;
            return;
        }

        // Grows the array by one on each call; duplicates are kept.
        File[] nv = new File[views.length + 1];
        System.arraycopy(views, 0, nv, 0, views.length);
        nv[views.length] = view;

        views = nv;
    }

    public void removeView(File view)
    {
        // Compacts in place, removing every entry equal to view. Example: [a, b, a] minus a leaves
        // count 1 and a new array [b]. views must be non-null here, since views.length is read
        // unguarded.
        int count = 0;
        for (int i = 0; i < views.length; i++)
        {
            File file = views[i];
            if (!file.equals(view))
            {
                views[count] = file;
                count++;
            }
        }

        // Removing the last view leaves an empty array, not null, so hasViews still returns true.
        if (count != views.length)
        {
            File[] nv = new File[count];
            System.arraycopy(views, 0, nv, 0, count);

            views = nv;
        }
    }

    public File getDriver()
    {
        return driver;
    }

    public void setDriver(File driver)
    {
        this.driver = driver;
    }

    public File getBacview()
    {
        return bacview;
    }

    public void setBacview(File bacview)
    {
        this.bacview = bacview;
    }

    public boolean hasEquipment()
    {
        return equipment != null;
    }

    public boolean hasDefaultView()
    {
        return defaultView != null;
    }

    public boolean hasAnyView()
    {
        // A default view alone counts as having a view even when views is null.
        return hasViews() || hasDefaultView();
    }

    public boolean hasViews()
    {
        // True for an empty array as well.
        return views != null;
    }

    public boolean hasDriver()
    {
        return driver != null;
    }

    public boolean hasBacview()
    {
        return bacview != null;
    }

    public boolean hasAny()
    {
        return hasEquipment() || hasAnyView() || hasDriver() || hasBacview();
    }

    public List<String> getFileNames()
    {
        ArrayList<String> names = new ArrayList<>();
        // Fixed order: equipment, driver, bacview, default view, then the extra views in array
        // order; absent files are skipped.
        if (equipment != null)
            names.add(equipment.getName());
        if (driver != null)
            names.add(driver.getName());
        if (bacview != null)
            names.add(bacview.getName());
        if (defaultView != null)
            names.add(defaultView.getName());

        if (views != null)
            for (File view : views)
                names.add(view.getName());

        return names;
    }

    @Override
    public String toString()
    {
        StringBuilder changeStr = new StringBuilder();
        // Same order as getFileNames, joined with ", "; for example, an equipment file e.eq and
        // one view v1 give "e.eq, v1".
        File[] changes = {equipment, driver, bacview, defaultView};
        for (File change : changes)
        {
            if (change != null)
            {
                if (changeStr.length() > 0)
                    changeStr.append(", ");
                changeStr.append(change.getName());
            }
        }

        if (hasViews())
            for (File view : views)
            {
                if (changeStr.length() > 0)
                    changeStr.append(", ");
                changeStr.append(view.getName());
            }

        return changeStr.toString();

    }
}
