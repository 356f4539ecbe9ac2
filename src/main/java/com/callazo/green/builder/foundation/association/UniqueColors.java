/*
 * Hands out packed RGB values in a fixed cycle from a static table that the first instance fills
 * and every later instance reuses. Each instance keeps its own cursor, so separate instances
 * return the same sequence independently, and reset restarts one instance's sequence. The table
 * and its count are class-wide, so getMaximumColors reports 0 until some instance has been
 * constructed.
 */
package com.callazo.green.builder.foundation.association;

import java.awt.Color;

public class UniqueColors
{
    /**
     * Per-instance index of the next table entry to return.
     */
    private int nextColor = 0;
    private static int maximumColors = 0;
    private static int[] colors = null;
    /**
     * Public, static and non-final; addColor compares each added value against its packed ARGB
     * value.
     */
    public static Color transparent = new Color(0, 0, 0);

    public UniqueColors()
    {
        initialize();
        reset();
    }

    /**
     * The null check means the table is built once for the whole class; later constructors only
     * reset their own cursor.
     */
    private void initialize()
    {
        if(colors != null)
            return;

        // The array has 214 slots, but only the 150 addColor calls below fill it, and
        // maximumColors counts the filled slots.
        colors = new int[214];

        addColor(3394560);
        addColor(13056);
        addColor(26112);
        addColor(39168);
        addColor(52224);
        addColor(65280);
        addColor(3342336);
        addColor(3355392);
        addColor(3368448);
        addColor(3381504);
        addColor(3407616);
        addColor(6684672);
        addColor(6697728);
        addColor(6710784);
        addColor(6723840);
        addColor(6736896);
        addColor(6749952);
        addColor(10027008);
        addColor(10040064);
addColor(160849935);
        addColor(10066176);
        addColor(10079232);
        addColor(10092288);
        addColor(13369344);
        addColor(13382400);
        addColor(13395456);
        addColor(13408512);
        addColor(13421568);
        addColor(13434624);
        addColor(16711680);
        addColor(16724736);
        addColor(16737792);
        addColor(16750848);
        addColor(16763904);
        addColor(16776960);
        addColor(51);
        addColor(13107);
        addColor(26163);
        addColor(39219);
        addColor(52275);
        addColor(65331);
        addColor(3342387);
        addColor(3355443);
        addColor(3368499);
        addColor(3381555);
        addColor(3394611);
        addColor(3407667);
        addColor(6684723);
        addColor(6697779);
        addColor(6710835);
        addColor(6723891);
        addColor(6736947);
        addColor(6750003);
        addColor(10027059);
        addColor(10040115);
        addColor(10053171);
        addColor(10066227);
        addColor(10079283);
        addColor(10092339);
        addColor(13369395);
        addColor(13382451);
        addColor(13395507);
        addColor(13408563);
        addColor(13421619);
        addColor(13434675);
        addColor(16711731);
        addColor(16724787);
        addColor(16737843);
        addColor(16764159);
        addColor(16750899);
        addColor(16763955);
        addColor(102);
        addColor(13158);
        addColor(26214);
        addColor(39270);
        addColor(52326);
        addColor(65382);
        addColor(3342438);
        addColor(3355494);
        addColor(3368550);
        addColor(3381606);
        addColor(3394662);
        addColor(3407718);
        addColor(6684774);
        addColor(6697830);
        addColor(6710886);
        addColor(6723942);
        addColor(6736998);
        addColor(6750054);
        addColor(10027110);
        addColor(10040166);
        addColor(10053222);
        addColor(10066278);
        addColor(10079334);
        addColor(10092390);
        addColor(13369446);
        addColor(13382502);
        addColor(13395558);
        addColor(13408614);
        addColor(13421670);
        addColor(13434726);
        addColor(16711782);
        addColor(16724838);
        addColor(16737894);
        addColor(16750950);
        addColor(16764006);
        addColor(16777062);
        addColor(153);
        addColor(13209);
        addColor(26265);
        addColor(39321);
        addColor(52377);
        addColor(65433);
        addColor(3342489);
        addColor(3355545);
        addColor(3368601);
        addColor(3381657);
        addColor(3394713);
        addColor(3407769);
        addColor(6684825);
        addColor(6697881);
        addColor(6710937);
        addColor(6723993);
        addColor(6737049);
        addColor(6750105);
        addColor(10027161);
        addColor(10040217);
        addColor(10053273);
        addColor(10066329);
        addColor(10079385);
        addColor(10092441);
        addColor(13369497);
        addColor(13382553);
        addColor(13395609);
        addColor(13408665);
        addColor(13421721);
        addColor(13434777);
        addColor(16711833);
        addColor(16724889);
        addColor(16737945);
        addColor(16751001);
        addColor(16764057);
        addColor(16777113);
        addColor(204);
        addColor(13260);
        addColor(26316);
        addColor(39372);
        addColor(52428);
        addColor(65484);
        addColor(3342540);
    }

    /**
     * The Color(int) constructor keeps only the low 24 bits and makes the color opaque, so each
     * stored value carries a full alpha byte whatever the argument's upper bits were. An argument
     * equal to transparent's packed value throws before anything is stored.
     */
    private void addColor(int color)
    {
        if(transparent.getRGB() == color)
            throw new RuntimeException("Cannot duplicate the transparent color!");

        Color tempColor = new Color(color);
        colors[maximumColors] = tempColor.getRGB();
        maximumColors++;
    }

    /**
     * Wraps at maximumColors rather than at the array length, so unfilled slots are never
     * returned. For example, once the last filled entry has been returned, the cursor equals
     * maximumColors, and the next call resets it to 0 and returns the first entry again.
     */
    public int getNextColor()
    {
        if(nextColor == maximumColors)
            nextColor = 0;

        return colors[nextColor++];
    }

    public void reset()
    {
        nextColor = 0;
    }

    /**
     * Static count shared by all instances, 0 before the first constructor call.
     */
    public static int getMaximumColors()
    {
        return maximumColors;
    }
}
