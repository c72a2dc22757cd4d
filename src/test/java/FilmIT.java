import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.util.function.DoubleUnaryOperator;

import org.junit.Test;

/** Film commands: irradiated slice thickness and focus-collimator alignment, on scans at 254 dpi (0.1 mm pixels). */
public class FilmIT extends ImageJHarness {
	/** An 8-bit scan 20 mm wide and 50 mm tall; dose(y in mm) from 0 to 1 darkens the film from 200 to 100. */
	private static ImagePlus film(DoubleUnaryOperator dose) {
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

	/**
	 * The same scan saved as 8-bit, 32-bit and RGB, each with a selection down the middle. From 25
	 * to 30 mm the RGB scan's green and blue stay undarkened: only its red, the channel measured,
	 * holds the dose there.
	 */
	private static ImagePlus[] scans(DoubleUnaryOperator dose) {
		ImagePlus grey = film(dose);
		ColorProcessor rgb = (ColorProcessor) grey.getProcessor().convertToRGB();
		for (int y = 250; y < 300; y++)
			for (int x = 0; x < 200; x++)
				rgb.set(x, y, rgb.get(x, y) & 0xff0000 | 200 << 8 | 200);
		ImagePlus[] scans = {grey, new ImagePlus("film32", grey.getProcessor().convertToFloat()), new ImagePlus("filmRGB", rgb)};
		for (ImagePlus scan : scans) {
			scan.setCalibration(grey.getCalibration());
			scan.setRoi(50, 20, 100, 460);
		}
		return scans;
	}

	/** Runs the command and returns the labels of the plot it opened, closing the plot. */
	private static String plotOf(ImagePlus imp, String command, String plot) {
		run(imp, command, "");
		String labels = plotLabels(plot);
		WindowManager.getImage(plot).close();
		return labels;
	}

	@Test
	public void measuresTheFullDoseBandAtTheHalfDoseLevel() {
		// a half-dose band from 10 to 15 mm above a full-dose band from 25 to 35 mm
		DoubleUnaryOperator bands = y -> y >= 10 && y < 15 ? 0.5 : y >= 25 && y < 35 ? 1 : 0;
		ImagePlus imp = film(bands);
		assertTrue(run(imp, "Irradiated thickness", "").contains("A selection is required."));
		assertNull(WindowManager.getImage("Irradiated slice thickness"));

		for (ImagePlus scan : scans(bands))
			assertEquals(scan.getTitle(), 10.0, numberAfter("Irradiated slice thickness=", plotOf(scan, "Irradiated thickness", "Irradiated slice thickness")), 0.1);
	}

	@Test
	public void handlesBandsThatMeetTheEndsOfTheSelection() {
		// a full-dose band right after the half-dose one, so the profile never falls back; and a
		// full-dose band running past the selection's end
		for (DoubleUnaryOperator dose : new DoubleUnaryOperator[] {y -> y >= 10 && y < 15 ? 0.5 : y >= 15 ? 1 : 0,
				y -> y >= 10 && y < 15 ? 0.5 : y >= 25 ? 1 : 0}) {
			ImagePlus imp = film(dose);
			imp.setRoi(50, 20, 100, 460);
			assertTrue(run(imp, "Irradiated thickness", "").contains("Could not find a full and a half dose level."));
		}
		// the selection starts inside an 80% band, above 70% of the peak: the full-dose band is
		// measured at 80%, 0.27 mm inside each of its edges smoothed over 0.9 mm
		ImagePlus imp = film(y -> y < 5 ? 0.8 : y >= 25 && y < 35 ? 1 : 0);
		imp.setRoi(50, 20, 100, 460);
		assertEquals(9.46, numberAfter("Irradiated slice thickness=", plotOf(imp, "Irradiated thickness", "Irradiated slice thickness")), 0.02);
	}

	@Test
	public void measuresTheShiftOfTheFieldCentreBetweenItsFootAndItsTop() {
		// the field rises over 2 mm to a plateau from 20 to 30 mm and falls over 4 mm: its centre
		// at 25% of the peak lies 0.55 mm beyond its centre at 80%
		DoubleUnaryOperator field = y -> y < 18 || y > 34 ? 0 : y < 20 ? (y - 18) / 2 : y <= 30 ? 1 : (34 - y) / 4;
		assertTrue(run(film(field), "focus collimator", "").contains("Selection is required"));

		for (ImagePlus scan : scans(field))
			assertEquals(scan.getTitle(), 0.55, numberAfter("Discrepancy=", plotOf(scan, "focus collimator", "Focus-collimator alignment")), 0.02);

		// a field running past either end of the selection ends its edges there
		for (DoubleUnaryOperator dose : new DoubleUnaryOperator[] {y -> y < 18 ? 0 : y < 20 ? (y - 18) / 2 : 1,
				y -> y <= 30 ? 1 : y < 34 ? (34 - y) / 4 : 0}) {
			ImagePlus imp = film(dose);
			imp.setRoi(50, 20, 100, 460);
			assertTrue(plotOf(imp, "focus collimator", "Focus-collimator alignment").contains("Discrepancy="));
		}
	}
}
