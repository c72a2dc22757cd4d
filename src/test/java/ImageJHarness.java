import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.measure.Calibration;
import ij.process.ShortProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;

/**
 * Runs the installed plugins the way a user's macro does: IJ.run resolves a menu label through
 * ImageJ's own command table, built from the plugins folder that the failsafe run points
 * plugins.dir at (target/imagej, laid out by the package phase). No ImageJ window is created, so
 * IJ.log and messages go to standard output, which run() captures as the Log text.
 */
public abstract class ImageJHarness {
	/** Hounsfield value at a point given in mm from the image centre (x right, y down) on a 1-based slice. */
	public interface Phantom {
		double hu(double x, double y, int slice);
	}

	/**
	 * Runs a menu command on imp and returns what it logged. ImageJ logs a command's uncaught
	 * exception as its stack trace, so a trace in the Log fails the run.
	 */
	public static String run(ImagePlus imp, String command, String options) {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new Tee(out, log), true));
		try {
			IJ.run(imp, command, options);
		} finally {
			System.setOut(out);
		}
		String text = log.toString();
		assertTrue(command + " threw:\n" + text, !text.contains("\n\tat "));
		assertTrue(text, !text.contains("Unrecognized command"));
		return text;
	}

	public static String run(String command, String options) {
		return run(null, command, options);
	}

	@After
	public void closeAllWindows() {
		int[] ids = WindowManager.getIDList();
		if (ids != null)
			for (int id : ids) {
				ImagePlus imp = WindowManager.getImage(id);
				if (imp != null) {
					imp.changes = false;
					imp.close();
				}
			}
	}

	/** DICOM-style header lines, as ImageJ shows an opened CT slice's info. */
	public static String header(String name, double pixel, double z, String extra) {
		return name + "\n"
			+ "0008,0008  Image Type: ORIGINAL\\PRIMARY\\AXIAL\n"
			+ "0008,0060  Modality: CT\n"
			+ "0018,0050  Slice Thickness: 5\n"
			+ "0018,0060  KVP: 120\n"
			+ "0020,1041  Slice Location: " + z + "\n"
			+ "0028,0030  Pixel Spacing: " + pixel + "\\" + pixel + "\n"
			+ "0028,0103  Pixel Representation: 0\n"
			+ "0028,1052  Rescale Intercept: -1024\n"
			+ "0028,1053  Rescale Slope: 1\n"
			+ extra
			+ "7FE0,0010  Pixel Data: 2048\n";
	}

	/**
	 * A 16-bit CT stack as ImageJ opens one: raw = HU + 1024, calibrated with intercept -1024 and
	 * the pixel spacing, each slice labelled with its file name and header lines (slice location
	 * z0 + (slice-1)*dz; extra[slice-1] appended when given).
	 */
	public static ImagePlus ctStack(int w, int h, double pixel, int slices, double z0, double dz,
			String[] extra, Phantom phantom) {
		ImageStack stack = new ImageStack(w, h);
		for (int s = 1; s <= slices; s++) {
			ShortProcessor ip = new ShortProcessor(w, h);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					double hu = phantom.hu((x + 0.5 - w / 2.0) * pixel, (y + 0.5 - h / 2.0) * pixel, s);
					ip.set(x, y, (int) Math.max(0, Math.min(65535, Math.round(hu + 1024))));
				}
			String more = extra == null ? "" : extra[s - 1];
			stack.addSlice(header("s" + s + ".dcm", pixel, z0 + (s - 1) * dz, more), ip);
		}
		ImagePlus imp = new ImagePlus("CT", stack);
		if (slices == 1)
			imp.setProperty("Info", stack.getSliceLabel(1));
		Calibration cal = imp.getCalibration();
		cal.setFunction(Calibration.STRAIGHT_LINE, new double[] {-1024, 1}, "HU");
		cal.pixelWidth = cal.pixelHeight = pixel;
		cal.setUnit("mm");
		return imp;
	}

	public static ImagePlus ctImage(int w, int h, double pixel, String extra, Phantom phantom) {
		return ctStack(w, h, pixel, 1, 0, 0, new String[] {extra}, phantom);
	}

	/** The numbers that follow each match of regex in text, in order. */
	public static List<Double> numbersAfter(String regex, String text) {
		List<Double> found = new ArrayList<Double>();
		Matcher m = Pattern.compile(regex + "\\s*(-?[0-9.]+(?:E-?[0-9]+)?)").matcher(text);
		while (m.find())
			found.add(Double.parseDouble(m.group(1)));
		if (found.isEmpty())
			fail("no \"" + regex + "\" in:\n" + text);
		return found;
	}

	public static double numberAfter(String regex, String text) {
		return numbersAfter(regex, text).get(0);
	}

	/** The Log lines that start with prefix. */
	public static List<String[]> rows(String prefix, String text) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : text.split("\n"))
			if (line.startsWith(prefix))
				rows.add(line.split(","));
		return rows;
	}

	private static class Tee extends OutputStream {
		private final OutputStream a, b;

		Tee(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		public void write(int c) throws IOException {
			a.write(c);
			b.write(c);
		}

		public void write(byte[] bytes, int off, int len) throws IOException {
			a.write(bytes, off, len);
			b.write(bytes, off, len);
		}
	}
}
