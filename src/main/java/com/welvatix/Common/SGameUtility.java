/*
 * Publishes device figures through volatile statics so other threads see fresh values. The two
 * synchronized methods keep at most one sampler referenced at any time.
 */
package com.welvatix.Common;

/**
 * Device figures the game reads: PSS in MB and CPU use in percent, kept fresh by one
 * GetPssTotalThread while the game screen runs.
 */
public class SGameUtility {
	public static volatile int pssTotal;
	public static volatile double cpuUsage;

	private static GetPssTotalThread sampler;

	/**
	 * A second call while a sampler is held is ignored, so repeated starts never create a second
	 * thread.
	 */
	static synchronized void startSampling() {
		if (sampler == null) {
			sampler = new GetPssTotalThread();
		}
	}

	/**
	 * Clearing the reference after the interrupt lets a later startSampling create a new sampler.
	 */
	static synchronized void stopSampling() {
		if (sampler != null) {
			sampler.interrupt();
			sampler = null;
		}
	}
}
