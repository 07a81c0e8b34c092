/*
 * Tracks a foreground flag. stopTimer clears it at once, and startTimer sets it back to true 1500
 * ms later on a Timer thread, unless stopTimer or another startTimer runs first. Both methods and
 * the scheduled task synchronize on the instance.
 */
package com.norvirel.mobilesdk;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton flag that is cleared when the timer is stopped and set again
 * after a delay once the timer is started.
 */
public class BackgroundStateListener {

    private static BackgroundStateListener instance = null;
    
    public volatile boolean foreground = true;
    
    private Timer timer = null;
    
    private TimerTask timerTask = null;
    
    private final long delayMillis = 1500;
    
    private BackgroundStateListener() {
        
    }
    
    public static BackgroundStateListener getInstance() {
        if (instance == null) {
            instance = new BackgroundStateListener();
        }
        
        return instance;
    }
    
    public synchronized void startTimer() {
        
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (BackgroundStateListener.this) {
                    // Only the most recently scheduled task may set the flag. A cancelled or
                    // replaced task that still runs sees a different timerTask and does nothing.
                    if (timerTask == this) {
                        foreground = true;
                    }
                }
            }
        };
        
        timer.schedule(timerTask, delayMillis);
    }
    
    public synchronized void stopTimer() {
        
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        
        if (timer != null) {
            timer.cancel();
        }
        
        foreground = false;
    }
    
}
