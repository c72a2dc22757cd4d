/*
 * Checks the Gantry angle command on one CT slice of a water ellipse stretched vertically by 1/cos
 * 15 degrees. The logged tilt, width and tilt uncertainty must match that geometry, and the
 * verdict depends on whether the header's tilt tag agrees. A taller ellipse whose top and bottom
 * leave the 256 mm field must be rejected as invalid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;

import org.junit.Test;

public class GantryAngleIT extends ImageJHarness {
	/** A 200 mm wide water ellipse stretched to 200/cos(15 deg) mm tall, as a 15 degree tilt images the phantom. */
	private static ImagePlus tilted(double headerTilt) {
		// b = 100 / cos 15 deg is about 103.5 mm, so the 207 mm height stays inside the 256 mm
		// field.
		final double a = 100, b = 100 / Math.cos(Math.toRadians(15));
		return ctImage(512, 512, 0.5, "0018,1120  Gantry/Detector Tilt: " + headerTilt + "\n",
			(x, y, s) -> (x * x) / (a * a) + (y * y) / (b * b) <= 1 ? 0 : -1000);
	}

	@Test
	public void measuresTiltAndJudgesItAgainstTheHeader() {
		String log = run(tilted(15), "Gantry angle", "");
		assertEquals(15, numberAfter("Calculated gantry tilt \\(absolute magnitude\\) =", log), 0.5);
		assertEquals(20.0, numberAfter("Measured phantom width =", log), 0.2);
		// 180/(pi sqrt(1-(w/h)^2) h) sqrt(2^2 + 2^2 (w/h)^2), w and h in pixels
		assertEquals(1.5, numberAfter("Calculated gantry tilt \\(absolute magnitude\\) = [0-9.]+ ±", log), 0.05);
		assertTrue(log, log.contains("Gantry angle accuracy acceptable"));

		// The same image with a header claiming 20 degrees is 5 degrees off the measured 15, which
		// must raise the warning.
		log = run(tilted(20), "Gantry angle", "");
		assertTrue(log, log.contains("Possible problem with gantry tilt accuracy."));
	}

	@Test
	public void judgesNoTiltWhereThePhantomsEdgesAreOutOfView() {
		ImagePlus tall = ctImage(512, 512, 0.5, "0018,1120  Gantry/Detector Tilt: 0\n",
			(x, y, s) -> x * x / 1e4 + y * y / (150.0 * 150) <= 1 ? 0 : -1000);
		String log = run(tall, "Gantry angle", "");
		assertTrue(log, log.contains("Invalid gantry tilt image"));
		assertFalse(log, log.contains("accuracy acceptable"));
	}
}
