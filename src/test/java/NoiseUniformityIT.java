/*
 * Checks the CSV rows of the noise and uniformity command on water phantoms with seeded Gaussian
 * noise. Each slice's row is found by its "Uniformity & noise," prefix. Columns are compared
 * against the noise SD and centre offset divided by ten, the phantom name, and the central mean in
 * the last column. Further cases cover a disc partly outside the field and an elliptical Norm
 * phantom that is also measured the IQworks way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NoiseUniformityIT extends ImageJHarness {
	@Test
	public void logsNoiseUniformityPhantomAndCentralMeanPerSlice() {
		final double[] sd = {5, 10, 20}, offset = {0, 5, 10};
		final Phantom[] noisy = new Phantom[3];
		for (int i = 0; i < 3; i++) {
			final double centre = offset[i];
			// Air lies beyond 100 mm radius and the 10 mm centre disc (r^2 < 100 mm^2) holds the
			// slice's offset, with water elsewhere. Seed i makes each slice's noise different but
			// repeatable.
			noisy[i] = Phantoms.noisy((x, y, s) -> x * x + y * y > 100 * 100 ? -1000 : x * x + y * y < 100 ? centre : 0, sd[i], i);
		}
		String collimation = "0018,9306  Single Collimation Width: 0.625\n0018,9307  Total Collimation Width: 40\n";
		ImagePlus stack = ctStack(512, 512, 0.5, zs(-160, 5, 3), new String[] {collimation, collimation, collimation},
			(x, y, s) -> noisy[s - 1].hu(x, y, s));
		List<String[]> rows = rows("Uniformity & noise,", run(stack, "NoiseUnif analysis csvOut", ""));
		List<String> header = Arrays.asList(rows.get(0));

		assertEquals(4, rows.size()); // the header row and one row a slice
		for (int i = 0; i < 3; i++) {
			String[] row = rows.get(i + 1);
			assertEquals(sd[i] / 10, Double.parseDouble(row[1]), 0.1 * sd[i] / 10);
			// The tolerance widens with noise: at SD 20 it is 0.05 + 0.06 = 0.11.
			assertEquals(offset[i] / 10, Double.parseDouble(row[2]), 0.05 + 0.03 * sd[i] / 10);
			assertEquals("Catphan", row[3]);
			// The central mean may be off by 0.15 SD, for example 3 HU at SD 20.
			assertEquals(offset[i], Double.parseDouble(row[row.length - 1]), 3 * sd[i] / 20);
			assertEquals("0.625", row[header.indexOf("single data channel width (mm)")].trim());
			assertEquals("40", row[header.indexOf("total collimation(mm)")].trim());
		}
	}

	@Test
	public void measuresAroundTheCentreOfAPhantomPartlyOutOfView() {
		// the phantom's centre lies 40 mm right of the image's, so its right 12 mm are cut off
		ImagePlus imp = ctImage(512, 512, 0.5, "", Phantoms.noisy((x, y, s) -> {
			double r2 = (x - 40) * (x - 40) + y * y;
			return r2 > 100 * 100 ? -1000 : r2 < 100 ? 10 : 0;
		}, 5, 4));
		String log = run(imp, "NoiseUnif analysis csvOut", "");
		assertTrue(log, log.contains("Phantom partially out of view"));
		String[] row = rows("Uniformity & noise,", log).get(1);
		assertEquals(10, Double.parseDouble(row[row.length - 1]), 1.5);
	}

	@Test
	public void measuresTheNormPhantomAlsoTheIqworksWay() {
		ImagePlus norm = ctImage(512, 512, 1, "", Phantoms.noisy(
			(x, y, s) -> x * x / (200.0 * 200) + y * y / (150.0 * 150) <= 1 ? 0 : -1000, 10, 3));
		String log = run(norm, "NoiseUnif analysis csvOut", "");
		assertEquals("Norm", rows("Uniformity & noise,", log).get(1)[3]);
		assertEquals(1.0, numberAfter("Noise \\(IQworks\\)=", log), 0.1);
		assertEquals(0.0, numberAfter("Uniformity \\(IQworks\\)=", log), 0.35);
	}
}
