/*
 * Tests the squat analysis in CommonUtils and the helpers it exposes, running ActionSquat in the
 * order init, loadFile, analyze and then the per-action queries. Recordings are built as text: six
 * fields per line, with the calf angle in the second field and the thigh angle in the fifth. Runs
 * of standing rows separate squats. Separate tests check dtwDistance, markStableSegments, a
 * missing model, skipped malformed lines, and queries made before any data is loaded.
 */
package com.midalio.commonutils;

import static org.junit.Assert.*;

import com.midalio.commonutils.CommonUtils.ActionSquat;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonUtilsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Twenty identical standing rows, put between squats so that each one is segmented as its own
	 * action.
	 */
	private static final String STAND = "0 -80 0 0 -85 0\n".repeat(20);

	/** A squat in the model's shape: calf and thigh rise from -55 and -72 to their peaks and back. */
	private static String squat(int length, int calfPeak, int thighPeak) {
		StringBuilder b = new StringBuilder();
		for (int t = 0; t < length; t++) {
			// A half sine that is 0 at both ends and 1 at the middle, so each angle starts and
			// ends at its rest value; for length 40, t=0 gives calf -55.
			double s = Math.sin(Math.PI * t / (length - 1));
			b.append("0 ").append(Math.round(-55 + (calfPeak + 55) * s))
					.append(" 0 0 ").append(Math.round(-72 + (thighPeak + 72) * s)).append(" 0\n");
		}
		return b.toString();
	}

	private ActionSquat analyzed(String recording) throws IOException {
		// The folder path ends with a separator, matching initWithoutAModelFails.
		assertTrue(ActionSquat.init("src/main/resources/"));
		File file = tmp.newFile();
		Files.writeString(file.toPath(), recording);
		ActionSquat squat = new ActionSquat();
		assertTrue(squat.loadFile(file.getPath()));
		squat.analyze();
		return squat;
	}

	@Test
	public void judgesEachSquatAgainstTheShippedModel() throws IOException {
		// The first squat is expected to be standard, the second valid but not standard, and the
		// third, with a calf peak of 90, invalid with md_calf at least 1.
		ActionSquat squat = analyzed(STAND + squat(38, 2, -61) + STAND + squat(40, 0, -55) + STAND
				+ squat(40, 90, -60) + STAND);
		assertEquals(3, squat.getActionsCount());
		assertTrue(squat.getAnalysisResult(0).bValid);
		assertTrue(squat.isActionStandard(0));
		assertTrue(squat.getAnalysisResult(1).bValid);
		assertFalse(squat.isActionStandard(1));
		assertTrue(squat.getAnalysisResult(2).md_calf >= 1);
		assertFalse(squat.getAnalysisResult(2).bValid);
		assertFalse(squat.isActionStandard(2));
		assertThrows(IndexOutOfBoundsException.class, () -> squat.isActionStandard(3));
		assertThrows(IndexOutOfBoundsException.class, () -> squat.getAnalysisResult(3));
	}

	@Test
	public void dtwDistanceSumsSquaresAlongTheCheapestPath() {
		// Pairing {0,1} with {0} matches both values to 0, so the sum is 0²+1² = 1; an empty
		// series returns a fixed value instead of failing.
		assertEquals(1, CommonUtils.dtwDistance(new double[] {0, 1}, new double[] {0}), 0);
		assertEquals(100000000, CommonUtils.dtwDistance(new double[0], new double[] {0}), 0);
	}

	private static Boolean[] flags(int outFrom, int outTo, int size) {
		CommonUtils.Series series = new CommonUtils.Series();
		series.values = new Double[size];
		// Zeros everywhere except 5.0 on the inclusive span outFrom..outTo.
		for (int i = 0; i < size; i++) series.values[i] = i >= outFrom && i <= outTo ? 5.0 : 0.0;
		assertTrue(CommonUtils.markStableSegments(series, new CommonUtils.SignalConfig(1, -1), 30));
		return series.flags;
	}

	@Test
	public void markStableSegmentsFlagsOnlyLongSpansBetweenStableRuns() {
		// The 36-index span 25..60 is flagged exactly, while the 30-index span 25..54 leaves every
		// flag false.
		Boolean[] flags = flags(25, 60, 81);
		for (int i = 0; i < 81; i++) assertEquals("index " + i, i >= 25 && i <= 60, flags[i]);
		assertFalse(Arrays.asList(flags(25, 54, 75)).contains(true));
	}

	@Test
	public void initWithoutAModelFails() {
		assertFalse(ActionSquat.init(tmp.getRoot().getPath() + File.separator));
	}

	@Test
	public void shortAndBadLinesAreSkippedAndCalfAndThighStayAligned() throws IOException {
		String squat = squat(40, 0, -60);
		// Splits just after a newline past the midpoint, so the inserted lines land between whole
		// rows.
		int middle = squat.indexOf('\n', squat.length() / 2) + 1;
		ActionSquat actions = analyzed(STAND + squat.substring(0, middle)
				+ "0 -80 0 0 -85\n0 x 0 0 -85 0\n0 -80 0 0 y 0\n" + squat.substring(middle) + STAND);
		assertEquals(1, actions.getActionsCount());
		assertEquals(0, actions.getAnalysisResult(0).md_calf, 0);
		assertEquals(0, actions.getAnalysisResult(0).md_thigh, 0);
	}

	@Test
	public void analyzeAndItsResultsNeedLoadedData() {
		ActionSquat squat = new ActionSquat();
		assertThrows(IllegalStateException.class, squat::analyze);
		assertThrows(IllegalStateException.class, () -> squat.isActionStandard(0));
		assertThrows(IllegalStateException.class, () -> squat.getAnalysisResult(0));
	}
}
