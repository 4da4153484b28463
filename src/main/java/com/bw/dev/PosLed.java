package com.bw.dev;

import com.bw.spdev.SysCmd;

public class PosLed {
	private static LedThread ledthr = null;
	private static int iLed = 0;
	private static long iDelay = 0;

	/**
	 * Does nothing until PosDev.DevInit has set sys. A running blink is stopped, and its LED turned
	 * off, before a new thread starts.
	 */
	public static void PosLedOn(int led,long time_ms) {
		if (PosDev.sys == null)
			return ;

		LedThread old = ledthr;
		if (old != null) {
			old.stopRunning();
			try {
				old.join();
			} catch (InterruptedException e) {
			}
		}
		PosDev.sys.SysLedOff(iLed);
		iLed = led;
		iDelay = time_ms;
		ledthr = new LedThread();
		ledthr.startRunning();
		ledthr.start();
	}

	private static class LedThread extends Thread {
		private volatile boolean mStopRunning = false;
		// Taken when PosLedOn starts the blink, so a DevRelease during it cannot leave the thread
		// without sys.
		private final SysCmd sys = PosDev.sys;

		public void stopRunning() {
			mStopRunning = true;
		}

		public void startRunning() {
			mStopRunning = false;
		}

		public void run() {
			super.run();
			long start = System.nanoTime();
	
			while (!mStopRunning) {
				/* Thread running here */
				if((System.nanoTime()-start)/1000000>iDelay)
				{
					sys.SysLedOff(iLed);
					break;
				}
				sys.SysLedOn(iLed);
			}
			// iLed and iDelay are shared by all threads.
			ledthr = null;
		}
	}
}
