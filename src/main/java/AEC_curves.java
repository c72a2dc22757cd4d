/*
 * ImageJ filter that writes one CSV-style log row per stack slice, built from header fields read
 * out of the image info text. When an ROI is present at the start of run, each slice's rescale
 * tags are first loaded into the image calibration, then the mean, population standard deviation
 * and standard error of the ROI pixels, plus the ROI bounds, are added to the row. getTag finds a
 * field by its group,element key in Info text; getNumericTag turns it into a number. setup must
 * store the image first, since every other method reads it.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.filter.Info;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

public class AEC_curves implements PlugInFilter {
	/**
	 * Set by setup, which ImageJ calls before run.
	 */
	ImagePlus imp;
	int outputrounding = 2;

	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		return DOES_ALL;
	}

	public void run(ImageProcessor ip) {
	  
		int stackSize = imp.getStackSize();
		Roi roi = imp.getRoi();

		if (roi!= null) {
			// The ROI is read once here, so the header and every data row use the same column
			// layout for the whole run.
			IJ.log ("" + ctHeaderInfo(true) +",mean,stdev,stderr,roi top left x (pixels), roi top left y (pixels), roi width (pixels), roi height (pixels),");
		} else {
			IJ.log ("" + ctHeaderInfo(true) );
			
		}
		for (int z=0; z<stackSize; z++) {
			// Slices are 1-based. The slice must be selected before reading tags or the processor,
			// so both come from the current slice.
			imp.setSlice(z+1);

		
			String zInfo = ctHeaderInfo(false);
			double mean, stdev, stderr;
			
			if (roi!= null) {
				// Perform Hounsfield calibration
				calibrateImage();
				mean =  mean();
				stdev = stdev(mean);
				stderr = stderr(stdev);  

				Rectangle r = imp.getRoi().getBounds();
				IJ.log (zInfo + ',' + mean + "," + stdev + "," + stderr + "," + r.x + "," + r.y  + "," + r.width + "," + r.height);
			} else {
				IJ.log ("" + zInfo);
			}

		}
	}

	/**
	 * Scans the ROI's bounding rectangle and keeps only points the ROI contains. For example, four
	 * pixels 10, 20, 30, 40 give sum 100, count 4, mean 25. An ROI containing no points gives 0/0,
	 * which is NaN.
	 */
	double mean() {
		Roi roi = imp.getRoi();
		Rectangle r = roi.getBounds();
		ImageProcessor ip = imp.getProcessor();
		double sum=0;
		int count=0;
		for (int x=r.x; x<r.x+r.width;x++)
			for (int y=r.y; y<r.y+r.height;y++)
				if (roi.contains(x,y)) {
					sum += ip.getPixelValue(x,y);
					count++;
				}
		return sum / count; 
	}

	double stdev() {
		double mean = mean();
		Roi roi = imp.getRoi();
		Rectangle r = roi.getBounds();
		ImageProcessor ip = imp.getProcessor();
		double variance =0.0;

		double sum=0;
		int count=0;
		for (int x=r.x; x<r.x+r.width;x++)
			for (int y=r.y; y<r.y+r.height;y++)
				if (roi.contains(x,y)) {
					sum += ( (mean-ip.getPixelValue(x,y)) *
							(mean-ip.getPixelValue(x,y)) ); 
					count++;
				}

		variance = sum/count;
		return Math.sqrt(variance);
	}

	/**
	 * Divides by count, not count-1, so this is the population deviation. For 10, 20, 30, 40 with
	 * mean 25: squared differences 225+25+25+225 = 500, /4 = 125, sqrt ≈ 11.18.
	 */
	double stdev(double mean) {
		Roi roi = imp.getRoi();
		Rectangle r = roi.getBounds();
		ImageProcessor ip = imp.getProcessor();
		double variance =0.0;

		double sum=0;
		int count=0;
		for (int x=r.x; x<r.x+r.width;x++)
			for (int y=r.y; y<r.y+r.height;y++)
				if (roi.contains(x,y)) {
					sum += ( (mean-ip.getPixelValue(x,y)) *
							(mean-ip.getPixelValue(x,y)) ); 
					count++;
				}

		variance = sum/count;
		return Math.sqrt(variance);
	}

	/**
	 * Recounts the contained points and returns stdev/sqrt(n). For the four-pixel example this is
	 * 11.18/2 ≈ 5.59.
	 */
	double stderr(double stdev) {
		Roi roi = imp.getRoi();
		Rectangle r = roi.getBounds();
		ImageProcessor ip = imp.getProcessor();
		int count =0;

		for (int x=r.x; x<r.x+r.width;x++)
			for (int y=r.y; y<r.y+r.height;y++)
				if (roi.contains(x,y)) {
					count++;
				}

		return stdev/Math.sqrt(count); 
	}


	public void calibrateImage() {
		Calibration cal = imp.getCalibration();
		int pixelRepresentation = (int)getNumericTag("0028,0103", imp.getProcessor());
		double[] coefficients = new double[2];
		// A pixel representation of 1 is stored by ImageJ offset by 32768, so the intercept tag is
		// taken 32768 lower.
		if (pixelRepresentation == 1) {
			coefficients[0] = -32768.0 + getNumericTag("0028,1052", imp.getProcessor());
		}
		else {
			coefficients[0] = getNumericTag("0028,1052", imp.getProcessor());
		}
		coefficients[1] = getNumericTag("0028,1053", imp.getProcessor());
		// Only the text before the first backslash is parsed, so the first spacing value is used
		// for both width and height.
		double spacing = getNumericTag("0028,0030", imp.getProcessor());
		// Missing tags read as 0. A zero slope would map every pixel to the intercept, so the slope
		// falls back to 1.
		if (coefficients[1] == 0) { 
			coefficients[1] = 1;
		}
		// STRAIGHT_LINE maps a raw value v to coefficients[0] + coefficients[1]*v. For example,
		// intercept -1024 and slope 1 map a raw 1024 to 0.
		cal.setFunction(Calibration.STRAIGHT_LINE, coefficients, "CTnos");
		if (spacing != 0) {
			cal.pixelWidth = spacing;
			cal.pixelHeight = spacing;
		} else {
			cal.pixelWidth = 1.0;
			cal.pixelHeight = 1.0;
		}
		imp.setCalibration(cal);
	} // calibrateImage()
	 
  /**
   * When firstLine is true, this returns the fixed header. Its column order must match the
   * concatenation in the else branch.
   */
  public String ctHeaderInfo(boolean firstLine) {
	String ctInfo;
	 
		if (firstLine) {
			ctInfo = " z position,mA,kVp,slice thickness,pitch,filter,kernel,protocol name,studyID,seriesNo,acquisitionNo,Image number,exposure time,focal spot,scan options,image type,generator power,tilt,manufacturer,model,station name,patient name,spacing between slices,data collection diameter,reconstruction diameter,pixel spacing,software version,filename,acquisition date,acquisition time, image time,single data channel width (mm),total collimation(mm)";
		} else {
			ImageProcessor ip = imp.getProcessor();
			Info info = new Info();
			String info_copy = info.getImageInfo(imp, ip);
		   	// The first line of the info text fills the filename column.
		   	String firstline = info_copy.split("\n")[0];
			String kvp = getTag("0018,0060", ip);
			String tubeCurrent = getTag("0018,1151", ip);
			String thickness = getTag("0018,0050", ip);
			String filterType = getTag("0018,1160", ip);
			String kernel = getTag("0018,1210", ip);
			String studyID = getTag("0020,0010", ip);
			String seriesNo = getTag("0020,0011", ip);
			String acquisitionNo = getTag("0020,0012", ip);
			String imageNo = getTag("0020,0013", ip);
			String exposureTime = getTag("0018,1150", ip);
			String zPosition = getTag("0020,1041", ip);
			String exposure = getTag("0018,1152", ip);
			String focalSpot = getTag("0018,1190", ip);
			String manufacturer = getTag("0008,0070", ip);
			String model = getTag("0008,1090", ip);
			String stationname = getTag("0008,1010", ip);
			String patientName = getTag("0010,0010", ip);
			String spacingBetweenSlices = getTag("0018,0088", ip);
			String dataCollectionDiameter = getTag("0018,0090", ip );
			String reconstructionDiameter = getTag("0018,1100", ip );
			String pixelSpacing = getTag("0028,0030", ip );
			String softwareversion = getTag("0018,1020", ip);
			String scanProtocolName = getTag("0018,1030", ip);
			String tiltAngle = getTag("0018,1120", ip);
			String generatorPower = getTag("0018,1170", ip);
			String scanOptions = getTag("0018,0022", ip);
			String imageType = getTag("0008,0008", ip);
			String acquisitionDate = getTag("0008,0022", ip);
			String pitch = getTag("0018,9311", ip);
			String acquisitionTime = getTag("0008,0032", ip);
			String imageTime = getTag("0008,0033", ip);
			String totalcollimation = getTag("0018,9307", ip);
			String singledatachannelwidth = getTag("0018,9306", ip);

			// Free-text fields are wrapped in double quotes so commas inside them do not split
			// columns.
			ctInfo = 
			zPosition + ","
					+ tubeCurrent + ","
					+ kvp + ","
					+ thickness + ","
					+ pitch + ","
					+ "\"" + filterType + "\""+ ","
					+ "\"" + kernel + "\""+ ","
					+ "\"" + scanProtocolName + "\"" + ","
					+ studyID + ","
					+ seriesNo + ","
					+ acquisitionNo + ","
					+ imageNo + ","
					+ exposureTime + ","
					+ focalSpot + ","
					+ "\"" + scanOptions + "\"" + ","
					+ "\"" + imageType + "\"" + ","
					+ generatorPower + ","
					+ tiltAngle + ","
					+ "\"" + manufacturer + "\"" + ","
					+ "\"" + model + "\"" + ","
					+ "\"" + stationname + "\"" + ","
					+ "\"" + patientName + "\"" + ","
					+ spacingBetweenSlices + ","
					+ dataCollectionDiameter + ","
					+ reconstructionDiameter + ","
					+ pixelSpacing + ","
					+ "\"" + softwareversion + "\"" + ","
					+ "\"" + firstline + "\"" + ","
					+ "\"" + acquisitionDate + "\"" + ","
					+ acquisitionTime + ","
					+ imageTime
					+","+singledatachannelwidth
					+","+totalcollimation
					;
		}
		return ctInfo;
	}	
  
  
  public double ConvertStringToDouble (String stringIn) {
  	  try{
  	    // Leading and trailing spaces are trimmed before parsing. Each call prints to standard
  	    // output. Unparseable text yields positive infinity rather than an exception.
  	    double double_value = Double.valueOf(stringIn.trim()).doubleValue();
  	     System.out.println("double d = " + double_value);
  	     return double_value;
  	  } catch(NumberFormatException e){
  	     System.out.println("NumberFormatException: " + e.getMessage());
  	     return Double.POSITIVE_INFINITY;
  	  }
  }


  /** Returns the specified element from the image description. */
  	public String getTag(String tag, ImageProcessor ip) {
  		// The whole info text is regenerated on each lookup, so one data row rebuilds it once per
  		// field.
  		String info = new Info().getImageInfo(imp, ip);
  		// This is the first occurrence of the key anywhere in the text.
  		int index1 = info.indexOf(tag);
  		if (index1==-1)
  			return "";
  		int index2 = info.indexOf(":", index1);
  		if (index2==-1)
  			return "";
  		// The value runs from just after the first colon following the key up to the next newline,
  		// leading space included.
  		String s = info.substring(index2+1, info.indexOf("\n", index2));
  		return s;
  	}

  	/** Returns the numeric value of the specified element, or 0 if it is absent. */
  	public double getNumericTag(String tag, ImageProcessor ip) {
  		String s = getTag(tag, ip);
  		if (s=="")
  			return 0.0;
  		int l=0;
  		// Multi-valued fields are backslash-separated, and only the first value is kept. Because
  		// the test uses > 0, a backslash at position 0 is left in place.
  		if (((l=s.indexOf("\\")) > 0)) {
  			s = s.substring(0, l);
  		}
  		return ConvertStringToDouble(s);
  	}
        
    
	
}
