package com.callazo.logicbuilder.foundation.microblock.code;

/**
 * A coded microblock instance
 */
public class CodedMicroblockInstance {
}
