// Stand-in for the maker's com.fendeto.transjakarta.prepaid.StopWatch (prepaid library not available).
package com.fendeto.transjakarta.prepaid;

public class StopWatch {
    private long startTime;
    private long stopTime;
    private boolean running;

    public StopWatch(boolean start) {
        if (start) {
            start();
        }
    }

    public void start() {
        startTime = System.currentTimeMillis();
        running = true;
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
        running = false;
    }

    // milliseconds
    public long getElapsedTime() {
        return (running ? System.currentTimeMillis() : stopTime) - startTime;
    }
}
