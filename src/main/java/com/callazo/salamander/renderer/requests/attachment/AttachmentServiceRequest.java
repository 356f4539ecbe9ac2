/*
 * Carries what the attachment service needs to render one attachment of a piece of equipment into
 * a destination file; the connection is taken from the equipment, and the request reports its type
 * as ATTACHMENT.
 */
package com.callazo.salamander.renderer.requests.attachment;

import com.callazo.salamander.foundation.project.Attachment;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.ServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.attachment.AttachmentService;

import java.io.File;

public class AttachmentServiceRequest extends ServiceRequest implements AttachmentService.Request {
    private Attachment attachment;

    public AttachmentServiceRequest(Equipment equipment, RendererObserver rendererObserver, File destinationFile, Attachment attachment) {
        // The equipment must be non-null, because its connection is read before any field is set.
        super(equipment.getConnection(), rendererObserver);
        this.equipment = equipment;
        this.attachment = attachment;
        this.destinationFile = destinationFile;
    }

    @Override
    public Service.Type getType() {
        return Service.Type.ATTACHMENT;
    }

    @Override
    public Attachment getAttachment() {
        return attachment;
    }
}
