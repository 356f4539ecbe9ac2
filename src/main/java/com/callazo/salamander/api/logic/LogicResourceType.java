package com.callazo.salamander.api.logic;

/**
 * Kinds of resource a control program can carry besides its logic.
 */
public enum LogicResourceType
{
    /** Data the equipment builder stores for its own use, hidden from users. */
    EquipmentBuilderInternal,
    /** A sequence of operations document for the equipment. */
    SequenceOfOperations
}
