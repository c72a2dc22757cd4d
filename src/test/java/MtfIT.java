import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;

import java.util.List;

import org.junit.Test;

public class MtfIT extends ImageJHarness {
	@Test
	public void measuresTheBeadsMtfOnEachSliceAndReportsAMissingBead() {
		final double[] sigmas = {0.5, 0.6, 0.8};
		ImagePlus beads = ctStack(512, 512, 0.5, zs(0, 1, 3), null,
			(x, y, s) -> Phantoms.bead(sigmas[s - 1], 1000).hu(x, y, s));
		String log = run(beads, "Catphan MTF zero padded csvOut", "");

		List<String[]> rows = rows("MTF,", log);
		assertEquals(4, rows.size()); // the header row and one row a slice
		for (int i = 0; i < 3; i++) {
			// a Gaussian PSF of SD sigma has MTF exp(-2 pi^2 sigma^2 f^2), which is 0.5 at this f
			double mtf50 = Math.sqrt(Math.log(2) / 2) / (Math.PI * sigmas[i]);
			assertEquals(mtf50, Double.parseDouble(rows.get(i + 1)[1]), 0.06 * mtf50);
		}
		assertNotNull(WindowManager.getImage("MTF plots"));

		// the bead test is statistical: on this noisy water slice no bead stands out of the noise
		ImagePlus water = ctImage(512, 512, 0.5, "", Phantoms.noisy(Phantoms.water(100), 10, 2));
		log = run(water, "Catphan MTF zero padded csvOut", "");
		assertTrue(log, log.contains("Bead not found"));
		assertEquals(1, rows("MTF,", log).size());
	}
}
