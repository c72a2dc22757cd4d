import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.Calibration;
import ij.process.ByteProcessor;

import org.junit.Test;

/** Film jobs: irradiated slice thickness and focus-collimator alignment, on scans at 254 dpi (0.1 mm pixels). */
public class FilmIT extends ImageJHarness {
	/** An 8-bit scan 20 mm wide and 50 mm tall; dose(y in mm) from 0 to 1 darkens the film from 200 to 100. */
	private static ImagePlus film(java.util.function.DoubleUnaryOperator dose) {
		ByteProcessor ip = new ByteProcessor(200, 500);
		for (int y = 0; y < 500; y++)
			for (int x = 0; x < 200; x++)
				ip.set(x, y, (int) Math.round(200 - 100 * dose.applyAsDouble((y + 0.5) / 10)));
		ImagePlus imp = new ImagePlus("film", ip);
		Calibration cal = imp.getCalibration();
		cal.setUnit("inch");
		cal.pixelWidth = cal.pixelHeight = 1 / 254.0;
		return imp;
	}

	@Test
	public void measuresTheFullDoseBandAtTheHalfDoseLevel() {
		// a half-dose band from 10 to 15 mm above a full-dose band from 25 to 35 mm
		ImagePlus imp = film(y -> y >= 10 && y < 15 ? 0.5 : y >= 25 && y < 35 ? 1 : 0);
		assertTrue(run(imp, "Irradiated thickness", "").contains("A selection is required."));
		assertNull(WindowManager.getImage("Irradiated slice thickness"));

		imp.setRoi(50, 20, 100, 460);
		run(imp, "Irradiated thickness", "");
		assertEquals(10.0, numberAfter("Irradiated slice thickness=", plotLabels("Irradiated slice thickness")), 0.1);
	}

	@Test
	public void measuresTheShiftOfTheFieldCentreBetweenItsFootAndItsTop() {
		// the field rises over 2 mm to a plateau from 20 to 30 mm and falls over 4 mm: its centre
		// at 25% of the peak lies 0.55 mm beyond its centre at 80%
		ImagePlus imp = film(y -> y < 18 || y > 34 ? 0 : y < 20 ? (y - 18) / 2 : y <= 30 ? 1 : (34 - y) / 4);
		assertTrue(run(imp, "focus collimator", "").contains("Selection is required"));

		imp.setRoi(50, 20, 100, 460);
		run(imp, "focus collimator", "");
		assertEquals(0.55, numberAfter("Discrepancy=", plotLabels("Focus-collimator alignment")), 0.02);
	}
}
