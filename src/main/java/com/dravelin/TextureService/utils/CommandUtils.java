/*
 * Runs an external program with its arguments and captures the combined stdout and stderr as UTF-8
 * text. The List overload returns it as one string and the varargs overload as a list of lines.
 * Both log the joined command line first. Both rethrow an IOException from starting or reading as
 * UncheckedIOException.
 */
package com.dravelin.TextureService.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandUtils {
    private static Logger logger = LoggerFactory.getLogger(CommandUtils.class);

    public static String executeCommands(List<String> commands) {
        // command(...) replaces the "cmd", "/c" given here, so the list itself runs as program
        // plus arguments.
        ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/c");
        processBuilder.command(commands);
        logger.info(StringUtils.join(commands, " "));
        // Merging stderr into stdout lets a single read drain both, and error text ends up in the
        // returned output.
        processBuilder.redirectErrorStream(true);
        String body = null;
        Process process = null;
        try {
            process = processBuilder.start();
            // toString reads until the program closes its output, which normally means it has
            // finished.
            body = IOUtils.toString(process.getInputStream(),Charsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }finally {
            try {
                // waitFor blocks until the process exits. An interrupt during the wait is only
                // printed, and body is still returned.
                if(process != null && process.waitFor() == 0) {
                    process.destroy();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return body;
    }

    public static List<String> executeCommands(String... commands) {
        ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/c");
        processBuilder.command(commands);
        logger.info(StringUtils.join(commands, " "));
        processBuilder.redirectErrorStream(true);
        Process process = null;
        try {
            process = processBuilder.start();

            // readLines reads to end of stream; unlike the List overload, this one never waits for
            // or checks the exit code.
            return IOUtils.readLines(process.getInputStream(), Charsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
