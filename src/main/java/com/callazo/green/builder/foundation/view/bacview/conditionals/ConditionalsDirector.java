/*
 * Keeps an ordered list of conditionals, with two built-in system conditionals that are created
 * once and shared by every director. addConditional returns an existing equivalent (by isEqual)
 * when there is one. Otherwise it gives the new entry a free id and a color from the inner
 * ColorPool, then puts it at the front, so added entries come before the system ones.
 * setConditionals replaces the whole list, drops entries equivalent to the system ones, appends
 * the shared system instances and rebuilds the pool's record of used colors. copy builds a new
 * director from per-entry copies through setConditionals.
 */
package com.callazo.green.builder.foundation.view.bacview.conditionals;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manages all aspects of the of a set conditionals. Including associating the unique id and color information with
 * each conditional.
 *
 */
public class ConditionalsDirector {

    /**
     * Newest additions sit at index 0. After construction or setConditionals, the system
     * conditionals are at the end.
     */
    private ArrayList<Conditional> conditionals = new ArrayList<Conditional>();
    private final static String ID_BASE = "conditional";
    private ColorPool colorPool;

    public ConditionalsDirector(){
        // These are the same static instances in every director, so changing one of them changes
        // it for all directors.
        this.conditionals.addAll(ConditionalsDirector.SYSTEM_CONDITIONALS);
        this.colorPool = new ColorPool();
    }

    /**
     * The system conditionals keep fixed ids and their own colors, and they never go through the
     * color pool.
     */
    private final static ShowHideConditional IS_ADMIN_LOGGED_IN = new ShowHideConditional();
    private final static ShowHideConditional IS_USER_LOGGED_IN = new ShowHideConditional();
    private final static ArrayList<Conditional> SYSTEM_CONDITIONALS;

    static {
        IS_ADMIN_LOGGED_IN.setId("sys.exec.is-admin-level.conditional");
        IS_ADMIN_LOGGED_IN.setExpression("Sys.Exec.IsAdminLevel");
        IS_ADMIN_LOGGED_IN.setShowWhen(true);
        IS_ADMIN_LOGGED_IN.setColor(new Color(8, 194, 148));
        IS_ADMIN_LOGGED_IN.setIsSystemConditional(true);

        IS_USER_LOGGED_IN.setId("sys.exec.is-user-level.conditional");
        IS_USER_LOGGED_IN.setExpression("Sys.Exec.IsUserLevel");
        IS_USER_LOGGED_IN.setShowWhen(true);
        IS_USER_LOGGED_IN.setColor(new Color(255, 1, 1));
        IS_USER_LOGGED_IN.setIsSystemConditional(true);

        SYSTEM_CONDITIONALS = new ArrayList<>();
        SYSTEM_CONDITIONALS.add(IS_ADMIN_LOGGED_IN);
        SYSTEM_CONDITIONALS.add(IS_USER_LOGGED_IN);
    }


    /**
     * When an equivalent entry exists, that entry is returned and the argument's id and color are
     * left unchanged. The caller should use the returned object.
     */
    public Conditional addConditional(Conditional conditional){
        Conditional equivalentConditional = getEqivalentConditional(conditional);
        if (equivalentConditional != null){
            return equivalentConditional;
        }

        // An id that is null or already taken gets replaced. For example, with two system entries
        // and one added entry, a null id becomes "conditional3" if that id is free.
        conditional.setId(getUniqueId(conditional.getId()));
        // On a fresh director, a conditional still using the base default color gets the first
        // palette entry, (186, 53, 255).
        conditional.setColor(this.colorPool.getUniqueColor(conditional.getColor()));


        this.conditionals.add(0, conditional);

        return conditional;
    }

    public List<Conditional> getConditionals(){
        // The returned list is a new list, but it holds the same conditional objects.
        return new ArrayList<>(this.conditionals);
    }


    public void setConditionals(List<Conditional> conditionals){
        ArrayList<Conditional> conditionalsToBeUsed = new ArrayList<Conditional>(conditionals);

        // An entry equivalent to a system conditional is removed by object identity, and the
        // shared system instance takes its place below.
        for (Conditional conditional:conditionals){

            if (null != getEqivalentConditional(conditional, ConditionalsDirector.SYSTEM_CONDITIONALS)){
                conditionalsToBeUsed.remove(conditional);
            }
        }
        this.conditionals = conditionalsToBeUsed;
        this.conditionals.addAll(ConditionalsDirector.SYSTEM_CONDITIONALS);

        // Colors are read from the caller's list, so colors of the entries dropped above are also
        // marked as used.
        ArrayList<Color> usedColors = new ArrayList<Color>();
        for (Conditional conditional :conditionals){
            usedColors.add(conditional.getColor());
        }
        this.colorPool.reconcileUsedColors(usedColors);
    }

    /**
     * The scan returns the first match in list order and calls isEqual on the incoming
     * conditional, not on the list entry.
     */
    private Conditional getEqivalentConditional(Conditional conditional, ArrayList<Conditional> conditionals){

        for (Conditional compareConditional : conditionals){
            if (conditional.isEqual(compareConditional)){
                return compareConditional;
            }
        }

        return null;
    }

    public Conditional getEqivalentConditional(Conditional conditional){
        return getEqivalentConditional(conditional, this.conditionals);
    }

    /**
     * Removed a conditional. If the conditional doesn't exist does nothing.
     * @param conditional to be removed.
     */
    public void removedConditional(Conditional conditional) {
        // Removal happens only when an equivalent exists and that equivalent is not a system
        // conditional, so system entries cannot be removed this way.
        Conditional equivalentConditional = getEqivalentConditional(conditional);
        if (equivalentConditional != null && !equivalentConditional.isSystemConditional()){
            conditionals.remove(conditional);
        }
    }


    /**
     * Counting starts at the current list size and goes up until an id is free. With 3 entries, it
     * tries "conditional3", then "conditional4", and so on.
     */
    private String getUniqueId() {
        int index = conditionals.size();
        String id;

        do {
            id = ConditionalsDirector.ID_BASE+index++;

        } while (!isUniqueId(id));

        return id;

    }

    private boolean isUniqueId(String isUniqueId){
        return this.getConditional(isUniqueId) == null;
    }

    private String getUniqueId(String isUniqueId){
        if (isUniqueId == null || !isUniqueId(isUniqueId)){
            return getUniqueId();
        }

        return isUniqueId;
    }

    private Color getUniqueColor(){
        return colorPool.getUniqueColor();
    }

    /**
     * Linear search that returns the first entry with an equal id, or null. Each entry must have a
     * non-null id, because equals is called on it.
     */
    public Conditional getConditional(String id){
        for (Conditional conditional : conditionals){

            if (conditional.getId().equals(id)){
                return conditional;
            }
        }
        return null;
    }

    /**
     * Hands out palette colors in order. It moves each color from availableColors to usedColors.
     * When the available list is empty, the used list becomes the new available list and colors
     * repeat in the order they were used.
     */
    private class ColorPool{
        private Color[] colorPool = {
                new Color(186, 53, 255), // purp
                new Color(53, 255, 210), // ice
                new Color(234, 255, 53), // yellow
                new Color(133, 158, 205),
                new Color(119, 237, 229),// aqua
                new Color(125, 125, 125),
                new Color(254, 154, 80),
                new Color(124, 119, 229),
                new Color(147, 119, 229),
                new Color(171, 145, 189),
                new Color(179, 99, 235),
                new Color(202, 119, 229),
                new Color(145, 171, 189),
                new Color(205, 187, 133),
                new Color(145, 147, 189),
                new Color(110, 171, 254), //powder blue
                new Color(232, 234, 74), // cheesy dull yellow
                new Color(229, 119, 220), // dull purp
                new Color(133, 191, 205),
                new Color(229, 119, 158),
                new Color(145, 189, 180),
                new Color(210, 229, 119),
                new Color(180, 133, 205),
                new Color(162, 133, 205),
                new Color(140, 133, 205),
                new Color(145, 189, 180),
                new Color(205, 133, 189),
                new Color(229, 122, 119),
                new Color(205, 158, 133),
                new Color(229, 163, 119),
                new Color(255, 255, 128), // cheesy yellow
                new Color(229, 217, 119),
                new Color(119, 229, 194),
                new Color(119, 194, 229),
                new Color(189, 164, 145)};

        private ArrayList<Color> availableColors = new ArrayList<>(Arrays.asList(colorPool));
        private ArrayList<Color> usedColors = new ArrayList<>();

        private Color getUniqueColor(){
            // If nothing left update the available list.
            if (availableColors.size() == 0){
                availableColors = new ArrayList<>(usedColors);
                usedColors.clear();
            }

            // Get the color
            Color colorUsed = availableColors.remove(0);
            usedColors.add(colorUsed);

            return colorUsed;

        }

        /**
         * A requested color is returned only if it is still available. A null request, or a color
         * that is taken or not in the palette, falls back to the next available color.
         */
        private Color getUniqueColor(Color isUniqueColor){

            if (isUniqueColor != null) {

                // If nothing left update the available list.
                if (availableColors.size() == 0) {
                    availableColors = new ArrayList<>(usedColors);
                    usedColors.clear();
                }

                if (availableColors.contains(isUniqueColor)) {
                    Color availabeColor = availableColors.remove(availableColors.indexOf(isUniqueColor));

                    // Add color to used unless duplicate.
                    if (!usedColors.contains(availabeColor)) {
                        usedColors.add(availabeColor);
                    }
                    return availabeColor;
                }
            }

            return getUniqueColor();

        }

        /**
         * availableColors is reset to the full palette, but usedColors is not cleared, so earlier
         * used entries stay. Colors outside the palette, such as the system colors, are added to
         * usedColors and can be handed out after the next recycle.
         */
        private void reconcileUsedColors(List<Color> colorsUsed){

            this.availableColors = new ArrayList<Color>(Arrays.asList(colorPool));

            for (Color colorUsed : colorsUsed){

                if (this.availableColors.contains(colorUsed)){
                    Color availabeColor = this.availableColors.remove(this.availableColors.indexOf(colorUsed));

                    if (!usedColors.contains(availabeColor)){
                        this.usedColors.add(availabeColor);
                    }
                }
                else {
                    if (!usedColors.contains(colorUsed)) {
                        this.usedColors.add(colorUsed);
                    }
                }
            }

        }

    }

    /**
     * The copies keep their ids and colors, because setConditionals does not reassign them. The
     * new pool is then rebuilt from those colors.
     */
    public ConditionalsDirector copy(){

        // Copies of this director's entries are handed to setConditionals, which keeps their order,
        // drops the system conditional copies and appends the shared system instances.
        ConditionalsDirector copyConditionalsDirector = new ConditionalsDirector();
        ArrayList<Conditional> copiedConditionals = new ArrayList<Conditional>();

        for (Conditional conditional : conditionals){
            copiedConditionals.add(conditional.copy());
        }
        copyConditionalsDirector.setConditionals(copiedConditionals);

        return copyConditionalsDirector;
    }

}
