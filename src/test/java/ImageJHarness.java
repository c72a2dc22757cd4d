import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.MessageDialog;
import ij.gui.MultiLineLabel;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.measure.Calibration;
import ij.process.ShortProcessor;
import ij.text.TextWindow;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * Runs the installed plugins the way a user does: an ImageJ instance (its main window hidden) is
 * started with the plugins folder that the failsafe run points plugins.dir at (target/imagej, laid
 * out by the package phase), and IJ.run resolves each menu label through ImageJ's own command
 * table, as a user's macro does. Images are shown in windows; the Log window's text is what a
 * command returns. Message boxes are read and closed, as a user clicking OK would.
 */
public abstract class ImageJHarness {
	private static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	private static final Set<Window> clicked = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());

	static {
		if (IJ.getInstance() == null)
			new ImageJ(ImageJ.NO_SHOW);
		Thread clicker = new Thread("clicks OK on message boxes") {
			public void run() {
				while (true) {
					for (final Window w : Window.getWindows())
						if (w.isVisible() && w instanceof MessageDialog && !clicked.contains(w)) {
							clicked.add(w);
							messages.add(((Dialog) w).getTitle() + ": " + messageText((MessageDialog) w));
							EventQueue.invokeLater(w::dispose);
						}
					IJ.wait(50);
				}
			}
		};
		clicker.setDaemon(true);
		clicker.start();
	}

	/** A command left waiting on a dialog fails its test instead of hanging the run. */
	@Rule
	public final Timeout timeout = Timeout.seconds(300);

	/** Hounsfield value at a point given in mm from the image centre (x right, y down) on a 1-based slice. */
	public interface Phantom {
		double hu(double x, double y, int slice);
	}

	/**
	 * Shows imp (when given) and runs a menu command on it; returns the Log text followed by any
	 * message boxes. Fails on an unknown command or when the command throws (ImageJ then opens an
	 * "Exception" window).
	 */
	public static String run(ImagePlus imp, String command, String options) {
		if (imp != null && imp.getWindow() == null)
			imp.show();
		IJ.log("\\Clear");
		messages.clear();
		IJ.run(imp, command, options);
		Frame exception = WindowManager.getFrame("Exception");
		if (exception != null) {
			String trace = ((TextWindow) exception).getTextPanel().getText();
			exception.dispose();
			fail(command + " threw:\n" + trace);
		}
		StringBuilder text = new StringBuilder(IJ.getLog() == null ? "" : IJ.getLog());
		synchronized (messages) {
			for (String m : messages)
				text.append(m).append('\n');
		}
		assertTrue(text.toString(), text.indexOf("Unrecognized command") < 0);
		return text.toString();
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
		for (Frame f : WindowManager.getNonImageWindows())
			if (!"Log".equals(f.getTitle()))
				f.dispose();
	}

	private static String messageText(MessageDialog dialog) {
		try {
			Field label = MessageDialog.class.getDeclaredField("label");
			label.setAccessible(true);
			Field lines = MultiLineLabel.class.getDeclaredField("lines");
			lines.setAccessible(true);
			return String.join(" ", (String[]) lines.get(label.get(dialog)));
		} catch (ReflectiveOperationException e) {
			return "";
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
	 * z[slice-1]; extra[slice-1] appended when given).
	 */
	public static ImagePlus ctStack(int w, int h, double pixel, double[] z, String[] extra, Phantom phantom) {
		int slices = z.length;
		ImageStack stack = new ImageStack(w, h);
		for (int s = 1; s <= slices; s++) {
			ShortProcessor ip = new ShortProcessor(w, h);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					double hu = phantom.hu((x + 0.5 - w / 2.0) * pixel, (y + 0.5 - h / 2.0) * pixel, s);
					ip.set(x, y, (int) Math.max(0, Math.min(65535, Math.round(hu + 1024))));
				}
			String more = extra == null ? "" : extra[s - 1];
			stack.addSlice(header("s" + s + ".dcm", pixel, z[s - 1], more), ip);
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

	/** Replaces text in every slice's header lines, as another scanner writes them. */
	public static ImagePlus relabel(ImagePlus imp, String from, String to) {
		ImageStack stack = imp.getStack();
		for (int s = 1; s <= stack.getSize(); s++)
			stack.setSliceLabel(stack.getSliceLabel(s).replace(from, to), s);
		if (stack.getSize() == 1)
			imp.setProperty("Info", stack.getSliceLabel(1));
		return imp;
	}

	/** n slice locations from z0, dz apart. */
	public static double[] zs(double z0, double dz, int n) {
		double[] z = new double[n];
		for (int i = 0; i < n; i++)
			z[i] = z0 + i * dz;
		return z;
	}

	public static ImagePlus ctImage(int w, int h, double pixel, String extra, Phantom phantom) {
		return ctStack(w, h, pixel, new double[] {0}, new String[] {extra}, phantom);
	}

	/** The text of the labels on the plot window with this title. */
	public static String plotLabels(String title) {
		ImagePlus imp = WindowManager.getImage(title);
		assertTrue("no plot " + title, imp != null);
		Plot plot = ((PlotWindow) imp.getWindow()).getPlot();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < plot.getNumPlotObjects(); i++)
			if (plot.getPlotObjectLabel(i) != null)
				text.append(plot.getPlotObjectLabel(i)).append('\n');
		return text.toString();
	}

	/** The number that follows the first match of regex in text. */
	public static double numberAfter(String regex, String text) {
		Matcher m = Pattern.compile(regex + "\\s*(-?[0-9.]+(?:E-?[0-9]+)?)").matcher(text);
		if (!m.find())
			fail("no \"" + regex + "\" in:\n" + text);
		return Double.parseDouble(m.group(1));
	}

	/** The Log lines that start with prefix. */
	public static List<String[]> rows(String prefix, String text) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : text.split("\n"))
			if (line.startsWith(prefix))
				rows.add(line.split(","));
		return rows;
	}
}
