/*
 * Reduces an equipment definition file to a byte array through SourceFileSizeReducerService,
 * passing a new interaction object on each call.
 */
package com.callazo.green.core.download.impl.gen5.payload;

import com.callazo.logicbuilder.foundation.services.SourceFileSizeReducerService;

import java.io.File;
import java.nio.file.Path;

class EquipmentFileDeflator {

    byte[] deflate(Path filePath ) {
        EquipmentFileInflatorDeflatorInteraction inflatorDeflatorInteraction =
            new EquipmentFileInflatorDeflatorInteraction();
        return SourceFileSizeReducerService.reduceFileSizeAsByteArray(filePath.toFile(), inflatorDeflatorInteraction);
    }

    /**
     * Created anew for each deflate call, so flags from one file never reach the next; it records
     * the type, signature and error reports from the service.
     */
    private static class EquipmentFileInflatorDeflatorInteraction implements SourceFileSizeReducerService.ReducerInteraction {
        boolean incorrectFileType;
        boolean invalidSignature;
        Exception error;

        @Override
        public void reportFileIsNotCorrectType(File sourceFile) {
            incorrectFileType = true;
        }

        @Override
        public void reportFileSignatureIsInvalid(File sourceFile) {
            invalidSignature = true;
        }

        @Override
        public boolean shouldOverwriteFile(File outputFile) {
            // Says yes to every overwrite question the service asks.
            return true;
        }

        @Override
        public void reportUnknownError(Exception e) {
            error = e;
        }
    }
}
