import java.util.Random;

/** Phantom sections drawn to the geometry the plugins assume; coordinates in mm from the centre, y down. */
public final class Phantoms {
	private Phantoms() {
	}

	/** Wire ramp length that a slice of thickness t images: the ramps rise at 23 degrees. */
	public static double rampLength(double t) {
		return t / Math.tan(Math.toRadians(23));
	}

	/** A water disc of the given radius in air. */
	public static ImageJHarness.Phantom water(final double radius) {
		return (x, y, s) -> x * x + y * y <= radius * radius ? 0 : -1000;
	}

	/**
	 * The sensitometry module: a 200 mm water disc, 12 mm rods on a 58.5 mm circle in the
	 * Catphan 600 order (clockwise from the top: water, polystyrene, LDPE, PMP, air, Teflon,
	 * Delrin, acrylic) and four 1 mm wide +1000 HU wire ramps 38 mm from the centre, as long as a
	 * slice of thickness t images them.
	 */
	public static ImageJHarness.Phantom sensitometry(final double t) {
		final double[][] rods = {{0, -58.5, 0}, {29.25, -50.66, -35}, {58.5, 0, -100}, {29.25, 50.66, -200},
			{0, 58.5, -1000}, {-29.25, 50.66, 990}, {-58.5, 0, 340}, {-29.25, -50.66, 120}};
		final double half = rampLength(t) / 2;
		return (x, y, s) -> {
			if (x * x + y * y > 100 * 100)
				return -1000;
			for (double[] rod : rods)
				if ((x - rod[0]) * (x - rod[0]) + (y - rod[1]) * (y - rod[1]) <= 36)
					return rod[2];
			boolean northSouth = Math.abs(Math.abs(y) - 38) <= 0.5 && Math.abs(x) <= half;
			boolean eastWest = Math.abs(Math.abs(x) - 38) <= 0.5 && Math.abs(y) <= half;
			return northSouth || eastWest ? 1000 : 0;
		};
	}

	/**
	 * A 200 mm water disc with a Gaussian bead of the given sigma (mm) 20 mm below its centre,
	 * placed on a pixel centre of a 0.5 mm grid.
	 */
	public static ImageJHarness.Phantom bead(final double sigma, final double peak) {
		return (x, y, s) -> {
			if (x * x + y * y > 100 * 100)
				return -1000;
			double r2 = (x - 0.25) * (x - 0.25) + (y - 20.25) * (y - 20.25);
			return peak * Math.exp(-r2 / (2 * sigma * sigma));
		};
	}

	/** The phantom with Gaussian noise of the given SD added inside it (not in the air). */
	public static ImageJHarness.Phantom noisy(final ImageJHarness.Phantom p, final double sd, long seed) {
		final Random random = new Random(seed);
		return (x, y, s) -> {
			double hu = p.hu(x, y, s);
			return hu > -1000 ? hu + sd * random.nextGaussian() : hu;
		};
	}
}
