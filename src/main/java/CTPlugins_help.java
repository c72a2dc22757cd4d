import ij.IJ;
import ij.plugin.BrowserLauncher;
import ij.plugin.PlugIn;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies the help files from the jar into the temp directory and opens
the help home page in the default web browser.
*/
public class CTPlugins_help implements PlugIn {
	public void run(String arg) {
		IJ.getDirectory("plugins");
		copyFileFromJar("/help/fig1-1.png");
		copyFileFromJar("/help/AEC_curves.html");
		copyFileFromJar("/help/Auto_bead.html");
		copyFileFromJar("/help/CT IQ help home.html");
		copyFileFromJar("/help/Focus_collimator.html");
		copyFileFromJar("/help/FWHM.html");
		copyFileFromJar("/help/Gantry_angle.html");
		copyFileFromJar("/help/Geom.html");
		copyFileFromJar("/help/Inter.html");
		copyFileFromJar("/help/Introduction.html");
		copyFileFromJar("/help/Irrad.html");
		copyFileFromJar("/help/MTF.html");
		copyFileFromJar("/help/Noise_Uni.html");
		copyFileFromJar("/help/opening_stacks.html");
		copyFileFromJar("/help/Remove_Slices.html");
		copyFileFromJar("/help/sensitometry&sliceThickness.html");
		copyFileFromJar("/help/Sort_Plugin.html");
		copyFileFromJar("/help/Z-sens.html");
		copyFileFromJar("/help/AboutSPICECT.html~");
		copyFileFromJar("/help/Average_stack.html~");
		copyFileFromJar("/help/Average_stack.html");
		copyFileFromJar("/help/base.png");
		copyFileFromJar("/help/CT IQ help home.html~");
		copyFileFromJar("/help/manual.png");
		copyFileFromJar("/help/Auto_bead.html~");
		copyFileFromJar("/help/AEC_curves.html~");
		copyFileFromJar("/help/fig3.png");
		copyFileFromJar("/help/focus.png");
		copyFileFromJar("/help/Gantry tilt set up (JL).png");
		copyFileFromJar("/help/Import image sequence.png");
		copyFileFromJar("/help/Irrad.png");
		copyFileFromJar("/help/LOG_file.png");
		copyFileFromJar("m.gif",true);
		// The home page is opened from the temp directory, where copyFileFromJar places it without
		// the /help/ prefix.
		String helpFile = IJ.getDirectory("temp") + "CT IQ help home.html";
		try {
			new BrowserLauncher();
			BrowserLauncher.openURL(helpFile);
		}
		catch (Exception ex) {
			// The full path is shown so the page can still be opened by hand.
			IJ.showMessage("Default browser launch failed. Try manually opening the help file at \n" + helpFile);
		}
	}
	/** Copies a resource under /help/ in the jar to the temp directory. */
	public void copyFileFromJar(String filename) {
		try {
			InputStream is = this.getClass().getResourceAsStream(filename);
			if (is == null) return; // not in the jar: nothing to copy
			// substring(6) removes the "/help/" prefix, so every help file lands directly in the
			// temp directory.
			OutputStream os = new FileOutputStream(IJ.getDirectory("temp")+filename.substring(6));
			byte[] buffer = new byte[4096];
			int bytesRead;
			//read from is to buffer
			while((bytesRead = is.read(buffer)) > 0){
				os.write(buffer, 0, bytesRead);
			}
			os.close();
			is.close();
		}
		catch (Exception e) {
		}
		
	}
	// copies a file from the jar root to temp when temp is true
	public void copyFileFromJar(String filename, boolean temp) {
		if (temp) {
			try {
				// This overload reads from the jar root, not from /help/.
				InputStream is = this.getClass().getResourceAsStream("/" + filename);
				if (is == null) return; // not in the jar: nothing to copy
				OutputStream os = new FileOutputStream(IJ.getDirectory("temp")+filename);
				byte[] buffer = new byte[4096];
				int bytesRead;
				//read from is to buffer
				while((bytesRead = is.read(buffer)) > 0){
					os.write(buffer, 0, bytesRead);
				}
				os.close();
				is.close();
			}
			catch (Exception e) {
			}
		} else {
			// With temp false, the name is passed to the /help/ copy, which expects a "/help/"
			// prefix.
			copyFileFromJar(filename);
		}
		
	}

}
