/*
 * Records performance-test timings in a comma-separated file in the working directory and keeps a
 * best time per test key, with each key prefixed by the database bridge type. loadData reads
 * earlier rows into bestTimes and into a per-key history of run statuses. writeTime uses the run
 * status and that history to decide whether the run's success mean replaces the best time, then
 * appends one row. updateBestTime reads the history that loadData builds, so loadData is meant to
 * run first.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDatabaseServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Scanner;

public class TimedTestData {

	private static final String TIME_DATA_FILE = "perftest-timings.dat";

	public enum TEST_STATE {
		SUCCESS, FAILED, IMPROVED, BASELINE
	}

	public TimedTestData() {
		bestTimes = new HashMap<>();
	}

	/**
	 * Keyed by the prefixed key from computeKey, not by the bare test key.
	 */
	Map<String, Long> bestTimes;

	/**
	 * Status strings for each prefixed key, oldest first, in file order; updateBestTime reads this
	 * list from its end.
	 */
	private Map<String, List<String>> runStatus = new HashMap<String, List<String>>();

	public void loadData() {
		File f = new File(TIME_DATA_FILE);

		try {

			FileReader fr = new FileReader(f);
			BufferedReader br;
			br = new BufferedReader(fr);


			String line;
			while ((line = br.readLine()) != null) {
				Scanner s = new Scanner(line);
				s.useDelimiter(",");
				// A row holds date, key, best time, success mean, fail mean, status, and then the
				// single run times, which are not read back here.
				s.next();             // ignore date/time
				// Trimmed because writeTime pads the key to 40 characters.
				String key = s.next().trim();
				long bestTime = s.nextLong();
				// A later row for the same key overwrites an earlier one, so the last row in the
				// file sets the best time.
				bestTimes.put(key, bestTime);
				s.nextLong();         // success mean
				s.nextLong();         // fail mean
				// The status token is kept as read, without trimming, and updateBestTime compares
				// it against IMPROVED.
				String status = s.next();
				List<String> statusList = runStatus.get(key);
				if (statusList == null) {
					statusList = new ArrayList<String>();
					runStatus.put(key, statusList);
				}
				statusList.add(status);
			}

			// A read failure is swallowed by the catch below, so the maps keep only the rows read
			// before it.
			br.close();
			fr.close();
		} catch (IOException ignore) {
		}
	}

	public final Long getBestTime(String key) {
		return bestTimes.get(computeKey(key));
	}

	private String computeKey(String testKey) {
		// The same test key gives a different stored key for each bridge type, so best times are
		// kept apart per bridge.
		String bridgeType = CoreDatabaseServer.getCoreDB().getBridgeType();
		return bridgeType + ":" + testKey;
	}

	private boolean updateBestTime(String key, TEST_STATE status) {
		// A baseline run always records its timing.
		if (status == TEST_STATE.BASELINE) {
			return true;
		}

		// An improvement is only accepted after three improved runs in a row.
		if (status == TEST_STATE.IMPROVED) {
			List<String> statusList = runStatus.get(key);
			int requiredNumImprovements = 3;
			int numImprovements = 0;
			// Starts past the newest entry, so previous() walks from the latest status back to the
			// oldest.
			ListIterator it = statusList.listIterator(statusList.size());
			while (it.hasPrevious()) {
				String previousStatus = (String) it.previous();
				if (!previousStatus.equals(TEST_STATE.IMPROVED.toString())) {
					return false;
				}
				// With history SUCCESS, IMPROVED, IMPROVED, IMPROVED, three steps back all match
				// and this returns true; with IMPROVED, SUCCESS, IMPROVED the second step fails
				// and the method returns false.
				if (++numImprovements >= requiredNumImprovements) {
					return true;
				}
			}
		}
		return false;
	}

	public void writeTime(String key, TEST_STATE status, long successMean, long failMean, List<Long> runTimes) {

		if (key.length() > 30) {
			throw new IllegalArgumentException("test key \"" + key + "\" cannot be > 30 chars");
		}

		// On acceptance the new best time is the success mean, not the fastest single run.
		if (updateBestTime(computeKey(key), status)) {
			bestTimes.put(computeKey(key), successMean);
		}

		// Read after the possible update, so the row shows the best time as it stands after this
		// run.
		Long bestTime = getBestTime(key);
		try {
			// Opened with append set, so every call adds a row and earlier rows stay.
			FileWriter fw = new FileWriter(new File(TIME_DATA_FILE), true);
			PrintWriter p = new PrintWriter(fw);
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
			p.print(df.format(new Date()));
			p.print(',');
			p.print(CJIO.formatToLength(computeKey(key), 40, true));
			p.print(',');
			p.print(fmtLong(bestTime));
			p.print(',');
			p.print(fmtLong(successMean));
			p.print(',');
			p.print(fmtLong(failMean));
			p.print(',');
			p.print(CJIO.formatToLength(status.toString(), 8, true));
			for (Long oneTime : runTimes) {
				p.print(',');
				p.print(fmtLong(oneTime));
			}
			p.println();
			p.close();
			fw.close();
		} catch (IOException e) {
			// A write failure is only reported on standard error; the in-memory best time has
			// already been updated.
			System.err.println("Cannot write timing data \"" + TIME_DATA_FILE + "\" : " + e.getMessage());
		}
	}

	private String fmtLong(long l) {
		return CJIO.padNumToLength(Long.toString(l), 12);
	}

}
