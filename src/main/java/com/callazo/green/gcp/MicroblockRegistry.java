/*
 * Maps lowercase microblock names to a fixed registry entry that holds an execution name plus an
 * input and an output descriptor string, and answers lookups by name. A static initializer fills
 * one shared HashMap when the class is initialized, so every entry exists before the first static
 * getter runs, and nothing in this class adds or removes entries afterwards. Each of the three
 * getters lowercases the caller's name and looks it up in that map. It then returns one field of
 * the entry, or throws a checked Exception naming the unmatched name. Many names share one
 * execution name, so the table can be read from name to entry but not back.
 */
package com.callazo.green.gcp;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a hard-coded repository of the microblock library.
 */
public class MicroblockRegistry
{
    /**
     * Raw Map from lowercase key to MicroblockRegistryEntry, so each getter casts the value it
     * reads back. Every key put below is already lowercase, which the getters rely on: they
     * lowercase the argument but never the keys, so a key written with any uppercase letter could
     * never be found. Entries are written only by the static initializer, and Java finishes class
     * initialization before any thread can call a static getter, so lookups see the complete
     * table.
     */
    private static Map metadata = new HashMap();

    /**
     * Runs once, when the class is first initialized. Each put stores an execution name followed
     * by two descriptor strings. A HashMap keeps one value per key, so a put with a key that is
     * already present replaces the earlier entry instead of adding a second one.
     */
    static
    {
        metadata.put("selfdefined",                         new MicroblockRegistryEntry("<none>", "", ""));
        metadata.put("cbprogram",                           new MicroblockRegistryEntry("CbProgram", "", ""));
        // From here through m$bpwmx1, every entry has exactly one descriptor character on one side
        // and an empty string on the other. The filled side differs: m$baix1 has its A on the
        // output side, while m$baox1 has its A on the input side.
        metadata.put("m$baix1",                             new MicroblockRegistryEntry("MbBAIx1", "", "A"));
        metadata.put("m$bbix1",                             new MicroblockRegistryEntry("MbBBIx1", "", "D"));
        metadata.put("m$btlox1",                            new MicroblockRegistryEntry("MbBTLOx1", "", "A"));
        metadata.put("m$bptax1",                            new MicroblockRegistryEntry("MbBPTAx1", "", "A"));
        metadata.put("m$baox1",                             new MicroblockRegistryEntry("MbBAOx1", "A", ""));
        metadata.put("m$bbox1",                             new MicroblockRegistryEntry("MbBBOx1", "D", ""));
        metadata.put("m$bfmx1",                             new MicroblockRegistryEntry("MbBFMx1", "A", ""));
        metadata.put("m$bpwmx1",                            new MicroblockRegistryEntry("MbBPWMx1", "A", ""));
        // Descriptor strings mix letters with dashes at fixed positions, so the place of each
        // character within the string is part of the value. The registry stores and returns the
        // text unchanged, and getOutputDescriptors("M$FLOWX1") yields -----------AAADD with all
        // its leading dashes.
        metadata.put("m$flowx1",                            new MicroblockRegistryEntry("MbFlowx1", "--DD-D-A-A", "-----------AAADD"));
        metadata.put("m$lstatx1",                           new MicroblockRegistryEntry("MbLStatx1", "--ADD", "------A-A-A"));
        // m$rs and m$rsf store the literal text <notused> as both descriptors. getInputDescriptors
        // and getOutputDescriptors return that text as is, with no exception and no substitution.
        metadata.put("m$rs",                                new MicroblockRegistryEntry("MbRS", "<notused>", "<notused>"));
        metadata.put("m$rsf",                               new MicroblockRegistryEntry("MbRSF", "<notused>", "<notused>"));
        // The input and output strings of one entry need not be the same length. m$baf has a
        // 12-character input pattern and a longer output pattern, and m$bpd's input pattern below
        // runs to 18 characters.
        metadata.put("m$baf",                               new MicroblockRegistryEntry("MbBAF", "---DD-A-A-DA", "----------DA-AAA"));
        metadata.put("m$bpd",                               new MicroblockRegistryEntry("MbBPD", "---D-A-A-AA-AAA-DA", "----------DA-AAAA"));
        metadata.put("m$gaix1",                             new MicroblockRegistryEntry("MbGAIx1", "", "A"));
        // Each x1 key has a 2x1 counterpart with its own execution name and a longer one-sided
        // pattern. m$gai2x1 gives A-D where m$gaix1 gives A, and m$bno2x1 gives D-D on the input
        // side where m$bnox1 gives D.
        metadata.put("m$gai2x1",                            new MicroblockRegistryEntry("MbGAI2x1", "", "A-D"));
        metadata.put("m$gbix1",                             new MicroblockRegistryEntry("MbGBIx1", "", "D"));
        metadata.put("m$gbi2x1",                            new MicroblockRegistryEntry("MbGBI2x1", "", "D-D"));
        metadata.put("m$anox1",                             new MicroblockRegistryEntry("MbANOx1", "A", ""));
        metadata.put("m$ano2x1",                            new MicroblockRegistryEntry("MbANO2x1", "A-D", ""));
        metadata.put("m$bnox1",                             new MicroblockRegistryEntry("MbBNOx1", "D", ""));
        metadata.put("m$bno2x1",                            new MicroblockRegistryEntry("MbBNO2x1", "D-D", ""));
        // From m$mbai through m$mbtable, every key maps to the same execution name MbDisplay with
        // empty descriptors. getExecName therefore returns identical results for all of them, and
        // only the key itself tells them apart.
        metadata.put("m$mbai",                              new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbbi",                              new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbmsi",                             new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbao",                              new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbbo",                              new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbmso",                             new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbav",                              new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbbv",                              new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbmsv",                             new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbcal",                             new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbtrend",                           new MicroblockRegistryEntry("MbDisplay", "", ""));
        // Keys may contain more than one $ separator. Lookup matches the whole lowercased string
        // exactly, so m$mbsched$binary is found while a bare m$mbsched, which is not in the table,
        // throws.
        metadata.put("m$mbsched$binary",                    new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbsched$multistate",                new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbsched$any",                       new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbee",                              new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbnc",                              new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbprg",                             new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbdev",                             new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbacc",                             new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbfil",                             new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbgrp",                             new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbloop",                            new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbpc",                              new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbdevalias",                        new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbcollector",                       new MicroblockRegistryEntry("MbDisplay", "", ""));
        metadata.put("m$mbtable",                           new MicroblockRegistryEntry("MbDisplay", "", ""));
        // The four poll keys share execution name MbPollx1, an empty input string and output
        // pattern A-D, so all three getters return identical results for any of them.
        metadata.put("m$polltot",                           new MicroblockRegistryEntry("MbPollx1", "", "A-D"));
        metadata.put("m$pollavg",                           new MicroblockRegistryEntry("MbPollx1", "", "A-D"));
        metadata.put("m$pollmin",                           new MicroblockRegistryEntry("MbPollx1", "", "A-D"));
        metadata.put("m$pollmax",                           new MicroblockRegistryEntry("MbPollx1", "", "A-D"));
        // Every m$sysvar$ key maps to MbSysvar with an empty input string and output A. The
        // m$syssta$ keys below follow the same shape with MbSyssta and output D.
        metadata.put("m$sysvar$oatemp",                     new MicroblockRegistryEntry("MbSysvar", "", "A"));
        metadata.put("m$sysvar$oahumidity",                 new MicroblockRegistryEntry("MbSysvar", "", "A"));
        metadata.put("m$sysvar$oaenthalpy",                 new MicroblockRegistryEntry("MbSysvar", "", "A"));
        metadata.put("m$sysvar$time",                       new MicroblockRegistryEntry("MbSysvar", "", "A"));
        metadata.put("m$sysvar$dayofweek",                  new MicroblockRegistryEntry("MbSysvar", "", "A"));
        metadata.put("m$sysvar$dayofmonth",                 new MicroblockRegistryEntry("MbSysvar", "", "A"));
        metadata.put("m$sysvar$minute",                     new MicroblockRegistryEntry("MbSysvar", "", "A"));
        metadata.put("m$sysvar$hour",                       new MicroblockRegistryEntry("MbSysvar", "", "A"));
        metadata.put("m$sysvar$month",                      new MicroblockRegistryEntry("MbSysvar", "", "A"));
        metadata.put("m$sysvar$year",                       new MicroblockRegistryEntry("MbSysvar", "", "A"));
        metadata.put("m$sysvar$seconds",                    new MicroblockRegistryEntry("MbSysvar", "", "A"));
        metadata.put("m$syssta$readcommlost",               new MicroblockRegistryEntry("MbSyssta", "", "D"));
        metadata.put("m$syssta$writecommlost",              new MicroblockRegistryEntry("MbSyssta", "", "D"));
        metadata.put("m$syssta$pointlocked",                new MicroblockRegistryEntry("MbSyssta", "", "D"));
        // The m$para$ and m$consta$ keys, together with m$part and m$constt, resolve to MbParA
        // with output A. m$parb and m$constb resolve to MbParB with output D.
        metadata.put("m$para$ieee",                         new MicroblockRegistryEntry("MbParA", "", "A"));
        metadata.put("m$para$sint",                         new MicroblockRegistryEntry("MbParA", "", "A"));
        metadata.put("m$para$sbyt",                         new MicroblockRegistryEntry("MbParA", "", "A"));
        metadata.put("m$para$sbyt",                         new MicroblockRegistryEntry("MbParA", "", "A"));
        metadata.put("m$parb",                              new MicroblockRegistryEntry("MbParB", "", "D"));
        metadata.put("m$part",                              new MicroblockRegistryEntry("MbParA", "", "A"));
        metadata.put("m$consta$ieee",                       new MicroblockRegistryEntry("MbParA", "", "A"));
        metadata.put("m$consta$sbyt",                       new MicroblockRegistryEntry("MbParA", "", "A"));
        metadata.put("m$consta$sint",                       new MicroblockRegistryEntry("MbParA", "", "A"));
        metadata.put("m$constb",                            new MicroblockRegistryEntry("MbParB", "", "D"));
        metadata.put("m$constt",                            new MicroblockRegistryEntry("MbParA", "", "A"));
        // In this group each key has its own execution name, except m$bmsvpx2. It reuses MbBMSVPx1
        // with the same descriptors as m$bmsvpx1, so getExecName cannot distinguish the two.
        metadata.put("m$bavpx1",                            new MicroblockRegistryEntry("MbBAVPx1", "", "A"));
        metadata.put("m$avpcs",                             new MicroblockRegistryEntry("MbAVPCS", "", "A"));
        metadata.put("m$bbvpx1",                            new MicroblockRegistryEntry("MbBBVPx1", "", "D"));
        metadata.put("m$bvpcs",                             new MicroblockRegistryEntry("MbBVPCS", "", "D"));
        metadata.put("m$bmsvpx1",                           new MicroblockRegistryEntry("MbBMSVPx1", "", "A"));
        metadata.put("m$mspcs",                             new MicroblockRegistryEntry("MbMSPCS", "", "A"));
        metadata.put("m$bmsvpx2",                           new MicroblockRegistryEntry("MbBMSVPx1", "", "A"));
        // From here to m$batx1 the shape flips: each entry has one input character and an empty
        // output string. m$statt shares MbStatA with m$stata$ieee, m$avscs shares MbBAVSx1 with
        // m$bavsx1, and m$bmsvsx2 shares MbBMSVSx1 with m$bmsvsx1.
        metadata.put("m$prime",                             new MicroblockRegistryEntry("MbPrime", "A", ""));
        metadata.put("m$statb",                             new MicroblockRegistryEntry("MbStatB", "D", ""));
        metadata.put("m$stata$ieee",                        new MicroblockRegistryEntry("MbStatA", "A", ""));
        metadata.put("m$statt",                             new MicroblockRegistryEntry("MbStatA", "A", ""));
        metadata.put("m$bbvsx1",                            new MicroblockRegistryEntry("MbBBVSx1", "D", ""));
        metadata.put("m$bavsx1",                            new MicroblockRegistryEntry("MbBAVSx1", "A", ""));
        metadata.put("m$avscs",                             new MicroblockRegistryEntry("MbBAVSx1", "A", ""));
        metadata.put("m$bmsvsx1",                           new MicroblockRegistryEntry("MbBMSVSx1", "A", ""));
        metadata.put("m$bmsvsx2",                           new MicroblockRegistryEntry("MbBMSVSx1", "A", ""));
        metadata.put("m$bdtx1",                             new MicroblockRegistryEntry("MbBDTx1", "D", ""));
        metadata.put("m$batx1",                             new MicroblockRegistryEntry("MbBATx1", "A", ""));
        // m$bdt2x1 and m$bat2x1 have two adjacent input characters with no dash between them,
        // unlike the A-D and D-D style of the 2x1 entries above. The registry returns whichever
        // form is stored.
        metadata.put("m$bdt2x1",                            new MicroblockRegistryEntry("MbBDT2x1", "DD", ""));
        metadata.put("m$bat2x1",                            new MicroblockRegistryEntry("MbBAT2x1", "AD", ""));
        // m$setrt carries a descriptor on both sides, while m$eventx1 below carries only an input
        // pattern, --D.
        metadata.put("m$setrt",                             new MicroblockRegistryEntry("MbSetRT", "D", "D"));
        metadata.put("m$eventx1",                           new MicroblockRegistryEntry("MbEventx1", "--D", ""));
        // m$hist2, m$peak2 and m$valy2 each have their own execution name. Their output patterns
        // differ in both length and letters: A--A, A---A and -A--D.
        metadata.put("m$hist2",                             new MicroblockRegistryEntry("MbHist2", "A-D", "A--A"));
        metadata.put("m$peak2",                             new MicroblockRegistryEntry("MbPeak2", "A-DD", "A---A"));
        metadata.put("m$valy2",                             new MicroblockRegistryEntry("MbValy2", "A-DD", "-A--D"));
        metadata.put("m$rt",                                new MicroblockRegistryEntry("MbRT", "D-D", "A"));
        // The three m$setpt keys share execution name MbSetptx1 but carry different input
        // patterns, and m$setptfx1 also has a longer output pattern. Descriptors must therefore be
        // fetched by key, not derived from the execution name. The m$setp1 keys below repeat this
        // with MbSetp1x1.
        metadata.put("m$setptx1",                           new MicroblockRegistryEntry("MbSetptx1", "A--DAA", "A--A-A"));
        metadata.put("m$setptdx1",                          new MicroblockRegistryEntry("MbSetptx1", "AD-AAA", "A--A-A"));
        metadata.put("m$setptfx1",                          new MicroblockRegistryEntry("MbSetptx1", "AD-AAAAADD", "A--A-A-D"));
        metadata.put("m$setp1x1",                           new MicroblockRegistryEntry("MbSetp1x1", "AD-AA-D", "A--A-A-AA"));
        metadata.put("m$setp1dx1",                          new MicroblockRegistryEntry("MbSetp1x1", "AD-AAAD", "A--A-A-AA"));
        metadata.put("m$setp1fx1",                          new MicroblockRegistryEntry("MbSetp1x1", "AD-AAAAADD--AAD", "A---A-A-D-AA"));
        // m$bspt has the same input pattern as m$setp1fx1, character for character, but its output
        // pattern is longer: A---A-A-D-AAAAAA instead of A---A-A-D-AA.
        metadata.put("m$bspt",                              new MicroblockRegistryEntry("MbBSpt", "AD-AAAAADD--AAD", "A---A-A-D-AAAAAA"));
        metadata.put("m$bsptcs",                            new MicroblockRegistryEntry("MbBSPTCS", "", ""));
        // m$btloclockx1 reuses MbBClockx1 from m$bclockx1, but adds input A and a leading dash on
        // the output side, so DA becomes -DA.
        metadata.put("m$bclockx1",                          new MicroblockRegistryEntry("MbBClockx1", "", "DA"));
        metadata.put("m$bschedcs",                          new MicroblockRegistryEntry("MbBSchedCS", "", ""));
        metadata.put("m$btloclockx1",                       new MicroblockRegistryEntry("MbBClockx1", "A", "-DA"));
        metadata.put("m$bmsclockx1",                        new MicroblockRegistryEntry("MbBMSClockx1", "", "AA"));
        metadata.put("m$setclr",                            new MicroblockRegistryEntry("MbSetClr", "DD", "--A"));
        metadata.put("m$setcl",                             new MicroblockRegistryEntry("MbSetCl", "D", ""));
        metadata.put("m$opt",                               new MicroblockRegistryEntry("MbOpt", "-AD", "A"));
        metadata.put("m$tstclr",                            new MicroblockRegistryEntry("MbTstClr", "A", "D"));
        metadata.put("m$zone",                              new MicroblockRegistryEntry("MbZone", "DAAAA", "-A-A"));
        // The two m$pid2 keys share MbPID2. Both patterns of m$pid2ra carry one more leading dash
        // than those of m$pid2da: -ADA against ADA, and --A against -A.
        metadata.put("m$pid2da",                            new MicroblockRegistryEntry("MbPID2", "ADA", "-A"));
        metadata.put("m$pid2ra",                            new MicroblockRegistryEntry("MbPID2", "-ADA", "--A"));
        metadata.put("m$ratio",                             new MicroblockRegistryEntry("MbRatio", "A", "---A"));
        // This input pattern contains the letter B as well as A, D and dashes. Nothing in the
        // registry restricts which characters a pattern may hold.
        metadata.put("m$bpid",                              new MicroblockRegistryEntry("MbBpid", "---BAABAAAAAA", "---AAAAAAAA"));
        metadata.put("m$ratiov",                            new MicroblockRegistryEntry("MbRatioV", "AAAAA", "-----A"));
        // m$enth, m$dewp and m$wetb all map to MbBulb with identical patterns, A-A in and -A out.
        metadata.put("m$enth",                              new MicroblockRegistryEntry("MbBulb", "A-A", "-A"));
        metadata.put("m$dewp",                              new MicroblockRegistryEntry("MbBulb", "A-A", "-A"));
        metadata.put("m$wetb",                              new MicroblockRegistryEntry("MbBulb", "A-A", "-A"));
        // The six m$if keys split across two execution names. The p-suffixed ones use MbTripP with
        // one input character A, the rest use MbTrip with AA, and every one has output D.
        metadata.put("m$ifeqp",                             new MicroblockRegistryEntry("MbTripP", "A", "D"));
        metadata.put("m$ifgtp",                             new MicroblockRegistryEntry("MbTripP", "A", "D"));
        metadata.put("m$ifltp",                             new MicroblockRegistryEntry("MbTripP", "A", "D"));
        metadata.put("m$ifeq",                              new MicroblockRegistryEntry("MbTrip", "AA", "D"));
        metadata.put("m$ifgt",                              new MicroblockRegistryEntry("MbTrip", "AA", "D"));
        metadata.put("m$iflt",                              new MicroblockRegistryEntry("MbTrip", "AA", "D"));
        metadata.put("m$dta",                               new MicroblockRegistryEntry("MbDTA", "D", "A"));
        metadata.put("m$atd",                               new MicroblockRegistryEntry("MbATD", "A", "D"));
        // Keys that share MbLimitP do not share patterns. m$hilimp has --A on both sides, while
        // m$lolimp, m$hiselp and m$loselp have a single A on each side. MbLimit likewise appears
        // with AA and A for m$hilim and m$lolim, but with A-A and -A for m$losel and m$hisel.
        metadata.put("m$hilimp",                            new MicroblockRegistryEntry("MbLimitP", "--A", "--A"));
        metadata.put("m$lolimp",                            new MicroblockRegistryEntry("MbLimitP", "A", "A"));
        metadata.put("m$hilim",                             new MicroblockRegistryEntry("MbLimit", "AA", "A"));
        metadata.put("m$lolim",                             new MicroblockRegistryEntry("MbLimit", "AA", "A"));
        metadata.put("m$hiselp",                            new MicroblockRegistryEntry("MbLimitP", "A", "A"));
        metadata.put("m$loselp",                            new MicroblockRegistryEntry("MbLimitP", "A", "A"));
        metadata.put("m$losel",                             new MicroblockRegistryEntry("MbLimit", "A-A", "-A"));
        metadata.put("m$hisel",                             new MicroblockRegistryEntry("MbLimit", "A-A", "-A"));
        // From m$slew down to m$fft, most keys have output patterns that begin with a dash and are
        // one character longer than their single-letter input, such as D in and -D out. The
        // exceptions are m$slew, whose input is A-D, and m$ffsr and m$fft, which take DD in and
        // give D out.
        metadata.put("m$slew",                              new MicroblockRegistryEntry("MbSlew", "A-D", "-A"));
        metadata.put("m$dutyp",                             new MicroblockRegistryEntry("MbDCP", "D", "-D"));
        metadata.put("m$duty",                              new MicroblockRegistryEntry("MbDC", "A", "-D"));
        // m$delmak, m$delbrk and m$maxon all map to MbRelay with input D and output -D, so only
        // the key distinguishes them.
        metadata.put("m$delmak",                            new MicroblockRegistryEntry("MbRelay", "D", "-D"));
        metadata.put("m$delbrk",                            new MicroblockRegistryEntry("MbRelay", "D", "-D"));
        metadata.put("m$maxon",                             new MicroblockRegistryEntry("MbRelay", "D", "-D"));
        metadata.put("m$moo",                               new MicroblockRegistryEntry("MbMOO", "D", "-D"));
        metadata.put("m$ffsr",                              new MicroblockRegistryEntry("MbFFSR", "DD", "D"));
        metadata.put("m$fft",                               new MicroblockRegistryEntry("MbFFT", "DD", "D"));
        metadata.put("m$ldstby",                            new MicroblockRegistryEntry("MbLdStBy", "-DDDD", "-D-DD"));
        // m$swpnc and m$swpno both map to MbSwpv with the same patterns. m$sw maps to MbSwvv with
        // patterns of its own, and every name is returned exactly as written here.
        metadata.put("m$swpnc",                             new MicroblockRegistryEntry("MbSwpv", "--AD", "--A"));
        metadata.put("m$swpno",                             new MicroblockRegistryEntry("MbSwpv", "--AD", "--A"));
        metadata.put("m$sw",                                new MicroblockRegistryEntry("MbSwvv", "AAD", "-A"));
        metadata.put("m$wireld",                            new MicroblockRegistryEntry("MbWireLD", "D", "D"));
        metadata.put("m$wirela",                            new MicroblockRegistryEntry("MbWireLA", "A", "A"));
        // MbMath serves every m$and, m$or and m$xor key here and the m$add-style keys further
        // down, so its descriptors vary by key. m$and has D-D while m$or has DD, and each 3, 4 and
        // 5 variant has that many D characters with no dash.
        metadata.put("m$and",                               new MicroblockRegistryEntry("MbMath", "D-D", "D"));
        metadata.put("m$and3",                              new MicroblockRegistryEntry("MbMath", "DDD", "D"));
        metadata.put("m$and4",                              new MicroblockRegistryEntry("MbMath", "DDDD", "D"));
        metadata.put("m$and5",                              new MicroblockRegistryEntry("MbMath", "DDDDD", "D"));
        metadata.put("m$or",                                new MicroblockRegistryEntry("MbMath", "DD", "D"));
        metadata.put("m$or3",                               new MicroblockRegistryEntry("MbMath", "DDD", "D"));
        metadata.put("m$or4",                               new MicroblockRegistryEntry("MbMath", "DDDD", "D"));
        metadata.put("m$or5",                               new MicroblockRegistryEntry("MbMath", "DDDDD", "D"));
        metadata.put("m$xor",                               new MicroblockRegistryEntry("MbMath", "D-D", "D"));
        // MbUnary is shared by m$not, with D on both sides, and by m$chs and m$abs further down,
        // with A on both sides.
        metadata.put("m$not",                               new MicroblockRegistryEntry("MbUnary", "D", "D"));
        // The four p-suffixed arithmetic keys map to MbMathP with A in and A out. m$modp has the
        // same patterns but gets its own name, MbModP.
        metadata.put("m$addp",                              new MicroblockRegistryEntry("MbMathP", "A", "A"));
        metadata.put("m$subp",                              new MicroblockRegistryEntry("MbMathP", "A", "A"));
        metadata.put("m$mulp",                              new MicroblockRegistryEntry("MbMathP", "A", "A"));
        metadata.put("m$divp",                              new MicroblockRegistryEntry("MbMathP", "A", "A"));
        metadata.put("m$modp",                              new MicroblockRegistryEntry("MbModP", "A", "A"));
        // m$add, m$sub, m$mul, m$div and m$avg use A-A in and -A out, while m$add3 to m$add5 pack
        // their inputs as runs of A with no dash. m$mod uses its own name, MbMod, with AA in and A
        // out.
        metadata.put("m$add",                               new MicroblockRegistryEntry("MbMath", "A-A", "-A"));
        metadata.put("m$add3",                              new MicroblockRegistryEntry("MbMath", "AAA", "-A"));
        metadata.put("m$add4",                              new MicroblockRegistryEntry("MbMath", "AAAA", "-A"));
        metadata.put("m$add5",                              new MicroblockRegistryEntry("MbMath", "AAAAA", "-A"));
        metadata.put("m$sub",                               new MicroblockRegistryEntry("MbMath", "A-A", "-A"));
        metadata.put("m$mul",                               new MicroblockRegistryEntry("MbMath", "A-A", "-A"));
        metadata.put("m$div",                               new MicroblockRegistryEntry("MbMath", "A-A", "-A"));
        metadata.put("m$mod",                               new MicroblockRegistryEntry("MbMod", "AA", "A"));
        metadata.put("m$avg",                               new MicroblockRegistryEntry("MbMath", "A-A", "-A"));
        metadata.put("m$chs",                               new MicroblockRegistryEntry("MbUnary", "A", "A"));
        metadata.put("m$abs",                               new MicroblockRegistryEntry("MbUnary", "A", "A"));
        // Each of these keys has its own execution name, and most have a single A on both sides.
        // m$exp takes AA in and gives -A out, and m$integ takes A-D in.
        metadata.put("m$sin",                               new MicroblockRegistryEntry("MbSin", "A", "A"));
        metadata.put("m$cos",                               new MicroblockRegistryEntry("MbCos", "A", "A"));
        metadata.put("m$tan",                               new MicroblockRegistryEntry("MbTan", "A", "A"));
        metadata.put("m$ln",                                new MicroblockRegistryEntry("MbLn", "A", "A"));
        metadata.put("m$log",                               new MicroblockRegistryEntry("MbLog", "A", "A"));
        metadata.put("m$exp",                               new MicroblockRegistryEntry("MbExp", "AA", "-A"));
        metadata.put("m$expp",                              new MicroblockRegistryEntry("MbExpP", "A", "A"));
        metadata.put("m$sqrt",                              new MicroblockRegistryEntry("MbSqrt", "A", "A"));
        metadata.put("m$integ",                             new MicroblockRegistryEntry("MbInteg", "A-D", "A"));
        metadata.put("m$rnd",                               new MicroblockRegistryEntry("MbRnd", "A", "A"));
        metadata.put("m$trn",                               new MicroblockRegistryEntry("MbTrn", "A", "A"));
        // m$proof and m$udcntr both take runs of D as input, but m$proof outputs --DD while
        // m$udcntr outputs a single A.
        metadata.put("m$proof",                             new MicroblockRegistryEntry("MbProof", "DD", "--DD"));
        metadata.put("m$udcntr",                            new MicroblockRegistryEntry("MbUDCntr", "DDD", "A"));
        // Every m$text$ key maps to MbText with empty descriptors. Begin and end keys are separate
        // entries, and the registry does not check whether they are used in pairs.
        metadata.put("m$text$plain",                        new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$sep",                          new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$bold",                         new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$blockbegin",                   new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$blockend",                     new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$groupbegin",                   new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$groupend",                     new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$tablebegin",                   new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$tableend",                     new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$expandablebeginopen",          new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$expandablebeginclosed",        new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$expandableend",                new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$conditionalhidebegin",         new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$conditionalhideend",           new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$importantbegin",               new MicroblockRegistryEntry("MbText", "", ""));
        metadata.put("m$text$importantend",                 new MicroblockRegistryEntry("MbText", "", ""));
        // m$ver, m$collector and m$provider each have their own execution name and empty
        // descriptors. m$srss2x1, between them, carries only an output pattern, D-AA.
        metadata.put("m$ver",                               new MicroblockRegistryEntry("MbVer", "", ""));
        metadata.put("m$srss2x1",                           new MicroblockRegistryEntry("MbSRSS2x1", "", "D-AA"));
        metadata.put("m$collector",                         new MicroblockRegistryEntry("MbCollector", "", ""));
        metadata.put("m$provider",                          new MicroblockRegistryEntry("MbProvider", "", ""));
        metadata.put("m$byp",                               new MicroblockRegistryEntry("MbBYP", "---AAAA", "-------AAAAAD"));
        // Each m$ccn key maps to a distinct execution name. Execution names keep their mixed case,
        // as in MbCcnDev against MbCCNSPTCS, because only keys are lowercased. Most of these
        // entries carry only an output pattern, m$ccnsw carries only an input pattern, and m$ccnsp
        // and m$ccnspc carry both.
        metadata.put("m$ccndev",                            new MicroblockRegistryEntry("MbCcnDev", "", "--D"));
        metadata.put("m$ccnsw",                             new MicroblockRegistryEntry("MbCcnSW", "--D", ""));
        metadata.put("m$ccnbv",                             new MicroblockRegistryEntry("MbCcnBV", "", "D"));
        metadata.put("m$ccnav",                             new MicroblockRegistryEntry("MbCcnAV", "", "A"));
        metadata.put("m$ccnbpt",                            new MicroblockRegistryEntry("MbCcnBP", "", "D"));
        metadata.put("m$ccnbpcs",                           new MicroblockRegistryEntry("MbCcnBPCS", "", "D"));
        metadata.put("m$ccnapt",                            new MicroblockRegistryEntry("MbCcnAP", "", "A"));
        metadata.put("m$ccnapcs",                           new MicroblockRegistryEntry("MbCcnAPCS", "", "A"));
        metadata.put("m$ccnalm",                            new MicroblockRegistryEntry("MbCcnAlm", "", "--D"));
        // m$ccnsp's output pattern is 19 characters long. Its input pattern differs from m$bspt's
        // only at the sixth character, a dash where m$bspt has an A.
        metadata.put("m$ccnsp",                             new MicroblockRegistryEntry("MbCcnSP", "AD-AA-AADD--AAD", "----A-A-D-AA--DAAAA"));
        metadata.put("m$ccnspc",                            new MicroblockRegistryEntry("MbCcnSPC", "-DAAA", "A-----AAAA"));
        metadata.put("m$ccntxt",                            new MicroblockRegistryEntry("MbCcnTXT", "", ""));
        metadata.put("m$ccnsch",                            new MicroblockRegistryEntry("MbCcnSCH", "", "DAD"));
        metadata.put("m$ccnsptcs",                          new MicroblockRegistryEntry("MbCCNSPTCS", "", ""));
        metadata.put("m$ccnschcs",                          new MicroblockRegistryEntry("MbCCNSCHCS", "", "DA"));
        // m$snb, m$bsvi and m$asvi carry only output patterns, while m$bvscs and m$msscs further
        // down carry only a single input character.
        metadata.put("m$snb",                               new MicroblockRegistryEntry("MbSNB", "", "D"));
        metadata.put("m$bsvi",                              new MicroblockRegistryEntry("MbBSVI", "", "D-D"));
        metadata.put("m$asvi",                              new MicroblockRegistryEntry("MbASVI", "", "A-D"));
        metadata.put("m$bvscs",                             new MicroblockRegistryEntry("MbBVSCS", "D", ""));
        metadata.put("m$msscs",                             new MicroblockRegistryEntry("MbMSSCS", "A", ""));
        // Every key from here to the end maps to MbMeta with empty descriptors. Keys may contain
        // underscores and digits, as in m$lon_snvt and m$n2, and these are matched literally.
        metadata.put("m$bacnet",                            new MicroblockRegistryEntry("MbMeta", "", ""));
        metadata.put("m$jumper",                            new MicroblockRegistryEntry("MbMeta", "", ""));
        metadata.put("m$lon_program_id",                    new MicroblockRegistryEntry("MbMeta", "", ""));
        metadata.put("m$lon_self_describ_string",           new MicroblockRegistryEntry("MbMeta", "", ""));
        metadata.put("m$lon_snvt",                          new MicroblockRegistryEntry("MbMeta", "", ""));
        metadata.put("m$mbmeta",                            new MicroblockRegistryEntry("MbMeta", "", ""));
        metadata.put("m$modbus",                            new MicroblockRegistryEntry("MbMeta", "", ""));
        metadata.put("m$n2",                                new MicroblockRegistryEntry("MbMeta", "", ""));
        metadata.put("m$pm_index",                          new MicroblockRegistryEntry("MbMeta", "", ""));
        // Last entry of the initializer. To add a key, add a lowercase put here, and all three
        // getters will find it with no other change.
        metadata.put("m$reinit",                            new MicroblockRegistryEntry("MbMeta", "", ""));
    }

    /**
     * Returns the instrumented execution name for the given sys name.
     * <br>
     * Note, there is no guarantee that this repository is complete.
     * It is expected and likely that some microblocks will not be found,
     * in which case an exception will be raised.
     *
     * @param sysName the name under which the microblock resides in SysMicroblocklib.
     * @return the name under which the instrumented execution is known.
     * @throws Exception if no entry for the given name.
     */
    public static String getExecName(String sysName) throws Exception
    {
        MicroblockRegistryEntry entry;

        // Only the argument is lowercased, which makes lookup case-insensitive for callers: M$Add
        // and m$ADD both become m$add and find MbMath. A null sysName throws NullPointerException
        // at the toLowerCase call, before the map is consulted.
        entry = (MicroblockRegistryEntry) metadata.get(sysName.toLowerCase());

        // An unknown name throws a plain checked Exception. The message quotes sysName as passed,
        // not lowercased, so getExecName("M$Foo") reports M$Foo.
        if (entry == null)
            throw new Exception("MicroblockRegistry: microblock " + sysName + " not supported");

        // For m$add this returns MbMath, the same string returned for m$sub, m$or and every other
        // MbMath key.
        return entry.execName;
    }

    /**
     * Same lookup as getExecName, but returns the entry's input descriptor text unchanged. For
     * m$setptdx1 this is AD-AAA, and for m$rs it is the literal <notused>.
     */
    public static String getInputDescriptors(String sysName) throws Exception
    {
        MicroblockRegistryEntry entry;

        // Each getter lowercases the name and looks it up on its own, so any change to how keys
        // are normalized must be made in all three.
        entry = (MicroblockRegistryEntry) metadata.get(sysName.toLowerCase());

        // Entries whose input string is empty still succeed here; only a key absent from the map
        // reaches this throw.
        if (entry == null)
            throw new Exception("MicroblockRegistry: microblock " + sysName + " not supported");

        // Returns the stored text with no parsing, so its dashes and letters reach the caller in
        // their original positions.
        return entry.inputDescriptors;
    }

    /**
     * Output-side counterpart of getInputDescriptors. For m$setptfx1 it returns A--A-A-D, and for
     * m$ccnsp it returns the 19-character pattern stored above.
     */
    public static String getOutputDescriptors(String sysName) throws Exception
    {
        MicroblockRegistryEntry entry;

        // Lowercases the name the same way as the other two getters, so the three agree on which
        // names are found.
        entry = (MicroblockRegistryEntry) metadata.get(sysName.toLowerCase());

        // Throws the same message text as the other getters, so a caller cannot tell from the
        // message which getter failed.
        if (entry == null)
            throw new Exception("MicroblockRegistry: microblock " + sysName + " not supported");

        // For m$baix1 this returns A, while getInputDescriptors returns the empty input string for
        // the same key.
        return entry.outputDescriptors;
    }
}
