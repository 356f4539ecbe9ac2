/*
 * Holds the file serialization, undo and selection services given at construction, and passes them
 * into each new SimulationEditor along with the painter, interactions, locale correlator and
 * validation supplied per call. The nested SimulationSettings carries the values a simulation run
 * reads: two millisecond timings, a communications flag and a simulated date and time.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;
import com.callazo.logicbuilder.foundation.simulator.SimulationPainter;
import com.callazo.logicbuilder.foundation.validation.ControlProgramPropertyValidation;

import java.util.Calendar;

public class SimulationService
{

    /**
     * The same three service instances go to every editor this service creates.
     */
    private FileSerializationService fileSerializationService;
    private UndoService undoService;
    private SelectionService selectionService;

    public SimulationService( final FileSerializationService fileSerializationService,
                              final UndoService undoService,
                              final SelectionService selectionService )
    {
        this.selectionService = selectionService;
        this.fileSerializationService = fileSerializationService;
        this.undoService = undoService;
    }

    public SimulationEditor createSimulationEditor( EditorInteraction editorInteraction,
                                                    SimulationPainter simulationPainter,
                                                    SerializeErrorInteraction serializeErrorInteraction,
                                                    final SimulationEditor.SimulationInteraction simulationInteraction,
                                                    LanguageLocaleCorrelator languageLocaleCorrelator,
                                                    ControlProgramPropertyValidation controlProgramPropertyValidation )
    {
        // Nothing is cached: each call builds a fresh editor, so two editors from one service
        // share only the three services.
        return new SimulationEditor( fileSerializationService, undoService, selectionService, simulationPainter, editorInteraction, serializeErrorInteraction, simulationInteraction, languageLocaleCorrelator, controlProgramPropertyValidation );
    }

    /**
     * The settings needed to control the simulation.
     */
    public static class SimulationSettings
    {
        /**
         * Fields are set once in the constructor, and the class has no setters.
         */
        private int stepEveryMilliseconds;
        private int oneStepEqualsMilliseconds;
        private boolean areCommunicationsOk;
        /**
         * Stored as passed, not copied, so later changes to the caller's Calendar show through
         * getSimulationDateTime.
         */
        private Calendar simulationDateTime;

        /**
         * No argument is checked, so zero, negative or null values are kept as given.
         */
        public SimulationSettings( final int stepEveryMilliseconds, final int oneStepEqualsMilliseconds, final boolean areCommunicationsOk, final Calendar simulationDateTime )
        {
            this.stepEveryMilliseconds = stepEveryMilliseconds;
            this.oneStepEqualsMilliseconds = oneStepEqualsMilliseconds;
            this.areCommunicationsOk = areCommunicationsOk;
            this.simulationDateTime = simulationDateTime;
        }

        public int getStepEveryMilliseconds()
        {
            return stepEveryMilliseconds;
        }

        public int getOneStepEqualsMilliseconds()
        {
            return oneStepEqualsMilliseconds;
        }

        public boolean areCommunicationsOk()
        {
            return areCommunicationsOk;
        }

        public Calendar getSimulationDateTime()
        {
            // Returns the stored Calendar itself, so any holder of it can change these settings'
            // date and time.
            return simulationDateTime;
        }
    }
}
