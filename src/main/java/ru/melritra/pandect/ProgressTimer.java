/*
 * Countdown that fills the owning MainFragment's progress bar. When it finishes, it vibrates,
 * resets the bar and runs the pressed command when pressedTag is non-empty, then starts the
 * refresh timer.
 */
package ru.melritra.pandect;

import android.os.CountDownTimer;

class ProgressTimer extends CountDownTimer {
    final MainFragment owner;

    ProgressTimer(MainFragment owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Progress counts up: with progressMax 3000 and 1000 ms left, the bar shows 2000.
        owner.progressBar.setProgress((int) (owner.progressMax - millisUntilFinished));
    }

    @Override
    public void onFinish() {
        WholeApp.getInstance().vibrate(new long[] {60});
        owner.progressBar.setProgress(0);
        owner.progressBar.setTag(null);
        if (owner.pressedTag != null && !owner.pressedTag.isEmpty()) {
            MainFragment.runCommand(owner, owner.pressedTag);
        }
        owner.startRefreshTimer();
    }
}
