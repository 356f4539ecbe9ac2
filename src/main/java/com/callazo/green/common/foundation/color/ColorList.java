/*
 * Keeps a list of AWT colors in Preferences as a count plus one packed RGB int per index, under
 * keys color0, color1 and so on. restore reads back what save wrote and falls back to the defaults
 * when no count is stored.
 */
package com.callazo.green.common.foundation.color;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.prefs.Preferences;

/**
 * A list of colors that can be saved to and restored from Preferences.
 */
public class ColorList extends ArrayList<Color> {
    /**
     * Only this constructor seeds the default black; the others copy their input as given.
     */
    public ColorList(){
        addDefaults();
    }

    public ColorList(Color[] colors){
        super(Arrays.asList(colors));
    }

    public ColorList(Collection<Color> colors){
        super(colors);
    }

    public ColorList copy(){
        return new ColorList(this);
    }
    
    public void addDefaults(){
        add(Color.black);
    }
    
    public void save(Preferences prefs){
        prefs.putInt("count", size());
        for (int i=0; i<size(); i++){
            Color c = get(i);
            String key = "color" + i;
            prefs.putInt(key, c.getRGB());
        }
    }

    public void restore(Preferences prefs){
        clear();
        // -1 marks that no list was saved. A missing colorN key reads as 0, and new Color(int)
        // ignores the alpha bits, so every restored color is opaque.
        int size = prefs.getInt("count", -1);
        if (size == -1){
            addDefaults();
        }else {
            for (int i=0; i<size; i++){
                String key = "color" + i;
                int color = prefs.getInt(key, 0);
                add(new Color(color));
            }
        }
    }
}
