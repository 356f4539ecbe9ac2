package com.callazo.green.datatable.provider;

import com.callazo.green.directaccess.LocationReference;

import java.io.OutputStream;
import java.util.Map;

/**
 *  This interface defines the necessary methods for an extended scheduled report referenced by a table reference.  The methods include
 *  getting a display name, getting the mime types that the render will produce, and actually rendering the report based on the incoming parameters.
 */

public interface ScheduledReportProvider {
    /**
     * String pattern used as map key when specifying the report name parameter, i.e. "~name".
     */
    String REPORT_NAME_KEY = "~name";

    /**
     * Render the scheduled report for the given table and write it to the output stream in the given mime type.
     *
     * @param locationReference Location reference Id.
     * @param tableName Name of the table to render
     * @param mimeType The output mime type expected.  The responsibility of the report writer is to ensure that the
     *                 content written to the output stream is actually that of the mime type.
     * @param parameters Map containing TableVariable name (key) and string value
     * @param outputStream Output stream where content of rendered report is to be written.
     * @throws Exception If there is any exception thrown during processing.
     */
    void writeReport(LocationReference locationReference, String tableName, String mimeType, Map<String, String> parameters, OutputStream outputStream) throws Exception;

    /**
     * Generate a name for the report based on the <code>parameters</code>.
     */
    String getDisplayName(Map<String, String> parameters) throws Exception;

    /**
     * Get the array of mime types supported by this scheduled report provider.
     */
    String[] supportedMimeTypes() throws Exception;

    /**
     * Determine whether to use default table rendering.  If false, then the {@link #writeReport} method is responsible
     * for writing the content of the report to the output stream.
     *
     * @return True if the default table rendering should be used; false by default.
     */
    default boolean useDefaultTableRendering() {
        // Reports render through writeReport unless an implementation overrides this to return
        // true.
        return false;
    }
}
