/*
 * Integration tests that write synthetic phantom DICOM studies to disk once, then drive the "Sort
 * Plugin" command through the harness's run method and check what it produces: the sort file, the
 * stack windows it opens, the log of each module's test, and copied files. writeStudies runs
 * before any test and fills the shared static folders work, study and single, and every test reads
 * from them. The helpers series and helical build the slices, while files, stack, assertStack,
 * count and sorted turn the results into values the assertions can compare. The last test calls
 * the plugin's inner row and comparator classes directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class SortPluginIT extends ImageJHarness {
	/**
	 * Each slice is SIZE x SIZE pixels of PIXEL mm, so the reconstruction diameter written into
	 * every header is 256 mm.
	 */
	static final int SIZE = 256;
	static final double PIXEL = 1.0;
	static File work, study, single;

	/**
	 * A scanner's study of the phantom (sensitometry centre at z 0): a localizer; sensitometry
	 * series of 5 mm and 1 mm at z 0; an MTF series at 1 mm spacing round z -80; two helical
	 * series at 0.5 mm spacing round -80; uniformity round -160; a 10 degree gantry-tilt series; a
	 * Norm series round -300 in a subfolder; and a text file. The patient name sorts after the
	 * name given to files that are not DICOM. A second study has one series of each kind it needs.
	 */
	@BeforeClass
	public static void writeStudies() throws IOException {
		work = new File("target/sort-it").getAbsoluteFile();
		// Clearing earlier output keeps stale files out of the study, since the tests check exact
		// line and file counts.
		delete(work);
		study = new File(work, "study");
		// Arguments: folder, name, series number, slice count, first z, z step, slice thickness,
		// gantry tilt, image type (null gives AXIAL) and phantom.
		series(study, "s01_loc", 1, 1, 0, 0, 1, 0, "ORIGINAL\\PRIMARY\\LOCALIZER", Phantoms.water(100));
		series(study, "s02_sens5", 2, 3, -5, 5, 5, 0, null, Phantoms.sensitometry(5));
		series(study, "s03_sens1", 3, 3, -1, 1, 1, 0, null, Phantoms.sensitometry(1));
		// Five slices at z -82, -81, -80, -79 and -78.
		series(study, "s04_mtf", 4, 5, -82, 1, 1, 0, null, Phantoms.bead(0.6, 1000));
		helical(study, "s05_heli", 5);
		helical(study, "s06_heli", 6);
		// Slices at z -170 to -150 in 5 mm steps, so slice 3 sits at -160, the slice the first
		// test expects as the CATPHAN central slice.
		series(study, "s07_unif", 7, 5, -170, 5, 5, 0, null, Phantoms.noisy(Phantoms.water(100), 10, 7));
		// The ellipse below has an x semi-axis of 100 (x*x/1e4 is (x/100)^2) and a y semi-axis of
		// 100/cos 10°, about 101.5; pixels inside are 0 and pixels outside are -1000.
		final double b = 100 / Math.cos(Math.toRadians(10));
		series(study, "s08_tilt", 8, 2, -35, 5, 5, 10, null,
			(x, y, s) -> x * x / 1e4 + y * y / (b * b) <= 1 ? 0 : -1000);
		// The subfolder holds slices at z -305, -300 and -295.
		series(new File(study, "norm"), "s09_norm", 9, 3, -305, 5, 5, 0, null, Phantoms.water(100));
		Files.write(new File(study, "notes.txt").toPath(), "phantom QA\n".getBytes("US-ASCII"));

		single = new File(work, "single");
		series(single, "s02_sens5", 2, 1, 0, 5, 5, 0, null, Phantoms.sensitometry(5));
		series(single, "s04_mtf", 4, 5, -82, 1, 1, 0, null, Phantoms.bead(0.6, 1000));
		helical(single, "s05_heli", 5);
	}

	@Test
	public void sortsEveryImageIntoItsModuleAndOpensOneStackPerModule() throws IOException {
		File jon = new File(work, "sorted.jon");
		// The "save" option with please= names the sort file that is written.
		run("Sort Plugin", "task=[Sort images] images=[All possible] z=0 save select=[" + study + "/x] please=[" + jon + "]");

		String[] lines = new String(Files.readAllBytes(jon.toPath()), "US-ASCII").split("\n");
		// Only the slice at z 0 of each sensitometry series appears: s02 starts at -5 with 5 mm
		// steps, and s03 starts at -1 with 1 mm steps.
		assertArrayEquals(new String[] {"s02_sens5_02", "s03_sens1_02"}, files(lines, "SENSITOMETRY"));
		assertEquals(11, files(lines, "HELICAL Z-SENSITIVITY (1)").length);
		assertEquals(11, files(lines, "HELICAL Z-SENSITIVITY (2)").length);
		assertEquals(5, files(lines, "MTF").length);
		assertEquals(5, files(lines, "UNIFORMITY AND NOISE (CATPHAN)").length);
		assertArrayEquals(new String[] {"s07_unif_03"}, files(lines, "UNIFORMITY AND NOISE (CATPHAN CENTRAL SLICES)"));
		assertArrayEquals(new String[] {"s09_norm_01", "s09_norm_02", "s09_norm_03"}, files(lines, "UNIFORMITY AND NOISE (NORM)"));
		assertArrayEquals(new String[] {"s08_tilt_01", "s08_tilt_02"}, files(lines, "GANTRY TILT"));
		assertArrayEquals(new String[] {"s03_sens1_02"}, files(lines, "GEOMETRY AND ALIGNMENT"));
		// The labelled counts checked above add up to 2+11+11+5+5+1+3+2+1 = 41, so the file holds
		// no other lines, and neither the localizer nor notes.txt appears in it.
		assertEquals(41, lines.length);

		assertStack("Sensitometry", "s02_sens5_02", "s03_sens1_02");
		assertEquals(11, stack("Helical-Z sensitivity (1)").getStackSize());
		assertEquals(11, stack("Helical-Z sensitivity (2)").getStackSize());
		assertStack("MTF bead", "s04_mtf_01", "s04_mtf_02", "s04_mtf_03", "s04_mtf_04", "s04_mtf_05");
		// This stack holds only the CATPHAN central slice and the Norm slices, not all five
		// uniformity slices.
		assertStack("Uniformity and Noise", "s07_unif_03", "s09_norm_01", "s09_norm_02", "s09_norm_03");
		assertStack("Gantry tilt", "s08_tilt_01", "s08_tilt_02");
		assertEquals(1, stack("Geometry & alignment").getStackSize());
	}

	@Test
	public void aStudyWithOneHelicalSeriesOpensItsStackBesideSingleImageModules() {
		// Without "save" no sort file is written, so only the open windows are checked.
		run("Sort Plugin", "task=[Sort images] images=[All possible] z=0 select=[" + single + "/x]");
		assertEquals(1, stack("Sensitometry").getStackSize());
		assertEquals(11, stack("Helical-Z sensitivity (1)").getStackSize());
		assertStack("MTF bead", "s04_mtf_01", "s04_mtf_02", "s04_mtf_03", "s04_mtf_04", "s04_mtf_05");
	}

	@Test
	public void runsEachModulesTestOnItsStack() {
		// The "run" option runs each module's test on its stack; the exact counts fail the test if
		// a module's result is logged more or fewer times.
		String log = run("Sort Plugin", "task=[Sort images] images=[All possible] z=0 run select=[" + study + "/x]");
		assertEquals(2, count(log, "Measured CATPHAN rotation as"));
		assertEquals(2, count(log, "HELICAL-Z-SENSITIVITY, FWHM ="));
		assertEquals(1, count(log, "MTF,MTF50,MTF10,"));
		assertEquals(1, count(log, "Uniformity & noise,noise IPEM32"));
		assertEquals(1, count(log, "Measured phantom width ="));
		assertEquals(1, count(log, "GEOMETRY,PHANTOM WIDTH,"));
	}

	@Test
	public void opensTheModulesOfASavedSortAsVirtualStacks() throws IOException {
		File jon = new File(work, "open.jon");
		// The sort file is written by hand in the "LABEL, path" line form, with three labels and
		// four images.
		Files.write(jon.toPath(), ("SENSITOMETRY, " + new File(study, "s02_sens5_02.dcm")
			+ "\nMTF, " + new File(study, "s04_mtf_01.dcm") + "\nMTF, " + new File(study, "s04_mtf_02.dcm")
			+ "\nGANTRY TILT, " + new File(study, "s08_tilt_01.dcm") + "\n").getBytes("US-ASCII"));
		run("Sort Plugin", "task=[Open sorted images] images=[All possible] treat please=[" + jon + "]");
		assertEquals(1, stack("Sensitometry").getStackSize());
		assertEquals(2, stack("MTF bead").getStackSize());
		assertTrue(stack("MTF bead").getStack().isVirtual());
		assertEquals(1, stack("Gantry tilt").getStackSize());
	}

	@Test
	public void copiesTheChosenModulesFilesUnderTheirOwnNames() throws IOException {
		File target = new File(work, "copy");
		target.mkdirs();
		File jon = new File(target, "sorted.jon");
		File sens = new File(study, "s02_sens5_02.dcm"), norm = new File(study, "norm/s09_norm_01.dcm");
		Files.write(jon.toPath(), ("SENSITOMETRY, " + sens + "\nUNIFORMITY AND NOISE (NORM), " + norm
			+ "\nMTF, " + new File(study, "s04_mtf_01.dcm") + "\n").getBytes("US-ASCII"));
		// both of the command's file dialogs take the one path: the sort file, and the folder it is in
		run("Sort Plugin", "task=[Copy sorted images to new location] images=[Uniformity and noise (Norm)] please=[" + jon + "]");
		// With the Norm module chosen, only that file is copied, under its bare name without its
		// subfolder; sorted.jon was already in the folder.
		assertEquals(Arrays.asList("s09_norm_01.dcm", "sorted.jon"), sorted(target.list()));

		// Copying all modules adds the rest, and the existing Norm copy is still listed only once.
		run("Sort Plugin", "task=[Copy sorted images to new location] images=[All possible] please=[" + jon + "]");
		assertEquals(Arrays.asList("s02_sens5_02.dcm", "s04_mtf_01.dcm", "s09_norm_01.dcm", "sorted.jon"), sorted(target.list()));
		assertArrayEquals(Files.readAllBytes(sens.toPath()), Files.readAllBytes(new File(target, sens.getName()).toPath()));
		assertArrayEquals(Files.readAllBytes(norm.toPath()), Files.readAllBytes(new File(target, norm.getName()).toPath()));
	}

	/** The sort relies on an ordering: the end marker row last, other patients' and non-DICOM files either side of it. */
	@Test
	public void ordersHeadersOfDifferentPatientsOneWayRound() throws IOException {
		File other = new File(work, "other/x.dcm");
		// A one-image file whose patient name and study ID differ from the study's QA^CATPHAN and
		// 1.
		DicomFiles.write(other, 8, 1, Phantoms.water(1), "0010,0010", "PN", "ZZ^OTHER", "0020,0010", "SH", "0");
		Sort_Plugin sort = new Sort_Plugin();
		// The rows are: the no-argument end marker, a non-DICOM file, the other patient, and an
		// image of the study.
		Object[] rows = {sort.new headerRow(), sort.new headerRow(new File(study, "notes.txt").getPath()),
			sort.new headerRow(other.getPath()), sort.new headerRow(new File(study, "s04_mtf_01.dcm").getPath())};
		Comparator<Object> order = sort.new OrderByComparator();
		// Every ordered pair, each row with itself included, must compare with opposite signs both
		// ways round.
		for (Object a : rows)
			for (Object b : rows)
				assertEquals(-Integer.signum(order.compare(a, b)), Integer.signum(order.compare(b, a)));
		// The marker is held by reference so its place can be found after sorting.
		Object dummy = rows[0];
		Arrays.sort(rows, order);
		assertEquals(dummy, rows[3]);
	}

	/**
	 * Writes n slices named name_01, name_02 and so on, with z = z0 + (i-1)*dz, each carrying
	 * DICOM image type, patient name, slice thickness, slice spacing, reconstruction diameter,
	 * gantry tilt, study ID, series, acquisition and instance numbers, and slice location.
	 */
	private static void series(File dir, String name, int series, int n, double z0, double dz, double thickness,
			double tilt, String type, final Phantom phantom) throws IOException {
		for (int i = 1; i <= n; i++) {
			double z = z0 + (i - 1) * dz;
			// The lambda needs an effectively final copy of the loop index to pass the slice
			// number to the phantom.
			final int slice = i;
			DicomFiles.write(new File(dir, String.format("%s_%02d.dcm", name, i)), SIZE, PIXEL,
				(x, y, s) -> phantom.hu(x, y, slice),
				"0008,0008", "CS", type == null ? "ORIGINAL\\PRIMARY\\AXIAL" : type,
				"0010,0010", "PN", "QA^CATPHAN",
				"0018,0050", "DS", "" + thickness,
				"0018,0088", "DS", "" + dz,
				"0018,1100", "DS", "" + SIZE * PIXEL,
				"0018,1120", "DS", "" + tilt,
				"0020,0010", "SH", "1",
				"0020,0011", "IS", "" + series,
				"0020,0012", "IS", "1",
				"0020,0013", "IS", "" + i,
				"0020,1041", "DS", "" + z);
		}
	}

	/** 11 slices at 0.5 mm round z -80 through a bead whose brightness falls off in z (FWHM 1.5 mm). */
	private static void helical(File dir, String name, int seriesNo) throws IOException {
		// Slices run from z -82.5 to -77.5, so slice 6 is at -80; the bead's brightness is a
		// Gaussian with sigma 0.64 mm (FWHM 2.355*0.64, about 1.5 mm), down to about 0.5 HU at
		// slice 1, where z = -2.5.
		series(dir, name, seriesNo, 11, -82.5, 0.5, 0.625, 0, null, (x, y, slice) -> {
			double z = -2.5 + (slice - 1) * 0.5;
			return Phantoms.bead(1.0, 1000 * Math.exp(-z * z / (2 * 0.64 * 0.64))).hu(x, y, slice);
		});
	}

	/** The file names (without .dcm) of the sort file's lines with this label. */
	private static String[] files(String[] lines, String label) {
		// Matching needs the label followed by ", " exactly, so "UNIFORMITY AND NOISE (CATPHAN)"
		// does not pick up its CENTRAL SLICES lines; names keep the order of the file.
		List<String> names = new ArrayList<String>();
		for (String line : lines)
			if (line.startsWith(label + ", "))
				names.add(new File(line.substring(label.length() + 2)).getName().replace(".dcm", ""));
		return names.toArray(new String[0]);
	}

	private static ImagePlus stack(String title) {
		// Windows are found by title, and the assertion message names the missing one.
		ImagePlus imp = WindowManager.getImage(title);
		assertNotNull("no window " + title, imp);
		return imp;
	}

	private static void assertStack(String title, String... files) {
		ImagePlus imp = stack(title);
		String[] names = new String[imp.getStackSize()];
		for (int i = 1; i <= names.length; i++)
			names[i - 1] = new File(imp.getStack().getSliceLabel(i).split("\n")[0]).getName().replace(".dcm", "");
		// Sorting makes the check independent of stack order, so callers must pass the expected
		// names in sorted order.
		Arrays.sort(names);
		assertArrayEquals(title, files, names);
	}

	private static int count(String text, String what) {
		// A limit of -1 keeps trailing empty pieces, so a match at the very end still counts:
		// "aXbX" splits on X into 3 pieces, giving 2; Pattern.quote makes the searched text
		// literal.
		return text.split(Pattern.quote(what), -1).length - 1;
	}

	private static List<String> sorted(String[] names) {
		// File.list returns names in no set order, so a sorted copy makes the lists comparable.
		List<String> list = new ArrayList<String>(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}

	/**
	 * Deletes children first, depth first; a path that does not exist passes, and one that exists
	 * but cannot be deleted fails the assertion.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		assertFalse(f.exists() && !f.delete());
	}
}
