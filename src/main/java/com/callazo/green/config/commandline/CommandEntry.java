/*
 * Couples an option parser with the handler for one command. processCommand calls the handler with
 * the same opts that just parsed the arguments, and only when parsing succeeds. Cloud-only
 * commands run only in a cloud environment or cloud product.
 */
package com.callazo.green.config.commandline;

import com.callazo.green.common.CJProduct;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;

/**
 * Encapsulates all the info needed to process a SystemArgument possibly using something in BaseOpts
 */
public class CommandEntry {
    BaseOpts opts;
    ThrowingFunction<String[], BaseOpts, Object, Exception> processor;
    Boolean cloudOnly;

    public CommandEntry(BaseOpts opts, ThrowingFunction<String[], BaseOpts, Object, Exception> processor, Boolean cloudOnly) {
        this.opts = opts;
        this.processor = processor;
        this.cloudOnly = cloudOnly;
    }

    public void processCommand(String[] args) throws Exception {
        if (opts.parseCmdLine(args)) {
            // cloudOnly is unboxed here, so it must not be null.
            if(!cloudOnly || CJProduct.isCloudEnvironment() || CJProduct.isCloudProduct()) {
                processor.accept(args, opts);
            }
        }
    }
}
