/*
 * The program ID and the self-documentation string each come with a maximum-length getter, and
 * their setters return a LonWorksConfiguration.
 */
package com.callazo.green.addonsupport.access.pmt;

import org.jetbrains.annotations.NotNull;

/**
 * A LonWorks configuration property mapping.
 */
public interface LonWorksConfiguration {
    String getProgramID();

    int getMaxProgramIDLength();

    LonWorksConfiguration setProgramID(@NotNull String programID);

    String getSelfDocString();

    int getMaxSelfDocStringLength();

    LonWorksConfiguration setSelfDocString(@NotNull String selfDocString);
}
