/*
 * An ImageJ filter plugin that measures the full width at half maximum of an intensity profile
 * taken across the user's selection on a CT DICOM image, and logs it next to a set of DICOM header
 * fields as comma-separated text. run requires a selection and then calls calibrateImage, which
 * applies rescale and pixel-spacing tags to the image calibration. Only after that does it call
 * thickness, whose position axis depends on that calibration. thickness smooths the profile, finds
 * the half-maximum threshold and passes it to getposition, which interpolates the rising and
 * falling crossings. Header tags are read by searching the text that Info.getImageInfo produces.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.gui.ProfilePlot;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.filter.Info;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;

public class FWHM_from_roi implements PlugInFilter {
	/**
	 * Set in setup and read by every helper, so run must not be called before setup.
	 */
	ImagePlus imp;

	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		return DOES_ALL;
	}

	public void run(ImageProcessor ip) {
		// Returns silently on older ImageJ versions.
		if(IJ.versionLessThan("1.44p"))
			return;
		
		if(imp.getRoi() != null){
			// calibrate CT scale
			calibrateImage();
			// The header row is logged before the values row, so the log reads as a table.
			String ctdicom = ctHeaderInfo(true);
			IJ.log( "FWHM,Irradiated thickness if CATPHAN 600 ramp," + ctdicom);
			double FWHM = thickness(true);
			ctdicom = ctHeaderInfo(false);
			// The second column is the FWHM times a fixed factor of 0.42, placed under the second
			// header name.
			IJ.log( "" + FWHM + "," + FWHM * 0.42 + "," + ctdicom );
		}else{
			IJ.showMessage("No user selected roi chosen.");
		}
	}
	/**
	 * With headers true, this returns the fixed column names without reading the image. Otherwise
	 * it builds the matching values in the same order. Free-text tags are wrapped in double quotes
	 * so any commas inside them do not split columns.
	 */
	public String ctHeaderInfo(boolean headers){
		String output = "";
		if(headers)
			return output + " z position,mA,kVp,slice thickness,pitch,filter,kernel,protocol name,studyID,seriesNo,acquisitionNo,Image number,exposure time,focal spot,scan options,image type,generator power,tilt,manufacturer,model,station name,patient name,spacing between slices,data collection diameter,reconstruction diameter,pixel spacing,software version,filename,acquisition date,acquisition time, image time,single data channel width (mm),total collimation(mm)";
	
		ImageProcessor ip = imp.getProcessor();
		String fileinfo = (new Info()).getImageInfo(imp, ip);
		// Only the first line of the Info text is kept; it fills the filename column.
		fileinfo = fileinfo.split("\n")[0];
		
		output = output + "";
		output = output + getTag("0020,1041", ip) + ","; // z position
		output = output + getTag("0018,1151", ip) + ","; // mA
		output = output + getTag("0018,0060", ip) + ","; // kVp
		output = output + getTag("0018,0050", ip) + ","; // Slice Thickness
		output = output + getTag("0018,9311", ip); // Pitch
		output = output + ",\"" + getTag("0018,1160", ip) + "\""; // Filter Type
		output = output + ",\"" + getTag("0018,1210", ip) + "\""; // Convolution Type (Kernel)
		output = output + ",\"" + getTag("0018,1030", ip) + "\""; //Protocol Name
		output = output + "," + getTag("0020,0010", ip); // Study ID
		output = output + "," + getTag("0020,0011", ip); // Series Number
		output = output + "," + getTag("0020,0012", ip); // Acquisition Number
		output = output + "," + getTag("0020,0013", ip); // Image number
		output = output + "," + getTag("0018,1150", ip); // Exposure Time
		getTag("0018,1152", ip);
		output = output + "," + getTag("0018,1190", ip); // Focal Spot
		output = output + ",\"" + getTag("0018,0022", ip) + "\""; // Scan Options
		output = output + ",\"" + getTag("0008,0008", ip) + "\""; // Image Type
		output = output + "," + getTag("0018,1170", ip); // Generator Power
		output = output + "," + getTag("0018,1120", ip); // Gantry Tilt
		output = output + ",\"" + getTag("0008,0070", ip) + "\""; //Manufacturer
		output = output + ",\"" + getTag("0008,1090", ip) + "\""; //Manufacturer's Model Name 
		output = output + ",\"" + getTag("0008,1010", ip) + "\""; //Station Name
		output = output + ",\"" + getTag("0010,0010", ip) + "\""; //Patient Name
		output = output + "," + getTag("0018,0088", ip); //Spacing Between Slices
		output = output + "," + getTag("0018,0090", ip); //Data Collection Diameter
		output = output + "," + getTag("0018,1100", ip); //Reconstruction Diameter
		output = output + "," + getTag("0028,0030", ip); //Pixel Spacing
		output = output + ",\"" + getTag("0018,1020", ip) + "\""; //Software Version
		output = output + ",\"" + fileinfo + "\""; // Filename
		output = output + ",\"" + getTag("0008,0022", ip) + "\""; // Acquisition Date
		output = output + "," + getTag("0008,0032", ip); // Acquisition Time
		output = output + "," + getTag("0008,0033", ip); // Image Time
		output = output + "," + getTag("0018,9306", ip); // Single Collimation Width
		output = output + "," + getTag("0018,9307", ip); // Total Collimation Width
		
		return output;
	}
	/**
	 * A centred moving average over a window of 2*width+1 samples. Both ends are padded with
	 * copies of the first and last values, so the output keeps its length and the edges are not
	 * pulled toward zero. Example: width 1 and [2,4,6] give padding [2,2,4,6,6] and output [8/3,
	 * 4, 16/3].
	 */
	public double[] moving_average(double[] arr, int width) {
		double[] output = new double[arr.length];
		double[] padarray = new double[arr.length + 2 * width];
		for (int i = 0; i < arr.length; i++) {
			padarray[i + width] = arr[i];
		}
		for( int i = 0; i < width; i++ ){
			padarray[ i ] = arr[0];
			padarray[ padarray.length - 1 - i ] = arr[arr.length-1];
		}
		for (int i = 0; i < arr.length; i++) {
			output[i] = arr[i];
			for (int j = 1; j <= width; j++) {
		        output[i] = output[i] + padarray[i + j + width] + padarray[i - j + width];
			}
			output[i] = output[i] / (2.0 * width + 1.0);
		}
		return output;
	}
	double PixelWidth(){
		return imp.getCalibration().pixelWidth;
	}
	double PixelHeight(){
		return imp.getCalibration().pixelHeight;
	}
	String PixelUnits(){
		return imp.getCalibration().getUnits();
	}
	/**
	 * Scans from start for the first sample at or above value, then for the first sample after it
	 * that is below value. Each crossing is found by linear interpolation against the previous
	 * sample. Example with positions 0..4, arr [0,10,20,10,0] and value 15: the rise is at 1.5 and
	 * the fall at 2.5.
	 */
	double[] getposition(double[] posarr, double[] arr, int start, double value){
		double[] poss = new double[2];
		int firstaboveindex = -1;
		int lastbelowindex = -1;
		for(int i = start; i<arr.length; i++){
			if(arr[i] >= value){
				if(firstaboveindex < 0)
					firstaboveindex = i;
			}else{
				if(firstaboveindex >= 0){
					if(arr[i] <= value){
						if(lastbelowindex < 0)
							lastbelowindex = i;
					}
				}
			}
		}
		double FirstPosition, LastPosition;
		FirstPosition = LastPosition = 0;
		// If the profile never falls back below value, the right crossing is the last position; if
		// it never reaches value, the left crossing is the first position.
		if( lastbelowindex < 0 ) lastbelowindex = arr.length - 1;
		if( firstaboveindex < 0 ) firstaboveindex = 0;
		if( (arr[firstaboveindex] > value) && (firstaboveindex > 0) ){
			// When start is 0, the sample before firstaboveindex is below value, so this
			// denominator cannot be zero.
			double slope = (posarr[ firstaboveindex ] - posarr[ firstaboveindex - 1]) / (arr[firstaboveindex] - arr[firstaboveindex-1]);
			double yint = posarr[ firstaboveindex ] - slope * arr[firstaboveindex];
			FirstPosition = slope * value + yint;
		}else
			FirstPosition = posarr[firstaboveindex];
		poss[0] = FirstPosition;
		boolean usedslope = false;
		if( (arr[lastbelowindex] < value) && (lastbelowindex>0) && (lastbelowindex < arr.length) ){
			// Every sample between the two indices is at or above value, so arr[lastbelowindex-1]
			// differs from arr[lastbelowindex].
			double slope = (posarr[ lastbelowindex ] - posarr[ lastbelowindex - 1]) / (arr[lastbelowindex] - arr[lastbelowindex-1]);
			double yint = posarr[ lastbelowindex ] - slope * arr[lastbelowindex];
			LastPosition = slope * value + yint;
			usedslope = true;
		}else
			LastPosition = posarr[lastbelowindex];
		poss[1] = LastPosition;
		return poss;
	}
	/**
	 * An index-based variant of the search above, with results in sample units rather than
	 * calibrated positions.
	 */
	double[] getposition(double[] arr, int start, double value){
		double[] poss = new double[2];
		int firstaboveindex = -1;
		int lastbelowindex = -1;
		for(int i = start; i<arr.length; i++){
			if(arr[i] >= value){
				if(firstaboveindex < 0)
					firstaboveindex = i;
			}else{
				if(firstaboveindex >= 0){
					if(arr[i] <= value){
						if(lastbelowindex < 0)
							lastbelowindex = i;
					}
				}
			}
		}
		// Returns -1 for both ends when no rise or no following fall is found.
		if( firstaboveindex<0 | lastbelowindex<0 ){ poss[0] = -1; poss[1] = -1; return poss; }
		
		double FirstPosition, LastPosition;
				FirstPosition = LastPosition = 0;
				double slope = 0;
				double yint = 0;
				if( arr[firstaboveindex] > value ){
					double firstslope;
					if( firstaboveindex > 0 ){
						firstslope = -1.0 / (arr[firstaboveindex-1] - arr[firstaboveindex]);
					}else{
						firstslope = -1.0 / (-1000 - arr[firstaboveindex]);
					}
					double firstyint = firstaboveindex - firstslope * arr[firstaboveindex];
					FirstPosition = firstslope * value + firstyint;
				}else
					FirstPosition = firstaboveindex;
				boolean usedslope = false;
				if( arr[lastbelowindex] > arr[firstaboveindex] ){
					if( lastbelowindex < arr.length - 1 ){
						slope = 1.0 / (arr[lastbelowindex+1] - arr[lastbelowindex]);
						yint = lastbelowindex - slope * arr[lastbelowindex];
					}else{
						slope = 1.0 / (-1000 - arr[lastbelowindex]);
						yint = lastbelowindex - slope * arr[lastbelowindex];
					}
					usedslope = true;
				}else if( arr[lastbelowindex] < arr[firstaboveindex] ){
					slope = 1.0 / ( arr[lastbelowindex] - arr[lastbelowindex-1]);
					yint = lastbelowindex - slope * arr[lastbelowindex];
					usedslope = true;
				}
				if(! usedslope ){
					LastPosition = slope * arr[firstaboveindex] + yint;
				}else{
					LastPosition = lastbelowindex;
				}
		
		poss[0] = FirstPosition;
		poss[1] = LastPosition;
		return poss;
	}
	double thickness(boolean showPlot){
		Roi whole = imp.getRoi();
		Rectangle bounds = whole.getBounds();
		
		double[] arr;
		// A line selection is profiled along the line. For a rectangle, the profile runs along the
		// longer side and is averaged across the shorter one.
		if( whole.isLine() ){
			ProfilePlot Profile = new ProfilePlot(imp, false);
			arr = Profile.getProfile();
		}else{
			IJ.log( "" + bounds.width + "," + bounds.height );
			boolean vertical = false;
			if( bounds.height > bounds.width ) vertical = true; else vertical = false;
			ProfilePlot Profile = new ProfilePlot(imp, vertical);
			arr = Profile.getProfile();
		}
		// Three-point smoothing reduces pixel noise before thresholding.
		arr = moving_average( arr, 1 );
		double[] xarr = new double[arr.length];
		// PixelHeight is also used for horizontal profiles; calibrateImage sets width and height
		// to the same spacing.
		for(int i =0; i<arr.length; i++) xarr[ i ] = PixelHeight() * i;
		double maxval = max(arr);
		// The baseline is the mean of the first four smoothed samples, so the profile needs at
		// least four samples. Example: baseline 100 and maximum 300 give a threshold of 200.
		double basemax = (arr[0]+arr[1]+arr[2]+arr[3])/4.0;
		double[] poss = getposition(xarr, arr, 0, basemax + (maxval - basemax)/2.0);
		// The width is in calibrated units, which are pixels when the spacing tag is absent.
		double len = poss[1] - poss[0];
		if(showPlot){
			float[] fxarr = new float[arr.length];
			float[] farr = new float[arr.length];
			for(int i =0; i<arr.length; i++){ fxarr[ i ] = (float)xarr[ i ]; farr[i] = (float)arr[i];}
			float[] fposarr = new float[2];
			fposarr[0] = (float)poss[0];
			fposarr[1] = (float)poss[1];
			float[] fposyarr = new float[2];
			fposyarr[0] = (float)(basemax + (maxval - basemax)/2.0d);
			fposyarr[1] = (float)(basemax + (maxval - basemax)/2.0d);
			// The plot marks the two crossings in red at threshold height, with the y range
			// extended 15% above the maximum.
			PlotWindow.noGridLines = true; // draw only axis tick marks
			Plot aplot = new Plot("Imaged slice thickness", "Position (mm)", "Grayscale", fxarr, farr);
			aplot.setLimits(fxarr[0],fxarr[arr.length-1],0,maxval*1.15);
			aplot.setLineWidth(1);
			aplot.setColor(Color.red);
			aplot.addPoints(fposarr,fposyarr,2);
			aplot.setColor(Color.black);
			aplot.show();
		}
		return len;
	}
	/**
	 * Throws on an empty array, since x[0] is read first.
	 */
	double max(double[] x){
		double max = x[0];
		for(int i = 0; i<x.length; i++){
			if( x[i] > max )
				max = x[i];
		}
		return max;
	}
	/**
	 * Builds a straight-line calibration from the rescale intercept and slope tags. A missing tag
	 * reads as 0.
	 */
	public void calibrateImage(){
		Calibration cal = imp.getCalibration();
		int representation = (int)getNumericTag("0028,0103",imp.getProcessor());
		double[] coeff = new double[2];
		// A pixel representation of 1 means signed data, so 32768 is subtracted from the
		// intercept. Example: an intercept of -1024 becomes -33792.
		if( representation == 1 ) {
			// this is signed short data
			coeff[0] = -32768.0 + getNumericTag("0028,1052",imp.getProcessor());
			IJ.log("Detected Signed Short pixel data!");
		}else{
			coeff[0] = getNumericTag("0028,1052",imp.getProcessor());
		}
		coeff[1] = getNumericTag("0028,1053",imp.getProcessor());
		// Only the first pixel-spacing value is kept; getNumericTag cuts at the backslash.
		double psize = getNumericTag("0028,0030",imp.getProcessor());
		// fall back to a unit slope when no rescale slope is present
		if( coeff[1]==0){
			coeff[1] = 1;
		}
		cal.setFunction(Calibration.STRAIGHT_LINE, coeff, "CTnos");
		// adjust image scaling
		if( psize != 0 ){
			cal.pixelWidth = psize;
			cal.pixelHeight = psize;
		}else{
			cal.pixelWidth = 1;
			cal.pixelHeight = 1;
		}
		imp.setCalibration(cal);
	}
	/**
	 * Parses after trimming. Text that cannot be parsed yields positive infinity rather than an
	 * exception, and both outcomes are printed to standard output.
	 */
	public double ConvertStringToDouble(String stringDouble){
        
        // Get the double primitive value from the string
        double d = 0;
        try {
        	d = Double.valueOf( stringDouble.trim() ).doubleValue();
			
			// Here we will display the double value
			System.out.println("double d = " +d);
		} catch (NumberFormatException e) {
		    // Print out the exception that occurred
		    System.out.println("NumberFormatException: "+e.getMessage());
		    d = java.lang.Double.POSITIVE_INFINITY;
		}
        return d;
    }
	/**
	 * Takes the first occurrence of key anywhere in the Info text, then the first colon after it.
	 * It returns everything from that colon up to the next newline, untrimmed. It returns an empty
	 * string when the key or colon is absent.
	 */
	public String getTag(String key, ImageProcessor ip){
		// The full image info is regenerated on every call, so each tag lookup repeats that work.
		String fileinfo = (new Info()).getImageInfo(imp, ip);
		int strindex;
		strindex = fileinfo.indexOf( key );
		if( strindex == -1)
			return "";
		strindex = fileinfo.indexOf(":", strindex);
		if( strindex == -1 )
			return "";
		String retval = fileinfo.substring(strindex+1,fileinfo.indexOf("\n",strindex));
		return retval;
	}
	public double getNumericTag(String key, ImageProcessor ip){
		double value = 0;
		String sval = getTag(key, ip);
		// An absent tag yields 0; calibrateImage relies on this for its fallbacks.
		if( "".equals(sval) )
			return value;
		int slashpos = sval.indexOf("\\");
		// A multi-valued tag such as "0.5\0.5" is reduced to its first value, "0.5".
		if( slashpos > 0 ){
			sval = sval.substring(0,slashpos);
		}
		value = ConvertStringToDouble(sval);
		return value;
	}
}
