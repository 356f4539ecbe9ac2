/*
 * Holds one output-to-input connection, read from the OUTPUT and INPUT attributes of a connection
 * node. Either path can be turned into a list of numeric ids. Paths are resolved against the
 * equipment node given at construction. The constructor rejects a node that lacks either
 * attribute, so both paths are non-null afterwards. The three PID getters share getPIDPath and
 * differ only in which path they use and in whether the first group id is kept.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5PropertyId;
import com.callazo.green.core.comm.gen5.Gen5Type;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreMissingDataException;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class OutputInputConnection
{
      private String outputGQLPath;
      private String inputGQLPath;

      private CoreEquipmentNode equipmentNode;

      public OutputInputConnection(CoreNode coreConnectionNode, CoreEquipmentNode equipmentNode)
      {
            this.equipmentNode = equipmentNode;
            outputGQLPath = coreConnectionNode.getAttribute(CoreNode.OUTPUT);
            inputGQLPath = coreConnectionNode.getAttribute(CoreNode.INPUT);
            if(outputGQLPath == null || inputGQLPath == null)
                  throw new CoreMissingDataException("OutputInputConnection "+coreConnectionNode+" is missing INPUT and/or OUTPUT");
      }

      public String getInputGQLPath()
      {
            return inputGQLPath;
      }

      public String getInputMicroblockReferenceName()
      {
            // For example, "mbA/out/value" gives "mbA", and a leading slash is skipped. A path
            // with no tokens makes nextToken throw NoSuchElementException.
            StringTokenizer inputPathTokenizer = new StringTokenizer(inputGQLPath, "/");   //the first element in input is the ref name of src/dest microblock (src/dest microblock in case of mshd)
            return inputPathTokenizer.nextToken();
      }

      public String getOutputGQLPath()
      {
            return outputGQLPath;
      }

      public List<Integer> getInputPIDPath()
      {
            return getPIDPath(inputGQLPath, true);
      }
      public List<Integer> getMbRelativeInputPIDPath()
      {
            return getPIDPath(inputGQLPath, false);
      }
      public List<Integer> getOutputPIDPath()
      {
            return getPIDPath(outputGQLPath, true);
      }

      /**
       * Resolves the path to a node, takes its Binary property group path and property id, and
       * returns the group ids followed by the property id. For group path [5, 12] and id 3 this
       * gives [5, 12, 3], or [12, 3] without the root. Copying into a new list keeps remove(0) off
       * the list returned by getNumericPath. A path that cannot be resolved becomes
       * CoreMissingDataException. An empty group path with includeRoot false makes remove(0) throw
       * IndexOutOfBoundsException.
       */
      private List<Integer> getPIDPath(String gqlPath, boolean includeRoot)
      {
            CoreNode gqlPathNode;
            try
            {
                 gqlPathNode = equipmentNode.evalToNode(gqlPath);

            }
            catch(CoreExpressionException e)
            {
                  throw new CoreMissingDataException("Cannot find input/output wire:"+e.getMessage(), e);
            }

            AccessSpecifier accessSpecifier = gqlPathNode.getAccess();
            Gen5PropertyGroupPath gen5PropertyGroupPath = accessSpecifier.getPropertyGroupPath(Gen5Type.Binary);
            Gen5PropertyId gen5PropertyId = accessSpecifier.getGen5PropertyId(Gen5Type.Binary);

            List<Integer> pgidList = gen5PropertyGroupPath.getNumericPath();
            List<Integer> rval = new ArrayList<Integer>();
            rval.addAll(pgidList);
            if(!includeRoot)
            {
                  rval.remove(0);
            }

            Integer pidInteger = gen5PropertyId.getNumericId();
            rval.add(pidInteger);

            return rval;
      }
}
