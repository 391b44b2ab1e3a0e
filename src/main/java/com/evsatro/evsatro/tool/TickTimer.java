package com.evsatro.evsatro.tool;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Countdown that calls onTick every interval and onFinish once at the end. Both run on the Looper
 * of the thread that created the instance.
 */
abstract public class TickTimer {
	private final long millisInFuture;
	private final long countdownInterval;

	private long finishTime;

	/**
	 * Flag that cancel method was called
	 */
	private boolean cancelled = false;

	public TickTimer(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		countdownInterval = countDownInterval;
	}

	public final synchronized void cancel() {
		cancelled = true;
		// Removing message 1 drops the pending tick, and the cancelled flag stops one already
		// being handled.
		handler.removeMessages(1);
	}

	public final synchronized TickTimer start() {
		cancelled = false;
		// A zero or negative duration finishes at once, inside start, with no tick.
		if (millisInFuture <= 0) {
			onFinish();
			return this;
		}
		finishTime = SystemClock.elapsedRealtime() + millisInFuture;
		// The first tick is sent immediately rather than after one interval.
		handler.sendMessage(handler.obtainMessage(1));
		return this;
	}

	abstract public void onTick(long millisUntilFinished);

	abstract public void onFinish();

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			synchronized (TickTimer.this) {
				if (cancelled) {
					return;
				}

				final long millisLeft = finishTime - SystemClock.elapsedRealtime();

				if (millisLeft <= 0) {
					onFinish();
				} else {
					long lastTickStart = SystemClock.elapsedRealtime();
					onTick(millisLeft);

					// take into account user's onTick taking time to execute
					long tickDuration = SystemClock.elapsedRealtime() - lastTickStart;
					long delay = 0;

					// With less than one interval left, the next message lands on the finish time.
					// If onTick overran it, the delay stays 0.
					if (millisLeft < countdownInterval) {
						// less than one interval left: wait until the finish time
						if (millisLeft - tickDuration >= 0)
							delay = millisLeft - tickDuration;
					} else {
						// Example: interval 1000 and onTick took 2300 give delay -1300; adding
						// 1000 twice yields 700.
						delay = countdownInterval - tickDuration;

						// special case: user's onTick took more than interval to
						// complete, skip to next interval
						while (delay < 0)
							delay += countdownInterval;
					}

					sendMessageDelayed(obtainMessage(1), delay);
				}
			}
		}
	};
}
