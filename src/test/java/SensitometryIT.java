import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;

import java.util.List;

import org.junit.Test;

/** The sensitometry module's commands: CT numbers and ramp thickness, FWHM of one ramp, geometry. */
public class SensitometryIT extends ImageJHarness {
	static final String[] MATERIALS = {"Water", "Acrylic", "Delrin", "Teflon", "Air", "PMP", "LDPE", "Polystryrene"};
	static final double[] HU = {0, 120, 340, 990, -1000, -200, -100, -35};

	@Test
	public void logsRodCtNumbersAndRampThicknessPerSlice() {
		final double[] t = {5, 2.5};
		ImagePlus imp = ctStack(512, 512, 0.5, zs(0, 5, 2), null, (x, y, s) -> Phantoms.sensitometry(t[s - 1]).hu(x, y, s));
		String log = run(imp, "CT nos Imaged thickness", "");

		assertEquals(2, log.split("Detected Catphan 600\n", -1).length - 1);
		List<String[]> rows = rows("Sensitometry,", log);
		assertEquals(2 * 9, rows.size()); // a header row and eight rods a slice
		for (int slice = 0; slice < 2; slice++)
			for (int rod = 0; rod < 8; rod++) {
				String[] row = rows.get(slice * 9 + 1 + rod);
				assertEquals(MATERIALS[rod], row[1]);
				assertEquals(MATERIALS[rod], HU[rod], Double.parseDouble(row[2]), 3);
				double thickness = Double.parseDouble(row[row.length - 1]);
				assertEquals(0.42 * Phantoms.rampLength(t[slice]), thickness, 0.03 * 0.42 * Phantoms.rampLength(t[slice]));
			}
	}

	@Test
	public void findsTheRodsOfARotatedPhantomAndItsDirectionOfTurn() {
		for (final double degrees : new double[] {6, -6}) {
			// turned clockwise in the image (y down) for a positive angle
			final double c = Math.cos(Math.toRadians(degrees)), s = Math.sin(Math.toRadians(degrees));
			ImagePlus imp = ctImage(512, 512, 0.5, "", (x, y, z) -> Phantoms.sensitometry(5).hu(x * c + y * s, -x * s + y * c, z));
			String log = run(imp, "CT nos Imaged thickness", "");
			assertEquals(log, 6, numberAfter("Measured CATPHAN rotation as", log), 1);
			assertTrue(log, log.contains(degrees > 0 ? "degrees clockwise" : "degrees anti-clockwise"));
			List<String[]> rows = rows("Sensitometry,", log);
			for (int rod = 0; rod < 8; rod++)
				assertEquals(MATERIALS[rod], HU[rod], Double.parseDouble(rows.get(1 + rod)[2]), 3);
		}
	}

	@Test
	public void measuresTheFwhmOfTheRampAcrossTheSelection() {
		ImagePlus imp = ctImage(512, 512, 0.5, "", Phantoms.sensitometry(5));
		String log = run(imp, "FWHM from roi", "");
		assertTrue(log, log.contains("No user selected roi chosen."));
		assertTrue(log, !log.contains("FWHM,"));

		// the northern ramp lies along y = -38 mm: pixel row 180, centred on column 256
		imp.setRoi(216, 174, 80, 12);
		log = run(imp, "FWHM from roi", "");
		String[] values = log.split("\n")[2].split(","); // after the header and the selection's size
		double fwhm = Double.parseDouble(values[0]);
		assertEquals(Phantoms.rampLength(5), fwhm, 0.3);
		assertEquals(0.42 * fwhm, Double.parseDouble(values[1]), 1e-9);
		assertNotNull(WindowManager.getImage("Imaged slice thickness"));

		// a header with an intercept but no slope tag: the slope is 1
		imp = relabel(ctImage(512, 512, 0.5, "", Phantoms.sensitometry(5)), "0028,1053  Rescale Slope: 1\n", "");
		imp.setRoi(216, 174, 80, 12);
		values = run(imp, "FWHM from roi", "").split("\n")[2].split(",");
		assertEquals(fwhm, Double.parseDouble(values[0]), 1e-9);
	}

	@Test
	public void measuresTheHoleSquareAndThePhantomSize() {
		// 3 mm inserts at the corners of a 52 mm square about the centre, off the centres of the
		// 50 mm square the search boxes stand on: air holes and a Teflon pin (SE)
		final Phantom geometry = (x, y, s) -> {
			for (int i = -1; i <= 1; i += 2)
				for (int j = -1; j <= 1; j += 2)
					if ((x - 26 * i) * (x - 26 * i) + (y - 26 * j) * (y - 26 * j) <= 2.25)
						return i == 1 && j == 1 ? 990 : -1000;
			return Phantoms.sensitometry(5).hu(x, y, s);
		};
		String extra = "0018,1100  Reconstruction Diameter: 256\n";
		// signed pixel data: ImageJ stores it 32768 up, and the header's intercept still holds
		ImagePlus[] images = {ctImage(512, 512, 0.5, extra, geometry),
			relabel(ctImage(512, 512, 0.5, extra, (x, y, s) -> geometry.hu(x, y, s) + 32768), "Representation: 0", "Representation: 1")};
		for (ImagePlus imp : images) {
			String log = run(imp, "Geometry and alignment", "");
			assertEquals(200, numberAfter("GEOMETRY,PHANTOM WIDTH,", log), 2);
			assertEquals(200, numberAfter("GEOMETRY,PHANTOM HEIGHT,", log), 2);
			assertEquals(52, numberAfter("GEOMETRY,", log.replaceAll("GEOMETRY,PHANTOM", "")), 0.5);
		}
	}
}
