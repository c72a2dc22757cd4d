/*
 * Tests that build in-memory CT stacks with the harness's ctStack, run one stack command on them,
 * and check either its log or what is left of the stack. Each test builds its own stack. In the
 * filter test, remaining stores each call's log in lastLog, and the assertions right after that
 * call read it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;

import java.util.List;

import org.junit.Test;

/** Commands that work through a DICOM stack slice by slice: interslice noise, averaging, AEC curves, slice removal. */
public class StackToolsIT extends ImageJHarness {
	@Test
	public void reportsTheNoiseOfEachDetectorBank() {
		// 4 slice locations x 3 repeats; a +-d checkerboard has an SD of exactly d: 5 x bank on the
		// first repeat, 1 and 2 more on the next two
		ImagePlus imp = ctStack(512, 512, 0.5, locations(), null, (x, y, s) -> checker(x, y, 5 * (1 + (s - 1) % 4) + (s - 1) / 4));
		String log = run(imp, "Interslice noise", "");
		assertTrue(log, log.contains("4 unique detector positions detected."));
		// The text after "detected." and the following character is parsed as one row per bank.
		List<String[]> banks = rows("", log.substring(log.indexOf("detected.") + 10));
		for (int bank = 1; bank <= 4; bank++) {
			assertEquals("" + bank, banks.get(bank - 1)[0]);
			// Each bank's three SDs, 5*bank + 0, 1 and 2, have a mean of 5*bank + 1 and a sample
			// SD of 1, which gives 1.96*1/sqrt(3) on the next check.
			assertEquals(5.0 * bank + 1, Double.parseDouble(banks.get(bank - 1)[1]), 1e-9);
			assertEquals(1, Double.parseDouble(banks.get(bank - 1)[2]), 1e-9);
			assertEquals(1.96 / Math.sqrt(3), Double.parseDouble(banks.get(bank - 1)[3]), 1e-9);
		}
		// the bank means 6, 11, 16, 21 have an SD of sqrt(125/3)
		assertEquals(1.96 * Math.sqrt(125 / 3.0) / 2, numberAfter("Stderr in the mean for mean of means of standard deviations =", log), 0.005);
	}

	/** A +-d checkerboard of pixels. */
	private static double checker(double x, double y, double d) {
		// Maps mm to pixel indices 0 to 511 for the 512-wide, 0.5 mm grid, so neighbouring pixels
		// alternate in sign.
		int px = (int) Math.floor(x / 0.5 + 256), py = (int) Math.floor(y / 0.5 + 256);
		return (px + py) % 2 == 0 ? d : -d;
	}

	private static double[] locations() {
		// The positions 0, 5, 10 and 15 mm repeat three times, giving four unique detector
		// positions.
		double[] z = new double[12];
		for (int s = 1; s <= 12; s++)
			z[s - 1] = 5 * ((s - 1) % 4);
		return z;
	}

	@Test
	public void averagesTheSlicesIntoACalibratedImage() {
		final int[] raw = {100, 200, 600};
		// The phantom returns raw - 1024, so the stored raw values are 100, 200 and 600, and their
		// average is 300.
		ImagePlus imp = ctStack(64, 64, 0.5, zs(0, 1, 3), null, (x, y, s) -> raw[s - 1] - 1024);
		run(imp, "average stack", "");
		ImagePlus average = WindowManager.getImage("Stack average");
		for (int i = 0; i < 64 * 64; i++)
			assertEquals(300, average.getProcessor().get(i));
		// The average keeps the HU calibration, so raw 300 reads as -724.
		assertEquals(300 - 1024, average.getCalibration().getCValue(300), 1e-9);
		assertEquals(0.5, average.getCalibration().pixelWidth, 1e-9);
		// Closed so that the later null check does not find this window.
		average.close();

		// a 32-bit stack holds no raw values to average: ImageJ refuses it for the command, and
		// cancels the calling macro
		IJ.run(imp, "32-bit", "");
		try {
			run(imp, "average stack", "");
		} catch (RuntimeException e) {
			assertEquals(Macro.MACRO_CANCELED, e.getMessage());
		}
		assertNull(WindowManager.getImage("Stack average"));
	}

	@Test
	public void logsZAndTubeCurrentOfEachSliceWithTheRoiStatistics() {
		// One header line per slice with tube currents of 150, 200, 250 and 300 mA.
		String[] mA = new String[4];
		for (int s = 1; s <= 4; s++)
			mA[s - 1] = "0018,1151  X-Ray Tube Current: " + (100 + 50 * s) + "\n";
		ImagePlus imp = ctStack(256, 256, 1, zs(-10, 2.5, 4), mA, (x, y, s) -> x * x + y * y <= 100 * 100 ? 10 * s : -1000);
		imp.setRoi(100, 100, 50, 50);
		List<String[]> rows = rows(" ", run(imp, "AEC curves", ""));
		assertEquals(5, rows.size()); // the header row and a row a slice
		for (int s = 1; s <= 4; s++) {
			String[] row = rows.get(s);
			// z = -10 + 2.5*(s-1), that is -10, -7.5, -5 and -2.5.
			assertEquals(-10 + 2.5 * (s - 1), Double.parseDouble(row[0]), 1e-9);
			assertEquals(100 + 50 * s, Double.parseDouble(row[1]), 1e-9);
			// Column 33 is checked against the disc value 10*s that fills the ROI.
			assertEquals(10 * s, Double.parseDouble(row[33]), 1e-9);
		}
	}

	@Test
	public void removesOrKeepsTheSlicesThatMatchTheFilter() {
		// Slices 1 to 5 are series 3 and slices 6 to 8 are series 4; matching slices are removed,
		// while with "discard" they are the ones kept.
		assertArrayEquals(new int[] {6, 7, 8}, remaining("detail=[Series Number] filter=3"));
		assertArrayEquals(new int[] {1, 2, 3, 4, 5}, remaining("detail=[Series Number] discard filter=3"));
		assertArrayEquals(new int[] {1, 4, 5, 7, 8}, remaining("detail=[Slice number in stack] filter=2-3,6"));
		// The overlapping 2 and 2-3 remove slices 2 and 3 once each.
		assertArrayEquals(new int[] {1, 4, 5, 6, 7, 8}, remaining("detail=[Slice number in stack] filter=2,2-3"));
		// No slice is in series 5, so keeping only matches would empty the stack; the last slice
		// stays and a message is logged.
		assertArrayEquals(new int[] {8}, remaining("detail=[Series Number] discard filter=5"));
		assertTrue(lastLog.contains("The last slice is kept"));
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8}, remaining("detail=[Series Number] filter=9"));
		assertTrue(lastLog.contains("No slices were filtered based on specified criteria"));
	}

	/**
	 * Log of the latest call to remaining, read by the assertions that follow it.
	 */
	private String lastLog;

	private int[] remaining(String options) {
		String[] series = new String[8];
		for (int s = 1; s <= 8; s++)
			series[s - 1] = "0020,0011  Series Number: " + (s <= 5 ? 3 : 4) + "\n";
		ImagePlus imp = ctStack(32, 32, 1, zs(0, 1, 8), series, (x, y, s) -> 0);
		lastLog = run(imp, "Remove slices", options);
		int[] left = new int[imp.getStackSize()];
		for (int i = 1; i <= left.length; i++)
			left[i - 1] = Integer.parseInt(imp.getStack().getSliceLabel(i).split("\n")[0].replaceAll("\\D", ""));
		// Clearing the modified flag lets close proceed without asking to save changes.
		imp.changes = false;
		imp.close();
		return left;
	}
}
