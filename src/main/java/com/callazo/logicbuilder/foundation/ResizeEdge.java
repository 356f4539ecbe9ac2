/*
 * Defines a fixed set of named resize-edge constants whose only behaviour is returning their name
 * from toString. With no equals override, constants compare by identity.
 */
package com.callazo.logicbuilder.foundation;

/**
 * A container of named resize edge constants.
 */
public class ResizeEdge {

    public static final ResizeEdge ANY = new ResizeEdge("Any");
    public static final ResizeEdge NORTH_SOUTH = new ResizeEdge("North/South");
    public static final ResizeEdge EAST_WEST = new ResizeEdge("East/West");
    public static final ResizeEdge NORTH_WEST = new ResizeEdge("North West");
    public static final ResizeEdge SOUTH_WEST = new ResizeEdge("South West");
    public static final ResizeEdge NORTH_EAST = new ResizeEdge("North East");
    public static final ResizeEdge SOUTH_EAST = new ResizeEdge("South East");


    private String name;


    /**
     * The public constructor lets other code make further edges. Each new edge is distinct from
     * the constants, even one with the same name.
     */
    public ResizeEdge(String name) {
        this.name = name;
    }

    public String toString(){
        return name;
    }





}
