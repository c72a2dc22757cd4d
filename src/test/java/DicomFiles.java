/*
 * Builds a DICOM Part 10 CT file in memory, then writes it to disk in one step. Header elements go
 * into a TreeMap keyed by upper-case tag text. Caller tags therefore replace defaults with the
 * same key, and every element comes out in ascending tag order. The pixel data element 7FE0,0010
 * is written after all of them, sampling the phantom at each pixel centre.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes minimal DICOM Part 10 CT files (128-byte preamble, "DICM", explicit VR little endian),
 * 16-bit unsigned pixels holding HU + 1024 with rescale intercept -1024.
 */
public final class DicomFiles {
	private DicomFiles() {
	}

	/**
	 * Writes a size x size slice of the phantom at the given pixel spacing. tags holds triples of
	 * tag ("0020,1041"), VR and value; they are added to the image's own elements.
	 */
	public static void write(File file, int size, double pixel, ImageJHarness.Phantom phantom, String... tags)
			throws IOException {
		Map<String, String[]> elements = new TreeMap<String, String[]>();
		put(elements, "0002,0010", "UI", "1.2.840.10008.1.2.1");
		put(elements, "0008,0060", "CS", "CT");
		put(elements, "0018,0060", "DS", "120");
		put(elements, "0028,0002", "US", "1");
		put(elements, "0028,0004", "CS", "MONOCHROME2");
		put(elements, "0028,0010", "US", "" + size);
		put(elements, "0028,0011", "US", "" + size);
		put(elements, "0028,0030", "DS", pixel + "\\" + pixel);
		put(elements, "0028,0100", "US", "16");
		put(elements, "0028,0101", "US", "16");
		put(elements, "0028,0102", "US", "15");
		put(elements, "0028,0103", "US", "0");
		put(elements, "0028,1052", "DS", "-1024");
		put(elements, "0028,1053", "DS", "1");
		for (int i = 0; i < tags.length; i += 3)
			put(elements, tags[i], tags[i + 1], tags[i + 2]);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[128]);
		out.write("DICM".getBytes("US-ASCII"));
		for (Map.Entry<String, String[]> e : elements.entrySet()) {
			String vr = e.getValue()[0];
			byte[] value;
			if (vr.equals("US")) {
				int v = Integer.parseInt(e.getValue()[1]);
				// US values are two bytes, low byte first: 512 gives 0x00 then 0x02.
				value = new byte[] {(byte) v, (byte) (v >> 8)};
			} else {
				String s = e.getValue()[1];
				// Values must have even length. An odd UI string gets a NUL and any other gets a
				// space, so "120" becomes "120 ".
				if (s.length() % 2 == 1)
					s += vr.equals("UI") ? "\0" : " ";
				value = s.getBytes("US-ASCII");
			}
			tag(out, e.getKey());
			out.write(vr.getBytes("US-ASCII"));
			le(out, value.length, 2);
			out.write(value);
		}
		tag(out, "7FE0,0010");
		out.write("OW".getBytes("US-ASCII"));
		// OW takes a two-byte zero reserved field and then a four-byte length: 512 x 512 pixels
		// give 524288 bytes.
		le(out, 0, 2);
		le(out, size * size * 2, 4);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) {
				// With size 512 and pixel 0.5, column 0 samples at (0.5 - 256) * 0.5 = -127.75 mm.
				double hu = phantom.hu((x + 0.5 - size / 2.0) * pixel, (y + 0.5 - size / 2.0) * pixel, 1);
				// Stored value is HU + 1024 clamped to 0..65535, so air at -1000 HU is stored as
				// 24.
				le(out, (int) Math.max(0, Math.min(65535, Math.round(hu + 1024))), 2);
			}
		file.getParentFile().mkdirs();
		FileOutputStream f = new FileOutputStream(file);
		try {
			out.writeTo(f);
		} finally {
			f.close();
		}
	}

	private static void put(Map<String, String[]> elements, String tag, String vr, String value) {
		// Upper-casing keeps string order equal to numeric hex order, since digits sort before
		// upper-case letters.
		elements.put(tag.toUpperCase(), new String[] {vr, value});
	}

	private static void tag(ByteArrayOutputStream out, String tag) {
		// "0028,0010" splits into group 0x0028 and element 0x0010, each written little endian.
		le(out, Integer.parseInt(tag.substring(0, 4), 16), 2);
		le(out, Integer.parseInt(tag.substring(5), 16), 2);
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write(v >> (8 * i));
	}
}
