/*
 * Stand-in for the AWS SDK's KinesisFirehoseRecorder: records are kept as lines in one file per
 * stream in the given folder; submitAllRecords() sends nothing and moves them to the folder's
 * "submitted" subfolder.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class KinesisFirehoseRecorder {

    private static final String PENDING_SUFFIX = ".records";

    private final File directory;

    public KinesisFirehoseRecorder(File directory, Regions region,
                                   CognitoCachingCredentialsProvider credentialsProvider) {
        this.directory = directory;
    }

    /** Appends the record to the stream's file, ending it with a newline if it has none. */
    public synchronized void saveRecord(String data, String streamName) {
        saveRecord(data.getBytes(StandardCharsets.UTF_8), streamName);
    }

    public synchronized void saveRecord(byte[] data, String streamName) {
        directory.mkdirs();
        File file = new File(directory, streamName + PENDING_SUFFIX);
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(data);
            if (data.length == 0 || data[data.length - 1] != '\n') {
                out.write('\n');
            }
        } catch (IOException e) {
            throw new AmazonClientException("Could not save record for " + streamName, e);
        }
    }

    /** Moves every saved record to submitted/&lt;stream&gt;.records; no network is used. */
    public synchronized void submitAllRecords() throws AmazonClientException {
        File[] pending = directory.listFiles((dir, name) -> name.endsWith(PENDING_SUFFIX));
        if (pending == null) {
            return;
        }
        File submittedDir = new File(directory, "submitted");
        submittedDir.mkdirs();
        for (File file : pending) {
            File target = new File(submittedDir, file.getName());
            try (OutputStream out = new FileOutputStream(target, true)) {
                out.write(Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                throw new AmazonClientException("Could not submit " + file.getName(), e);
            }
            if (!file.delete()) {
                throw new AmazonClientException("Could not remove " + file.getName());
            }
        }
    }
}
