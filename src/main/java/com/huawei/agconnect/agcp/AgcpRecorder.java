/*
 * Adapts the Recorder logging interface to the Gradle project logger, tagging info, warn and error
 * messages with short level prefixes and replacing null messages with "null object"; when the
 * project is null, every call does nothing.
 */
package com.huawei.agconnect.agcp;

import com.huawei.agconnect.crash.symbol.lib.log.Recorder;

import org.gradle.api.Project;

/**
 * log recorder
 */
public class AgcpRecorder implements Recorder {

    private static final String TAG_INFO = "--I- ";

    private static final String TAG_WARN = "--W- ";

    private static final String TAG_ERROR = "--E- ";

    private Project project;

    public AgcpRecorder(Project project) {
        this.project = project;
    }

    @Override
    public void debug(String message) {
        if (project != null) {
            message = parseNull(message);
            project.getLogger().debug(message);
        }
    }

    @Override
    public void info(String message) {
        if (project != null) {
            message = parseNull(message);
            // Info messages go out at warn level, marked by the --I- tag, so they appear in
            // Gradle's default output, which hides info-level logging.
            project.getLogger().warn(TAG_INFO + message);
        }
    }

    @Override
    public void warn(String message) {
        if (project != null) {
            message = parseNull(message);
            project.getLogger().warn(TAG_WARN + message);
        }
    }

    @Override
    public void error(String message) {
        if (project != null) {
            message = parseNull(message);
            project.getLogger().error(TAG_ERROR + message);
        }
    }

    private String parseNull(String message) {
        if (message == null) {
            message = "null object";
        }
        return message;
    }
}
