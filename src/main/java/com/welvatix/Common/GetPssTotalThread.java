/*
 * Background sampler that loops forever once constructed, switching every 0.5 s between the
 * process's total PSS and system-wide CPU usage and publishing both to static fields of
 * SGameUtility. CPU usage comes from two successive reads of the first line of /proc/stat, and the
 * previous totals are kept in static fields between calls.
 */
package com.welvatix.Common;

import android.os.Debug;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;

public class GetPssTotalThread extends Thread {

	/**
	 * Starts itself, so creating the object is enough to begin sampling; only an interrupt ends
	 * the loop.
	 */
	GetPssTotalThread() {
		super("GetDeviceInfo");
		this.start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				Debug.MemoryInfo mem = new Debug.MemoryInfo();

				Debug.getMemoryInfo(mem);

				// getTotalPss reports kilobytes, so integer division by 1024 gives whole
				// megabytes.
				SGameUtility.pssTotal = mem.getTotalPss() / 1024;

				sleep(500); // 获取PSS后等待0.5秒

				getCpuUsage();

				sleep(500); // 获取CPU使用率后等待0.5秒
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private static boolean s_initCpu = true;
	private static double s_idle = 0.0;
	private static double s_cpu = 0.0;

	public static void getCpuUsage() {
		// 获取CPU总的使用率
		if (s_initCpu) {
			// The first call only records a baseline and publishes nothing, since usage needs two
			// samples.
			s_initCpu = false;
			try {
				RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
				String load = reader.readLine(); // readLine方法来读取“/proc/stat”文件中的CPU数据。
				String[] cpu = load.split(" ");
				s_idle = Double.parseDouble(cpu[5]);
				s_cpu = Double.parseDouble(cpu[2]) + Double.parseDouble(cpu[3]) + Double.parseDouble(cpu[4])
						+ Double.parseDouble(cpu[6]) + Double.parseDouble(cpu[8]) + Double.parseDouble(cpu[7]);
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
				String load = reader.readLine();
				String[] cpu = load.split(" ");
				double idle = Double.parseDouble(cpu[5]);
				double cpu_total = Double.parseDouble(cpu[2]) + Double.parseDouble(cpu[3]) + Double.parseDouble(cpu[4])
						+ Double.parseDouble(cpu[6]) + Double.parseDouble(cpu[8]) + Double.parseDouble(cpu[7]);
				double total = cpu_total + idle;
				// Usage is the busy-time delta divided by the total delta. For example, busy 1000
				// to 1100 and idle 3000 to 3300 give 100*100/400 = 25.00. A zero total delta skips
				// the update instead of dividing by zero.
				if (0d != (total - (s_cpu + s_idle))) {
					SGameUtility.cpuUsage = div(100 * (cpu_total - s_cpu), total - (s_cpu + s_idle), 2);
					if (SGameUtility.cpuUsage < 0.0f) {
						SGameUtility.cpuUsage = 0.0f;
					} else if (SGameUtility.cpuUsage > 100.0f) {
						SGameUtility.cpuUsage = 100.0f;
					}

					Log.d("CPU", "usage: " + SGameUtility.cpuUsage);
				}
				s_cpu = cpu_total;
				s_idle = idle;
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	static double div(double dividend, double divisor, int scale) {
		BigDecimal exactDividend = new BigDecimal(Double.toString(dividend));
		BigDecimal exactDivisor = new BigDecimal(Double.toString(divisor));
		try {
			// Truncates toward zero at the given scale, so 33.3333 becomes 33.33; any failure
			// returns 0.0.
			return exactDividend.divide(exactDivisor, scale, BigDecimal.ROUND_DOWN).doubleValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0.0d;
	}

}
