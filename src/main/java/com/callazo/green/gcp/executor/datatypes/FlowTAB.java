package com.callazo.green.gcp.executor.datatypes;

/**
 * Public float and int fields are reachable by lowercase name through the reflective accessor in
 * GQLAccessibleBase.
 */
public class FlowTAB extends GQLAccessibleBase
{       
    public float max_cool;      // max cooling instant sum of air flow
    public float max_heat;      // max heating instant sum of air flow
    public float occ_min;       // min OAF instant sum for occ mode
    public float unocc_min;   // min OAF instant sum for unocc mode
    public float aux_min;     // OAF instant sum during holiday/dehum/dmp  reset
    public int flow_loop;       // flow loop for each OAU
}
