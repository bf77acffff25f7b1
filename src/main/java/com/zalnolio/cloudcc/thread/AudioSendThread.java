/*
 * Runs AudioThread's loop, calling handleAudio.sendAudio each pass, at raised priority.
 */
package com.zalnolio.cloudcc.thread;

import android.os.Process;

public class AudioSendThread extends AudioThread {

    public AudioSendThread() {
        this.setDaemon(true);
        this.setName("AudioSendThread");
    }

    @Override
    public void run() {
        // setThreadPriority(int) changes the calling thread, so it must run here inside run and
        // not in the constructor.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        super.run();
    }

    @Override
    protected void doWork() {
        if (handleAudio != null) {
            handleAudio.sendAudio();
        }
    }
}
