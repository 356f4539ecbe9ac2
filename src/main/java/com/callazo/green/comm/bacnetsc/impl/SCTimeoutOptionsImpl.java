/*
 * Implements SCTimeoutOptions without declaring any members of its own.
 */
package com.callazo.green.comm.bacnetsc.impl;

import com.callazo.green.comm.bacnetsc.api.SCTimeoutOptions;

public class SCTimeoutOptionsImpl implements SCTimeoutOptions {

}
