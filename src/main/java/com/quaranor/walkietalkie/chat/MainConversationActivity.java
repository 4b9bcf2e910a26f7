/*
 * Streams push-to-talk voice at 8000 Hz over an already connected Bluetooth socket. Calls must
 * come in this order: audioCreate, setSocket and setupStreams, then start and stop recording or
 * playing; destroyProcesses ends the session. Recording runs a thread that copies microphone
 * buffers to the socket's output stream. Playing runs a single thread that reads the input stream
 * and writes to the AudioTrack while the playing flag is set. The two flags are volatile because
 * the UI thread changes them while the worker threads read them.
 */
package com.quaranor.walkietalkie.chat;

import android.bluetooth.BluetoothSocket;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Push-to-talk voice over the link's socket, as 16-bit mono PCM: while recording, what the
 * microphone records is sent; while playing, what arrives is played. TalkingActivity creates it
 * with new, so it is a plain class.
 */
public class MainConversationActivity {
    private static final int SAMPLE_RATE = 8000;

    private AudioRecord recorder;
    private AudioTrack player;
    private int bufferSize;
    private BluetoothSocket socket;
    private InputStream inStream;
    private OutputStream outStream;
    private Thread recordThread, playThread;
    private volatile boolean recording = false, playing = false;

    public void audioCreate() {
        // The same minimum size is used for the recorder, the player and both thread buffers. At
        // 8000 samples a second and 2 bytes a sample, one second of voice is 16000 bytes.
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Uses the voice-call stream in streaming mode, so data is written as it arrives rather
        // than loaded all at once.
        player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    public void setSocket(BluetoothSocket socket) {
        this.socket = socket;
    }

    /**
     * Needs setSocket first; the socket's IOException is passed to the caller.
     */
    public void setupStreams() throws IOException {
        inStream = socket.getInputStream();
        outStream = socket.getOutputStream();
    }

    public void startRecording() {
        // A second start while already recording, or a start after destroyProcesses nulled the
        // recorder, does nothing.
        if (recording || recorder == null)
            return;
        recording = true;
        // The local copy keeps the thread on this recorder even after the field is nulled.
        final AudioRecord record = recorder;
        record.startRecording();
        recordThread = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[bufferSize];
                try {
                    while (recording) {
                        int read = record.read(buffer, 0, buffer.length);
                        // Only the bytes actually read are sent; a zero or negative result sends
                        // nothing, and the loop goes on.
                        if (read > 0)
                            outStream.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    Log.d("AUDIO", "Error at socket write");
                    // A failed write ends recording from this side; the recorder keeps recording
                    // until stopRecording stops it.
                    recording = false;
                }
            }
        });
        recordThread.start();
    }

    public void stopRecording() {
        // Clearing the flag lets the thread's loop end once its current read returns.
        recording = false;
        if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
            recorder.stop();
    }

    /**
     * One thread reads the socket for as long as it is open; what arrives is played only while
     * playing, and dropped while this side talks.
     */
    public void startPlaying() {
        if (player == null)
            return;
        playing = true;
        final AudioTrack track = player;
        track.play();
        // The player resumes before the thread check, so pressing again after stopPlaying brings
        // sound back while the existing reader keeps running.
        if (playThread != null && playThread.isAlive())
            return;
        playThread = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[bufferSize];
                try {
                    int read;
                    // Bytes that arrive while playing is false are still read and discarded, so
                    // old voice does not pile up in the socket.
                    while ((read = inStream.read(buffer)) >= 0) {
                        if (playing)
                            track.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    Log.d("AUDIO", "Error at socket read");
                }
            }
        });
        playThread.start();
    }

    public void stopPlaying() {
        playing = false;
        if (player != null && player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            player.pause();
            // Pause and then flush drop what the player still had queued, so the next playback
            // does not open with stale audio.
            player.flush();
        }
    }

    /**
     * Releases the recorder and the player; from then on the link is gone, and startRecording and
     * startPlaying do nothing.
     */
    public void destroyProcesses() {
        stopRecording();
        stopPlaying();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (recordThread != null)
            recordThread.interrupt();
        if (playThread != null)
            playThread.interrupt();
    }
}
