/*
 * Runs the audio playback loop. Like AudioThread.run, it repeats doWork, which calls
 * handleAudio.playAudio, until halted, and it blocks while paused. It adds a delay, waiting up to
 * 500 ms on its own monitor before the first playAudio after start and again after each resume.
 */
package com.zalnolio.cloudcc.thread;

public class AudioPlayThread extends AudioThread {

    /**
     * False until the delay has been taken; the pause path clears it so the delay repeats after
     * every resume.
     */
    private boolean playWaiting = false;

    public AudioPlayThread() {
        this.setName("AudioPlayThread");
        this.setDaemon(true);
    }

    @Override
    public void run() {
        while (!halted) {
            if (paused) {
                synchronized (this) {
                    playWaiting = false;
                    try {
                        logger.d("Thread " + Thread.currentThread().getName() + " paused!");
                        while (paused && !halted) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            logger.d("play thread");
            if (!playWaiting) {
                playWaiting = true;
                synchronized (this) {
                    try {
                        // halt() and resumeWork() call notifyAll on this object, so either one can
                        // end the 500 ms wait early.
                        wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            doWork();
        }

        logger.d("Thread " + Thread.currentThread().getName() + " stopped!");
    }

    @Override
    protected void doWork() {
        if (handleAudio != null) {
            handleAudio.playAudio();
        }
    }
}
