/*
 * Runs subclass hooks on a background thread: onPreForeverThread once, then onForeverThread
 * repeatedly while onLoopCondition holds and the thread is not interrupted, then
 * onPostForeverThread once. The thread handle and pause flag are static, so all instances share
 * one running thread. Starting any instance interrupts the previous thread. onPause and onResume
 * only gate calls to onForeverThread.
 */
package com.welsaza.library.nfc.service;

import com.welsaza.library.utils.SICLog;

public abstract class SICForeverThread
{
    /**
     * Shared across instances, so a second instance's start stops the first one's thread.
     */
    private static volatile Thread mForeverThread;

    private static boolean isPause;

    /**
     * The thread starts as soon as the object is built.
     */
    public SICForeverThread()
    {
        start();
    }

    /**
     * The loop condition is false, so the thread runs only the empty pre and post hooks and ends.
     */
    public static SICForeverThread newInstance() {

        SICForeverThread sicThread;

        sicThread = new SICForeverThread() {

            @Override
            protected void onPreForeverThread()
            {
            }

            @Override
            protected boolean onLoopCondition()
            {
                return false;
            }

            @Override
            protected void onForeverThread()
            {
            }

            @Override
            protected void onPostForeverThread()
            {
            }
        };

        return sicThread;
    }

    public synchronized void start()
    {
        // Only interrupts the old thread and does not wait for it to end.
        stop();

        mForeverThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                SICLog.i("SICForeverThread", "Pre Loop");
                onPreForeverThread();

                final Thread self = Thread.currentThread();
                // While paused, the loop keeps testing the condition without calling
                // onForeverThread.
                while (onLoopCondition() && !self.isInterrupted()) {
                    if (!isPause) {
                        onForeverThread();
                    }
                }

                SICLog.i("SICForeverThread", "Post Loop");
                onPostForeverThread();

                // Cleared only if no newer thread has replaced this one since it began.
                if (mForeverThread == self) {
                    mForeverThread = null;
                }
            }
        });

        SICLog.i("onPreForeverThread", "Start Thread");
        mForeverThread.start();
    }

    public synchronized void stop()
    {
        SICLog.i("SICForeverThread", "Stop Thread");

        if (mForeverThread != null) {
            mForeverThread.interrupt();
        }

        // Stopping also clears any pause, so a later start runs unpaused.
        isPause = false;
    }

    public synchronized boolean isRunning()
    {
        // Reads the volatile field once, so the null check and isAlive apply to the same thread.
        Thread thread = mForeverThread;
        return thread != null && thread.isAlive();
    }

    public synchronized void onPause()
    {
        SICLog.i("SICForeverThread", "Pause Thread");
        isPause = true;
    }

    public synchronized void onResume()
    {
        SICLog.i("SICForeverThread", "Resume Thread");
        isPause = false;
    }

    protected abstract void onPreForeverThread();

    protected abstract boolean onLoopCondition();

    protected abstract void onForeverThread();

    protected abstract void onPostForeverThread();
}
