/*
 * Wraps the task bitmask produced by a DownloadTaskMasker, with named constants for common task
 * combinations. Each query tests one task's bit, and the group queries combine them. overrides
 * ranks sets so that broader work supersedes narrower work, and toString renders a flag string
 * that toResourceKey reuses. Equality compares bits only.
 */
package com.callazo.green.core.download.api;

import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.Task;

public class TaskSet {
    public static final TaskSet NONE = new TaskSet(new DownloadTaskMasker());
    public static final TaskSet MEMORY = new TaskSet(new DownloadTaskMasker(new Task[]{Task.DO_MEMORY}));
    public static final TaskSet MEMORY_PARAM = new TaskSet(new DownloadTaskMasker(Task.DO_MEMORY, Task.DO_PARAMETERS));
    public static final TaskSet MEMORY_BBMD = new TaskSet(new DownloadTaskMasker(Task.DO_MEMORY, Task.DO_BBMD));

    public static final TaskSet PARAM_DOWN = new TaskSet(new DownloadTaskMasker(new Task[]{Task.DO_PARAMETERS}));
    public static final TaskSet PARAM_UP = new TaskSet(new DownloadTaskMasker(new Task[]{Task.DO_UPLOAD}));
    public static final TaskSet PARAM_MISMATCH = new TaskSet(new DownloadTaskMasker(new Task[]{Task.DO_VERSION}));
    public static final TaskSet PARAM_RESOLVE = new TaskSet(new DownloadTaskMasker(Task.DO_PARAMETERS, Task.DO_VERSION));

    public static final TaskSet SCHEDULES = new TaskSet(new DownloadTaskMasker(new Task[]{Task.DO_SCHEDULES}));
    public static final TaskSet BBMD = new TaskSet(new DownloadTaskMasker(new Task[]{Task.DO_BBMD}));

    public static final TaskSet FILES = new TaskSet(new DownloadTaskMasker(new Task[]{Task.DO_FILES}));
    public static final TaskSet INSTALL = new TaskSet(new DownloadTaskMasker(new Task[]{Task.DO_INSTALL}));

    /**
     * Set once from the masker in the constructor and never changed afterwards.
     */
    private int bits;

    public TaskSet(DownloadTaskMasker masker) {
        bits = masker.getTaskBitMask();
    }

    public int getBits() {
        return bits;
    }

    public boolean isAny() {
        return bits > 0;
    }

    public boolean isAnyParameter() {
        return isParameterDown() || isParameterMismatch() || isParameterUp();
    }

    /**
     * Files and install are grouped with memory as work that leads up to a memory download.
     */
    public boolean isMemoryOrPrecurser() {
        return isMemory() || isFiles() || isInstall();
    }

    public boolean isFiles() {
        return (Task.DO_FILES.getTaskBit() & bits) > 0;
    }

    public boolean isInstall() {
        return (Task.DO_INSTALL.getTaskBit() & bits) > 0;
    }

    public boolean isMemory() {
        return (Task.DO_MEMORY.getTaskBit() & bits) > 0;
    }

    public boolean isParameterDown() {
        return (Task.DO_PARAMETERS.getTaskBit() & bits) > 0;
    }

    public boolean isParameterUp() {
        return (Task.DO_UPLOAD.getTaskBit() & bits) > 0;
    }

    public boolean isParameterMismatch() {
        return (Task.DO_VERSION.getTaskBit() & bits) > 0;
    }

    public boolean isSchedules() {
        return (Task.DO_SCHEDULES.getTaskBit() & bits) > 0;
    }

    public boolean isBbmd() {
        return (Task.DO_BBMD.getTaskBit() & bits) > 0;
    }

    /**
     * The first task found in the argument, checked in the order install, memory, parameters,
     * schedules, bbmd, files, decides the result, so a mixed set such as MEMORY_BBMD is judged as
     * memory. Example: MEMORY.overrides(PARAM_DOWN) is true through isMemory, while
     * PARAM_DOWN.overrides(MEMORY) is false because it has neither memory nor install. A
     * files-only set is overridden by any non-empty set.
     */
    public boolean overrides(TaskSet taskSet) {
        if ( equals(taskSet) ) return true;
        if ( taskSet.isInstall() ) return isInstall();
        if ( taskSet.isMemory() ) return isMemory() || isInstall();
        if ( taskSet.isAnyParameter() ) return isMemory() || isInstall() || isAnyParameter();
        if ( taskSet.isSchedules() ) return isMemory() || isInstall() || isAnyParameter() || isSchedules();
        if ( taskSet.isBbmd() ) return isAny() && !isFiles();
        if ( taskSet.isFiles() ) return isAny();
        return true;
    }

    public boolean contains(TaskSet taskSet) {
        // ORing in the other set's bits leaves bits unchanged only when every bit of taskSet is
        // already present, so MEMORY_PARAM contains PARAM_DOWN and any set contains one with no
        // bits.
        return (bits | taskSet.bits) == bits;
    }

    public boolean isDeviceOnly() {
        return isMemoryOrPrecurser() || isSchedules() || isBbmd();
    }

    /**
     * Memory takes priority over everything; install alone maps to INSTALL's string, files alone
     * to FILES's, and any other set falls back to its own flag string.
     */
    public String toResourceKey() {
        // Files together with install report under the memory key.
        String taskKey = isMemory() ? MEMORY.toString()
                       : isFiles() ? (isInstall() ? MEMORY.toString() : FILES.toString())
                       : isInstall() ? INSTALL.toString() : toString();
        return "TaskSet_" + taskKey;
    }

    @Override
    public String toString() {
        // The two leading files/install characters appear only when either task is set, so the
        // result is six or eight characters long; for example MEMORY_PARAM yields the memory and
        // parameter characters followed by four dashes.
        if (isAny()) {
            StringBuilder tasks = new StringBuilder(8);
            if (isFiles()) {
                tasks.append(Task.DO_FILES.getTaskChar());
                tasks.append(isInstall() ? Task.DO_INSTALL.getTaskChar() : '-');
            } else if (isInstall()) {
                tasks.append('-');
                tasks.append(Task.DO_INSTALL.getTaskChar());
            }
            tasks.append(isMemory() ? Task.DO_MEMORY.getTaskChar() : '-');
            tasks.append(isParameterDown() ? Task.DO_PARAMETERS.getTaskChar() : '-');
            tasks.append(isParameterUp() ? Task.DO_UPLOAD.getTaskChar() : '-');
            tasks.append(isParameterMismatch() ? Task.DO_VERSION.getTaskChar() : '-');
            tasks.append(isSchedules() ? Task.DO_SCHEDULES.getTaskChar() : '-');
            tasks.append(isBbmd() ? Task.DO_BBMD.getTaskChar() : '-');
            return tasks.toString();
        } else return "------";
    }

    @Override
    public boolean equals(Object obj) {
        // Two distinct instances built from the same tasks are equal, which overrides relies on
        // for its first check.
        return (obj instanceof TaskSet)? bits == ((TaskSet) obj).bits : false;
    }
}
