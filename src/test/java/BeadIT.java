import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ij.ImagePlus;
import ij.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Commands on stacks through the MTF module's bead: finding the slices with the bead, z-sensitivity. */
public class BeadIT extends ImageJHarness {
	@Test
	public void splitsTheStackIntoSlicesWithAndWithoutTheBead() {
		final Phantom water = Phantoms.noisy(Phantoms.water(100), 5, 11);
		final Phantom bead = Phantoms.bead(0.6, 1000);
		ImagePlus imp = ctStack(512, 512, 0.5, zs(-90, 1, 21), null,
			(x, y, s) -> water.hu(x, y, s) + (s >= 9 && s <= 13 ? bead.hu(x, y, s) : 0));
		run(imp, "refine getBead", "");
		assertEquals(5, WindowManager.getImage("Bead detected as present").getStackSize());
		assertEquals(16, WindowManager.getImage("Bead not detected").getStackSize());
	}

	@Test
	public void judgesTheBeadAgainstTheMedianOfTheFiftyHighestSeparatedMaxima() {
		// 64 one-pixel points 10 mm apart on water, 100 + k HU: the 50 highest run from 163 to 114
		ImagePlus imp = ctImage(512, 512, 0.5, "", (x, y, s) -> {
			double gx = (x - 0.25) / 10 + 4, gy = (y - 0.25) / 10 + 4;
			long i = Math.round(gx), j = Math.round(gy);
			boolean point = Math.abs(gx - i) < 0.01 && Math.abs(gy - j) < 0.01 && i >= 0 && i < 8 && j >= 0 && j < 8;
			return point ? 100 + i + 8 * j : 0;
		});
		String log = run(imp, "refine getBead", "");
		String[] line = log.substring(log.indexOf("No Bead")).split("\n")[0].split("\\s+");
		assertEquals(138.5, Double.parseDouble(line[3]), 1e-9); // mean
		assertEquals(138.5, Double.parseDouble(line[4]), 1e-9); // median
		assertEquals(163, Double.parseDouble(line[6]), 1e-9); // highest
	}

	/** The sensitivity profile's rows: z, pixel value and the header values of the row's slice. */
	private static List<String[]> profile(String log) {
		List<String[]> profile = new ArrayList<String[]>();
		for (String[] row : rows("HELICAL-Z-SENSITIVITY, ", log))
			if (row.length > 3)
				profile.add(row);
		return profile;
	}

	@Test
	public void measuresTheSliceSensitivityProfileFwhm() {
		final double sigmaZ = 3 / (2 * Math.sqrt(2 * Math.log(2)));
		ImagePlus imp = ctStack(512, 512, 0.5, zs(-15, 0.5, 61), null, (x, y, s) -> {
			double z = -15 + (s - 1) * 0.5;
			return Phantoms.bead(1.0, 1000 * Math.exp(-z * z / (2 * sigmaZ * sigmaZ))).hu(x, y, s);
		});
		imp.setRoi(236, 276, 40, 40);
		String log = run(imp, "z sensitivity no plot", "");
		assertEquals(3.0, numberAfter("HELICAL-Z-SENSITIVITY, FWHM =", log), 0.1);
		// the profile runs over the slices 10 mm either side of the bead, each row with its own header
		List<String[]> rows = profile(log);
		assertEquals(41, rows.size());
		assertEquals(-10, Double.parseDouble(rows.get(0)[1]), 1e-9);
		assertEquals(10, Double.parseDouble(rows.get(40)[1]), 1e-9);
		for (String[] row : rows)
			assertEquals(Double.parseDouble(row[1]), Double.parseDouble(row[3]), 1e-9);

		// slice locations falling through the stack, 0.75 mm apart: the nearest slices to +-10 mm
		ImagePlus down = ctStack(512, 512, 0.5, zs(15, -0.75, 41), null, (x, y, s) -> {
			double z = 15 - (s - 1) * 0.75;
			return Phantoms.bead(1.0, 1000 * Math.exp(-z * z / (2 * sigmaZ * sigmaZ))).hu(x, y, s);
		});
		down.setRoi(236, 276, 40, 40);
		log = run(down, "z sensitivity no plot", "");
		assertFalse(log, log.contains("insufficient coverage"));
		rows = profile(log);
		assertEquals(9.75, Double.parseDouble(rows.get(0)[1]), 1e-9);
		assertEquals(-9.75, Double.parseDouble(rows.get(rows.size() - 1)[1]), 1e-9);
	}
}
