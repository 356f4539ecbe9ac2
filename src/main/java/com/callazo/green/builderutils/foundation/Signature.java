/*
 * Computes an integer hash of an equipment structure through SignatureInteraction callbacks, so
 * the walk does not depend on the XML node type. Starting from zero, it folds in the
 * classification ID. Then, for each entry under the execution element except those named program,
 * it adds the reference name and the value attributes of the target's inputs and xdata children.
 * Every string goes into one shared accumulator, so the order of the calls decides the result.
 */
package com.callazo.green.builderutils.foundation;

import java.util.Iterator;
import java.util.List;

/**
 * This is an independent method for calculating the
 * signature of an *.equipment file.
 */

public class Signature {
   public  static final String VALUE = "value";
   public  static final String EQUIPMENT_INFO = "equipment_info";
   public  static final String EQUIPMENT_CLASSIFICATION = "equipment_classification";
   public  static final String EXECUTION_ORDER = "execution";
   public  static final String REFERENCE_NAME = "reference-name";
   public  static final String PROGRAM = "program";
   public  static final String XDATA = "xdata";
   public  static final String INPUTS = "inputs";


    /**
     * This method calculates a signature for the passed in equipment
     * structure
     *
     * @param interaction the underlying layer of xml walking responsible for traversing the
     *                    actual xml structure.
     * @param <T>         The node type of the underlying xml structure.
     * @return the computed signature of the structure
     */

    public static <T> int calculateSignature(SignatureInteraction<T> interaction) {
        // Any exception from the callbacks or the walk is wrapped in a RuntimeException that keeps
        // the cause.
        try {
            SignatureValue signatureValue = new SignatureValue();
            String equipmentClassification = interaction.getEquipmentClassificationID();
            addToSignature(equipmentClassification, signatureValue);
            walkNodesInExecutionOrder(interaction, signatureValue);
            return signatureValue.signature;
        } catch (Exception e) {
            throw new RuntimeException("Error computing signature of the equipment.  The file may have been edited or otherwise corrupted." + e.getMessage(), e);
        }
    }

    public static <T> void walkNodesInExecutionOrder(SignatureInteraction<T> interaction, SignatureValue signatureValue) {
        T gcpRoot = interaction.getgcpRoot();
        T executionElement = interaction.getChild(gcpRoot, EXECUTION_ORDER);
        List<T> executions = interaction.getChildren(executionElement);
        Iterator<T> iterator = executions.iterator();
        while (iterator.hasNext()) {
            T nextExec = iterator.next();

            String reference = interaction.getAttributeValue(nextExec, REFERENCE_NAME);
            // The comparison is case-sensitive; matching entries add nothing to the signature.
            if (reference.equals(PROGRAM)) {
                continue;
            }
            T program = interaction.getReferenceTargetObject(nextExec);
            addToSignature(reference, signatureValue);

            T inputs = interaction.getChild(program, INPUTS);
            if (inputs != null) {
                addToSignature(interaction.getAttributeValue(inputs, VALUE), signatureValue);
            }

            T xdata = interaction.getChild(program, XDATA);

            if (xdata != null) {
                addToSignature(interaction.getAttributeValue(xdata, VALUE), signatureValue);
            }

        }
    }

    private static void addToSignature(String string, SignatureValue signatureValue) {
        // Empty strings are skipped and do not even multiply the accumulator. Each character c,
        // after lower-casing, gives s = s*13 + c, and int overflow wraps. For example, "ab" from 0
        // gives 97, then 97*13+98 = 1359.
        if (string.length() == 0) return;
        string = string.toLowerCase();
        for (int i = 0; i < string.length(); i++) {
            signatureValue.signature = signatureValue.signature * 13 + string.charAt(i);
        }
    }

    /**
     * A mutable holder that lets the static helpers share one running total, starting at 0.
     */
    private static class SignatureValue {
        int signature;
    }

    /**
     * getChild may return null for an absent inputs or xdata child, but getChildren must return a
     * non-null list.
     */
    public interface SignatureInteraction<T> {
        public T getgcpRoot();

        public T getChild(T element, String name);

        public int getAttributeValueAsInteger(T element, String name);

        public String getAttributeValue(T element, String name);

        public List<T> getChildren(T element);

        public String getEquipmentClassificationID();

        public T getReferenceTargetObject(T element);
    }
}
