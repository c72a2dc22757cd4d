import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;

import org.junit.Test;

public class GantryAngleIT extends ImageJHarness {
	/** A 200 mm wide water ellipse stretched to 200/cos(15 deg) mm tall, as a 15 degree tilt images the phantom. */
	private static ImagePlus tilted(double headerTilt) {
		final double a = 100, b = 100 / Math.cos(Math.toRadians(15));
		return ctImage(512, 512, 0.5, "0018,1120  Gantry/Detector Tilt: " + headerTilt + "\n",
			(x, y, s) -> (x * x) / (a * a) + (y * y) / (b * b) <= 1 ? 0 : -1000);
	}

	@Test
	public void measuresTiltAndJudgesItAgainstTheHeader() {
		String log = run(tilted(15), "Gantry angle", "");
		assertEquals(15, numberAfter("Calculated gantry tilt \\(absolute magnitude\\) =", log), 0.5);
		assertEquals(20.0, numberAfter("Measured phantom width =", log), 0.2);
		assertTrue(log, log.contains("Gantry angle accuracy acceptable"));

		log = run(tilted(20), "Gantry angle", "");
		assertTrue(log, log.contains("Possible problem with gantry tilt accuracy."));
	}
}
