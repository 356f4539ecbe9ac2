package com.callazo.salamander.renderer.services.attachment;

import com.callazo.salamander.foundation.project.Attachment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * implements class for Service interface for rendering Attachments to file.
 */
public class AttachmentService implements Service {
    /**
     * Set true for the length of run, including the error path, so isBusy reports an active
     * request.
     */
    private boolean busy = false;
    private Type type = Type.ATTACHMENT;
    private Request myRequest;

    public interface Request extends BaseRequest{
        Attachment getAttachment();
    }
    /**
     * called at startup to report to the observer that the service is starting
     *
     * @param observer RendererObserver so that we can send back updates in real-time
     */
    public void startup(RendererObserver observer) {
        // Nothing is allocated at startup; the service only announces itself to the observer.
        observer.startingService(Type.ATTACHMENT);
    }

    /**
     * called at shutdown; nothing needs to be stopped for this service
     *
     * @param observer RendererObserver so that we can send back updates in real-time
     */
    public void stop(RendererObserver observer) {
    }

    /**
     * master run method for the attachment service
     *
     * @param baseRequest        ServiceRequest is an encapsulation of the object that needs attention
     * @param serviceProgress via this mechanism we can keep track of what fraction of the request has been evaluated
     *                        so that the main thread has a breadcrumb.
     */
    public void run(BaseRequest baseRequest, ServiceProgress serviceProgress) {
        busy = true;
        RendererObserver observer = baseRequest.getObserver();
        observer.reportProgress(baseRequest, 0, serviceProgress.getOverallComplete());
        // Only this service's Request type can be handled; anything else is reported through
        // serviceError, and requestComplete is not called for it.
        if (baseRequest instanceof Request) {
            myRequest = (Request) baseRequest;
            RendererResult result;
            try {
                // Any failure while writing is turned into a failed ServiceResult, so the observer
                // still gets requestComplete.
                result = processAttachment(myRequest);
            } catch (Exception e) {
                e.printStackTrace();
                result = new ServiceResult(Type.ATTACHMENT,
                                           "Failed to create " + myRequest.getDestinationFile().getName(),
                                           e);
            }
            baseRequest.setResult(result);
            observer.requestComplete(baseRequest);
        }
        else {
            Exception exception = new Exception("Class not supported " + baseRequest);
            String message = "incorrect request is being made to the AttachmentService";
            RendererResult result = new ServiceResult(type, message, exception);
            observer.serviceError(type, result);
        }
        busy = false;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Holds the last accepted request; it is not cleared when run finishes.
     */
    public BaseRequest getRequest() {
        return myRequest;
    }

    public Type getType() {
        return type;
    }

    /******************************************************* Private Methods *************************************************/
    private RendererResult processAttachment(Request request) throws Exception{
        byte[] fileBytes = request.getAttachment().getData();
        // FileOutputStream creates or truncates the destination file, so an existing file is fully
        // replaced by the attachment bytes.
        OutputStream os = new FileOutputStream(request.getDestinationFile());
        try {
            os.write(fileBytes);
        } finally {
            // Closed in finally so the file handle is released even if the write fails; the
            // exception still reaches run.
            os.close();
        }
        return new ServiceResult(Type.ATTACHMENT, request.getDestinationFile());
    }
}
