package com.netease.tech.analysis.plugin.log;

import com.netease.tech.analysis.plugin.PluginContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Formats as LoggerConsole does, but appends each line to mobileanalysis.log in the project's
 * build directory.
 */
public class LoggerFile extends LoggerConsole {

    @Override
    protected void print(String level, String message) {
        File buildDir = PluginContext.getInstance().project.getBuildDir();
        buildDir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(buildDir, "mobileanalysis.log"), true)) {
            writer.write("[" + level + "] " + message + System.lineSeparator());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
