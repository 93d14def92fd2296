/*
 * Countdown that restarts itself. Each time it ends, it fills the owner's single loadTask slot:
 * with an updates request once updateIntervalSec has passed since lastUpdatesNanos, otherwise with
 * an alive ping once aliveIntervalSec has passed since lastAliveNanos. Nothing new starts while
 * the current task is running.
 */
package ru.melritra.pandect;

import android.os.CountDownTimer;

class ReconnectTimer extends CountDownTimer {
    final MainFragment owner;

    ReconnectTimer(MainFragment owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {}

    @Override
    public void onFinish() {
        if (owner.loadTask == null || !owner.loadTask.isRunning()) {
            if (owner.loadTask != null) owner.loadTask = owner.loadTask.detach();

            // Nanosecond differences are truncated to whole seconds, so 2.9 s counts as 2.
            long aliveSeconds = (System.nanoTime() - owner.lastAliveNanos) / 1000000000L;
            long updateSeconds = (System.nanoTime() - owner.lastUpdatesNanos) / 1000000000L;

            if (updateSeconds >= owner.updateIntervalSec) {
                owner.loadTask = ApiTask.updates(owner, AppPreferences.getInstance().getAuthToken(), owner.deviceId, owner.serverTimestamp);
                owner.loadTask.execute();
            } else if (aliveSeconds >= owner.aliveIntervalSec) {
                owner.loadTask = ApiTask.iAmAlive(owner, AppPreferences.getInstance().getAuthToken());
                owner.loadTask.execute();
            }
        }
        // Restarts even when no request was sent, so the checks repeat until cancel() is called.
        start();
    }
}
