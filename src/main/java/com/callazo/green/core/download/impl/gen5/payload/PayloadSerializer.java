package com.callazo.green.core.download.impl.gen5.payload;

import com.callazo.green.core.download.impl.gen5.J5DownloadInfo;
import com.callazo.green.core.download.impl.gen5.J5PayloadInfo;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.ZipOutputStream;

/**
 * Coordinates the steps of serializing the provided payload to the provided OutputStream. Handles bookkeeping around
 * resource lifecycle and order in which resources are added to the payload printing.
 *
 */

public class PayloadSerializer {

    private final EntriesWriter entriesWriter;
    private final Function<OutputStream, ZipOutputStream> zipOutputStreamFactory;
    private final Supplier<ObjectMapper> objectMapperSupplier;

    public PayloadSerializer() {
        this(
            new EntriesWriter(),
            os -> new ZipOutputStream(os),
            PayloadSerializer::objectMapperFactory
        );
    }

    PayloadSerializer(
        EntriesWriter entriesWriter,
        Function<OutputStream, ZipOutputStream> zipOutputStreamFactory,
        Supplier<ObjectMapper> objectMapperSupplier
    ) {
        this.entriesWriter = entriesWriter;
        this.zipOutputStreamFactory = zipOutputStreamFactory;
        this.objectMapperSupplier = objectMapperSupplier;
    }

    /**
     * Entries appear in the archive in the order of the calls below. Closing the ZipOutputStream
     * at the end of the try block finishes the archive and also closes outputStream.
     */
    public void writePayload(J5PayloadInfo payload, OutputStream outputStream) throws IOException {
        J5DownloadInfo downloadInfo = payload.getDownloadInfo();
        ObjectMapper objectMapper = objectMapperSupplier.get();

        // Output stream is closed after all bytes are written to the ZipOutputStream
        try (ZipOutputStream zipOutputStream = zipOutputStreamFactory.apply(outputStream)) {
            // TODO error handling
            // writing cipherd summary marker
            entriesWriter.writePermissionsSummaryMarker(downloadInfo, zipOutputStream);

            // writing cipherd equipment control definition entries
            entriesWriter.writeEquipmentFileEntries(downloadInfo, zipOutputStream);

            // writing view definition entries
            entriesWriter.writeViewFileEntries(downloadInfo, zipOutputStream);

            // TODO - handle with error checking
            // writing touch view entries
            entriesWriter.writeTouchViewFileEntries(downloadInfo, zipOutputStream);

            // Pretty printing applies only to the JSON entries written after this point.
            ObjectWriter objectWriter = objectMapper.writerWithDefaultPrettyPrinter();

            // Writing equipment instance entries
            entriesWriter.writeInstanceEntries(downloadInfo, objectWriter, zipOutputStream);

            // Writing optimized communication request entries
            entriesWriter.writeOptimizedCommunicationEntries(downloadInfo, objectWriter, zipOutputStream);

            entriesWriter.writeDirectiveEntry(payload, objectWriter, zipOutputStream);

            // Closes the directives entry, which writeDirectiveEntry leaves open.
            zipOutputStream.closeEntry();
        }
    }

    private static ObjectMapper objectMapperFactory() {
        JsonFactory jsonFactory = new JsonFactory();

        // don't let the underlying output streams close, further entries are still written to the zip
        jsonFactory.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

        ObjectMapper objectMapper = new ObjectMapper(jsonFactory);
        return objectMapper;
    }
}
