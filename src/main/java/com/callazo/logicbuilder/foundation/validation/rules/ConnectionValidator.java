/*
 * Reports connection problems in every logic block of a control program: a connection needs
 * exactly one source, and all of its typed junction containers must share one type.
 * ConnectionWalker drives the inner ConnectionInteraction. startNewConnection marks each
 * connection boundary, addJunctionContainerToConnection feeds in each container, and
 * completedWalkingConnections closes the final connection. A fresh interaction is built for each
 * logic block. The validator recurses into multiblocks itself, keeping the heritage stack in step,
 * because the walker is told not to step through them.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.connection.ConnectionWalker;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.ValidationRule;
import com.callazo.logicbuilder.foundation.validation.mistake.NoConnectionSourceMistake;
import com.callazo.logicbuilder.foundation.validation.mistake.TooManyConnectionSourcesMistake;
import com.callazo.logicbuilder.foundation.validation.mistake.TypeMismatchMistake;

import java.util.ArrayList;
import java.util.List;

public class ConnectionValidator implements ValidationRule
{

    public void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
    {
        MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
        validateLogicBlock(validationCancellation, controlProgram.getLogicBlock(), mistakeDestinationList, heritage);
    }

    private void validateLogicBlock(ValidationCancellation validationCancellation, LogicBlock logicBlock, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage)
    {
        // A new instance per block keeps collected containers and type state from one block out of
        // the next.
        ConnectionInteraction connectionInterraction = new ConnectionInteraction(validationCancellation, mistakeDestinationList, heritage);
        ConnectionWalker.walkConnections(logicBlock.getLogicList(), connectionInterraction);

        // Recursion continues after cancellation; cancellation is seen only through keepWalking
        // inside each walk.
        for (Multiblock multiblock : logicBlock.getLogicList().getMultiblocks())
        {
            heritage.stepIntoMultiblock(multiblock);
            validateLogicBlock(validationCancellation, multiblock.getLogicBlock(), mistakeDestinationList, heritage);
            heritage.stepOutOfMultiblock();
        }
    }


    /**
     * Collects the current connection's containers, its sources, the first type seen and whether
     * every later typed container matched that type.
     */
    private class ConnectionInteraction implements ConnectionWalker.ConnectionInteraction
    {
        /**
         * Becomes false once any completed connection fails validation, and stays false for the
         * rest of the walk.
         */
        private boolean wereAllConnectionsValid = true;
        private List<JunctionContainer> allJunctionContainers = new ArrayList<JunctionContainer>();
        private List<JunctionContainer> connectionSources = new ArrayList<JunctionContainer>();
        private Type type = null;
        boolean typeMatches = true;
        private ErrorList mistakeDestinationList;
        private ValidationCancellation validationLord;
        private MultiblockHeritageStack heritage;

        public ConnectionInteraction(ValidationCancellation validationCancellation, ErrorList mistakeDestinationList, MultiblockHeritageStack heritage)
        {
            validationLord = validationCancellation;
            this.heritage = heritage;
            this.mistakeDestinationList = mistakeDestinationList;
            wereAllConnectionsValid = true;
        }

        public boolean wereAllConnectionsValid()
        {
            return wereAllConnectionsValid;
        }

        public void startNewConnection()
        {
            // On the first boundary the container list is empty, so nothing is validated. On each
            // later boundary, the connection just finished is checked before its state is cleared,
            // and this order is required.
            if (allJunctionContainers.size() != 0 && !validateSingleConnection()) wereAllConnectionsValid = false;

            type = null;
            typeMatches = true;
            connectionSources.clear();
            allJunctionContainers.clear();
        }

        public void addJunctionContainerToConnection(JunctionContainer junctionContainer)
        {
            allJunctionContainers.add(junctionContainer);
            process(junctionContainer);
        }

        public void completedWalkingConnections()
        {
            // Reusing startNewConnection checks the final connection the same way as the others;
            // no later boundary arrives to check it otherwise.
            startNewConnection();  // complete last connection.
        }

        public boolean keepWalking()
        {
            return !validationLord.hasValidationBeenCanceled();
        }
        
        public boolean stepThroughMultiblocks() {
        	// Multiblock contents are handled by validateLogicBlock's own recursion, which also
        	// moves the heritage stack.
        	return false;	// multiblocks are validated separately
        }

        private void process(JunctionContainer junctionContainer)
        {
            // A source is a terminator that is not an input. Two output terminators on one
            // connection give two sources, which leads to TooManyConnectionSourcesMistake.
            if (junctionContainer.isTerminator() && !junctionContainer.isInput()) connectionSources.add(junctionContainer);
            // The first typed container sets the type, and later ones are compared by reference.
            // Untyped containers are ignored, so X, untyped, X matches, while X, Y sets
            // typeMatches to false and stops further comparison.
            if (typeMatches && junctionContainer.hasType())
            {
                if (type == null)
                {
                    type = junctionContainer.getType();
                }
                else
                {
                    if (type != junctionContainer.getType()) typeMatches = false;
                }
            }
        }

        /**
         * Up to two mistakes can be added for one connection. For example, zero sources together
         * with mismatched types adds NoConnectionSourceMistake and TypeMismatchMistake, and
         * returns false.
         */
        public boolean validateSingleConnection()
        {
            boolean result = true;
            if (connectionSources.size() == 0)
            {
                NoConnectionSourceMistake error = new NoConnectionSourceMistake(allJunctionContainers, heritage);
                mistakeDestinationList.add(error);
                result = false;
            }
            else if (connectionSources.size() > 1)
            {
                TooManyConnectionSourcesMistake error = new TooManyConnectionSourcesMistake(connectionSources, heritage);
                mistakeDestinationList.add(error);
                result = false;
            }

            if (!typeMatches)
            {
                TypeMismatchMistake error = new TypeMismatchMistake(allJunctionContainers, heritage);
                mistakeDestinationList.add(error);
                result = false;
            }

            return result;
        }

    }
}
