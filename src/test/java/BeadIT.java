import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.WindowManager;

import org.junit.Test;

/** Jobs on stacks through the MTF module's bead: finding the slices with the bead, z-sensitivity. */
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
	public void measuresTheSliceSensitivityProfileFwhm() {
		final double sigmaZ = 3 / (2 * Math.sqrt(2 * Math.log(2)));
		ImagePlus imp = ctStack(512, 512, 0.5, zs(-15, 0.5, 61), null, (x, y, s) -> {
			double z = -15 + (s - 1) * 0.5;
			return Phantoms.bead(1.0, 1000 * Math.exp(-z * z / (2 * sigmaZ * sigmaZ))).hu(x, y, s);
		});
		imp.setRoi(236, 276, 40, 40);
		String log = run(imp, "z sensitivity no plot", "");
		assertEquals(3.0, numberAfter("HELICAL-Z-SENSITIVITY, FWHM =", log), 0.1);
	}
}
