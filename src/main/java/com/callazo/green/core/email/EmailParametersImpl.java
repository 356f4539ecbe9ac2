/*
 * Holds the content, subject, recipients and attachments of one outgoing email, built through the
 * nested builder. The builder collects values through chained calls. build() checks that the
 * to-recipients and subject are set and passes everything to the private constructor. Attachments
 * are kept apart from that: each instance starts with an empty list that addAttachment grows after
 * build. The getters are package-private, which lets EmailServiceImpl read the fields after
 * casting an EmailParameters to this class.
 */
package com.callazo.green.core.email;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataSource;

public class EmailParametersImpl implements EmailParameters {


    private final String messageContents;
    private final String messageMimeType;
    private final String subject;
    private final String[] ccRecipients;
    private final String[] toRecipients;
    private final boolean sendAsPlainText;
    /**
     * Not final and not set by the builder. It starts empty in the constructor and is only
     * appended to, so attachments keep the order in which they were added.
     */
    private List<AttachmentInfo> attachments;

    private EmailParametersImpl(String messageContents, String messageMimeType, String subject, String[] toRecipients,
                                String[] ccRecipients, boolean sendAsPlainText) {
        this.messageContents = messageContents;
        this.messageMimeType = messageMimeType;
        this.subject = subject;
        this.ccRecipients = ccRecipients;
        this.toRecipients = toRecipients;
        this.sendAsPlainText = sendAsPlainText;
        this.attachments = new ArrayList<>();
    }

    /**
     * Package-private getters such as this one are reachable only from this package, which is why
     * callers cast to this class instead of using the interface.
     */
    String getMessageContents() {
        return messageContents;
    }

    String getMessageMimeType() {
        return messageMimeType;
    }

    String[] getToRecipients() {
        return toRecipients;
    }

    String[] getCcRecipients() {
        return ccRecipients;
    }

    String getSubject() {
        return subject;
    }

    boolean isSendAsPlainText() {
        return sendAsPlainText;
    }

    /**
     * Wraps the three values in a new AttachmentInfo. The mimeType here is a short name such as
     * "pdf" that the mail service maps to a header, not a full MIME type.
     */
    public void addAttachment(DataSource dataSource, String mimeType, String name) {
        AttachmentInfo info = new AttachmentInfo();
        info.setAttachment(dataSource);
        info.setMimeType(mimeType);
        info.setName(name);
        attachments.add(info);
    }

    @Override
    public void addAttachment(AttachmentInfo attachmentInfo) {
        attachments.add(attachmentInfo);
    }

    List<AttachmentInfo> getAttachments() {
        return attachments;
    }


    /**
     * Fluent builder in which every with-method returns this. Values are held until build().
     * Fields never set stay null, and plain-text sending defaults to false.
     */
    public static class EmailParametersBuilderImpl implements EmailParametersBuilder {

        private String messageContents;
        private String messageMimeType;
        private String subject;
        private String[] ccRecipients;
        private String[] toRecipients;
        private boolean sendAsPlainText = false;

        /**
         * Only the to-recipients and subject are required; a missing one raises
         * InvalidParameterException. Contents, MIME type and cc may stay null. Each call creates a
         * new instance from the builder's current values.
         */
        @Override
        public EmailParameters build() {
            if (toRecipients == null) {
                throw new InvalidParameterException("To recipients may not be null");
            }
            if (subject == null) {
                throw new InvalidParameterException("Subject may not be null");
            }
            return new EmailParametersImpl(messageContents, messageMimeType, subject, toRecipients, ccRecipients, sendAsPlainText);
        }

        @Override
        public EmailParametersBuilder withMessageContents(String messageContents) {
            this.messageContents = messageContents;
            return this;
        }

        public EmailParametersBuilder withMessageMimeType(String messageMimeType) {
            this.messageMimeType = messageMimeType;
            return this;
        }

        @Override
        public EmailParametersBuilder withSubject(String subject) {
            this.subject = subject;
            return this;
        }

        @Override
        public EmailParametersBuilder withCcRecipients(String[] ccRecipients) {
            this.ccRecipients = ccRecipients;
            return this;
        }

        @Override
        public EmailParametersBuilder withToRecipients(String[] toRecipients) {
            this.toRecipients = toRecipients;
            return this;
        }

        @Override
        public EmailParametersBuilder withSendAsPlainText(boolean sendAsPlainText) {
            this.sendAsPlainText = sendAsPlainText;
            return this;
        }
    }
}
