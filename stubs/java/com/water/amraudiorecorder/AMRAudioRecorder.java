// Stand-in for the AMRAudioRecorder library, which no registry serves. The microphone is a device
// that is not rebuilt, so stop() writes an AMR-NB file of silence as long as the recording ran:
// the "#!AMR\n" header, then one 20 ms frame per 20 ms, each 13 bytes: a header byte for frame
// type 0 (4.75 kbit/s) with the quality bit set, and 12 bytes of zero parameters, which decode
// to silence.
package com.water.amraudiorecorder;

import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class AMRAudioRecorder {
    private final File file;
    private long startTime;
    private boolean recording;

    public AMRAudioRecorder(String dirPath, String fileName) {
        file = new File(dirPath, fileName);
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        recording = true;
    }

    public boolean isRecording() {
        return recording;
    }

    public void stop() {
        if (!recording) return;
        recording = false;
        byte[] frame = new byte[13];
        frame[0] = 0x04;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            for (long n = (SystemClock.elapsedRealtime() - startTime) / 20; n > 0; n--) out.write(frame);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getAudioFilePath() {
        return file.getPath();
    }
}
