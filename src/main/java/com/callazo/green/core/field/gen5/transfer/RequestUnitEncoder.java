/*
 * Encodes one unit of a long request within a byte budget. The Result reports the encoded buffer,
 * whether the budget was used, and whether more units follow.
 */
package com.callazo.green.core.field.gen5.transfer;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJException;

public interface RequestUnitEncoder {

    Result encodeUnit(int maxRemaining) throws CJException;

    class Result {
        public static Result usedRemaining(ASNBuffer buffer, boolean hasMore) {
            return new Result(buffer, true, hasMore);
        }

        public static Result didNotUseRemaining(ASNBuffer buffer, boolean hasMore) {
            return new Result(buffer, false, hasMore);
        }

        /**
         * The buffer is null here, so callers must check hasMore before reading it.
         */
        public static Result hasNoMore() {
            return new Result(null, false, false);
        }

        public final ASNBuffer buffer;
        public final boolean usedRemaining;
        public final boolean hasMore;

        private Result(ASNBuffer buffer, boolean usedRemaining, boolean hasMore) {
            this.buffer = buffer;
            this.usedRemaining = usedRemaining;
            this.hasMore = hasMore;
        }
    }
}
