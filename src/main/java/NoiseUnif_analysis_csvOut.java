/*
 * Measures CT noise and uniformity on every slice of a stack and writes one CSV-style row per
 * slice to the ImageJ log. For each slice, run recalibrates the pixels from the DICOM rescale tags
 * and finds the phantom centre from smoothed band profiles cut at -800 (getCatphanCentre,
 * getposition, moving_average). It then classifies the phantom by its measured width and passes
 * the centre to NormROI or CatphanROI. Those methods measure five squares through mean and stdev
 * and store their results in the shared noise, uniformity and centreMean fields. run joins these
 * with the DICOM values that ctHeaderInfo gathers through getTag.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.ProfilePlot;
import ij.measure.Calibration;
import ij.plugin.filter.Info;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

// Calculates uniformity and noise for CT phantom images (Catphan or Norm phantom)
public class NoiseUnif_analysis_csvOut implements PlugInFilter {
	/**
	 * Image set by setup; every measurement reads its current slice, calibration and ROI.
	 */
	ImagePlus imp;
	
	/**
	 * Per-slice results, reset to "Not found" at the start of each slice and filled in by the ROI
	 * methods; phantom holds the classification label.
	 */
	String noise, uniformity, phantom;
	/**
	 * Mean of the central square from the latest NormROI or CatphanROI call, written into the last
	 * CSV column.
	 */
	double centreMean;

	/**
	 * DOES_ALL accepts any image type; without DOES_STACKS ImageJ calls run once, so run walks the
	 * slices itself.
	 */
	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		return DOES_ALL;
	}

	public void run(ImageProcessor ip) {
		 // versionLessThan returns true on an older ImageJ, in which case nothing is measured or
		 // logged.
		 if (!IJ.versionLessThan("1.44p")){
		   String metaData = "";
		   int slices = imp.getStackSize();
		   // The header-only call returns just the column names; each per-slice row logged below
		   // must keep the same column order.
		   metaData = ctHeaderInfo(true);
		   
		  IJ.log("Uniformity & noise,noise IPEM32,uniformity IPEM32,Phantom,"+metaData+",mean pixel value in central r.o.i.");
		   // ImageJ stack slices are numbered from 1.
		   for (int i = 1; i<= slices; i++) {
			    // Reset so that a slice where a step sets no value reports "Not found" rather than
			    // the previous slice's result.
			    noise="Not found";
			    uniformity="Not found";
			    phantom="Not found";
				imp.setSlice(i);
		   		metaData="";
		   		metaData = ctHeaderInfo(false);
				// Must run before getCatphanCentre and the profiles, because the -800 threshold
				// and all region statistics work on the calibrated values and the pixel size set
				// here.
				calibrateImage();
				int width = ip.getWidth();
				int height = ip.getHeight();
				double position[] = new double[2];
				// Centre in pixels; it can be a fractional centroid when the partial-view
				// correction runs, hence the rounding.
				position = getCatphanCentre();
		        int x0 = (int) Math.round(position[0]);
				int y0 = (int) Math.round(position[1]);
				double profile[] = new double[width];
			
				double posx[] = new double[2];
				double posy[] = new double[2];
				double phantomWidth;
				double phantomHeight;
				
				// Repeats the horizontal edge search of getCatphanCentre, without its clamping, to
				// get the phantom width in mm from a 100-row band through the image middle,
				// smoothed before thresholding. If no edge is found both positions are -1, the
				// width is 0 and the slice falls into the Catphan branch.
				IJ.makeRectangle(0,Math.round(height/2)-50,width,100);
				ProfilePlot widthProfile = new ProfilePlot(imp, false);
				profile = widthProfile.getProfile();
				profile = moving_average(profile, 4);
				posx = getposition(profile, 0, -800);
				phantomWidth = (posx[1]-posx[0])*PixelWidth();
							
				// A vertical band 100 pixels wide, centred on x0, gives the profile used for the
				// height.
				IJ.makeRectangle(x0-50,0,100,height);
				ProfilePlot heightProfile = new ProfilePlot(imp, true);
				profile = heightProfile.getProfile();
				profile = moving_average(profile, 4);
				posy = getposition(profile, 0, -800);
				phantomHeight = (posy[1]-posy[0])*PixelHeight();
				
				
				
				// A width of 350 mm or more is treated as the Norm phantom; below that, 220 mm
				// separates "Catphan and Annulus" from "Catphan".
				if (phantomWidth >= 350){
					// When the height exceeds 336 mm by more than 1% (339.36 mm), the centre is
					// moved up by 5 pixels plus the excess in pixels; e.g. a 350 mm height at 0.7
					// mm pixels moves y0 up by 5 + 20 = 25.
					if (phantomHeight >= 336*1.01){
						y0 = y0  - 5 -(int)Math.round((phantomHeight  - 336)/PixelHeight());
					}
					// IQworks squares are measured before NormROI draws its outlines into the pixels.
					NormIQworks();
					NormROI( x0,  y0) ;
					phantom = "Norm";

				} else {
				    if (phantomWidth >=220){
						phantom = "Catphan and Annulus";
						
					} else phantom =  "Catphan" ;
						
					CatphanROI( x0,  y0);						
					// Leaves a 10 mm square selection around the centre once the Catphan
					// measurement is done.
					IJ.makeRectangle(x0-(int)Math.round(5/PixelWidth()),y0-(int)Math.round(5/PixelHeight()),(int)Math.round(10/PixelHeight()),(int)Math.round(10/PixelHeight()));
				
				} //else Catphan
				// Field order matches the header row: result columns, phantom label, DICOM fields,
				// then the central mean.
				IJ.log("Uniformity & noise,"+noise+","+uniformity+","+phantom+","+metaData+","+centreMean);
				
			} //for all images
		}//if versionLessThan Imagej.
	} 
	 
	/**
	 * With headersOnly true, returns the CSV column names; otherwise returns the matching values
	 * for the current slice, read one tag at a time through getTag.
	 */
	public String  ctHeaderInfo(boolean headersOnly) {

		ImageProcessor ip ;
		String s="";
		if (headersOnly){
			s = " z position,mA,kVp,slice thickness,pitch,filter,kernel,protocol name,studyID,seriesNo,acquisitionNo,Image number,exposure time,focal spot,scan options,image type,generator power,tilt,manufacturer,model,station name,patient name,spacing between slices,data collection diameter,reconstruction diameter,pixel spacing,software version,filename,acquisition date,acquisition time, image time,single data channel width (mm),total collimation(mm)";
		} else {
			ip = imp.getProcessor();
			Info imageInfo = new Info();
			String planeInfo= imageInfo.getImageInfo(imp, ip);
			// Only headers[0], the first line of the info text, is used, in the filename column.
			String headers[] = planeInfo.split("\n");
		
			String kVp ="";
			String mA ="";
			String slice_thickness ="";
			String filter ="";
			String kernel ="";
			String studyID ="";
			String seriesNo ="";
			String acquisitionNo ="";
			String imageNo ="";
			String exposureTime ="";
			String zPosition ="";
			String mAs ="";
			String focalSpot ="";
			String manufacturer ="";
			String model ="";
			String stationName ="";
			String patientName ="";
			String sliceSpacing ="";
			String dataCollectionDiameter ="";
			String reconstructionDiameter ="";
			String pixelSpacing="";
			String softwareVersions="";
			String protocol="";
			String tilt="";
			String generatorPower="";
			String scanOptions="";
			String imageType="";
			String acquisitionDate="";
			String pitch="";
			String acquisitionTime="";
			String imageTime="";
			String totalCollimation="";
			String singleDataChannelWidth="";
			
			// Each getTag call rebuilds the whole info text and searches it for the group,element
			// string.
			kVp = getTag("0018,0060",ip);			
			mA =getTag("0018,1151",ip);
			slice_thickness = getTag("0018,0050",ip);
			filter = getTag("0018,1160",ip);
			kernel = getTag("0018,1210",ip);
			studyID = getTag("0020,0010",ip);
			seriesNo = getTag("0020,0011",ip);
			acquisitionNo = getTag("0020,0012",ip);
			imageNo = getTag("0020,0013",ip);
			exposureTime = getTag("0018,1150",ip);
			zPosition = getTag("0020,1041",ip);
			mAs = getTag("0018,1152",ip);
			focalSpot = getTag("0018,1190",ip);
			manufacturer = getTag("0008,0070",ip);
			model = getTag("0008,1090",ip);
			stationName = getTag("0008,1010",ip);
			patientName = getTag("0010,0010",ip);
			sliceSpacing = getTag("0018,0088",ip);
			dataCollectionDiameter = getTag("0018,0090",ip);
			reconstructionDiameter = getTag("0018,1100",ip);
			pixelSpacing= getTag("0028,0030",ip);
			softwareVersions= getTag("0018,1020",ip);
			protocol= getTag("0018,1030",ip);
			tilt= getTag("0018,1120",ip);
			generatorPower= getTag("0018,1170",ip);
			scanOptions=getTag("0018,0022",ip);
			imageType=getTag("0008,0008",ip);
			acquisitionDate= getTag("0008,0022",ip);
			pitch= getTag("0018,9311",ip);
			acquisitionTime= getTag("0008,0032",ip);
			imageTime  = getTag("0008,0033",ip);
			totalCollimation  = getTag("0018,9307",ip);
			singleDataChannelWidth = getTag("0018,9306",ip);
			
			// Free-text fields are wrapped in double quotes so that commas inside them do not
			// split CSV columns; values must stay in the same order as the header string above.
			s = zPosition + "," + mA +","+ kVp +","+slice_thickness+","+pitch+","+"\"" + filter+"\","+"\"" +kernel+"\","+"\"" + protocol +"\","+	studyID+","+seriesNo+","+acquisitionNo+","+imageNo+","+exposureTime+","+focalSpot +","+"\"" + scanOptions +"\","+"\"" + imageType + "\","+ generatorPower+","+tilt+","+"\"" + manufacturer+		  "\","+"\""+model+              "\","+"\"" + stationName  +           "\","+"\"" +patientName  +           "\","+ sliceSpacing+","+ dataCollectionDiameter+","+ reconstructionDiameter+","+				pixelSpacing +","+"\""+softwareVersions+"\""+","+"\""+headers[0]+"\""+","+"\""+acquisitionDate+	"\""+","+	acquisitionTime +","+	imageTime +","+	singleDataChannelWidth +","+	totalCollimation;
			
		}

	return s;

	}

	
	/**
	 * Pixel size in calibrated units, set by calibrateImage from the pixel spacing tag.
	 */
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
	  * Norm phantom: measures five 10 mm squares, one at the centre, two 111 mm above and below it
	  * and two 146 mm left and right of it, and outlines each square into the pixel data.
	  */
	 void NormROI(int x0, int y0) {
		double stdevCentral, stdevNorth, stdevEast, stdevSouth, stdevWest;
		double meanCentral, meanNorth, meanEast, meanSouth, meanWest;
		ImageProcessor ip = imp.getProcessor();
		double xDimension = PixelWidth();
		double yDimension = PixelHeight();
		// Sizes and offsets in mm are rounded to whole pixels; e.g. at 0.7 mm pixels a square is
		// 14 pixels wide and the east offset is 209 pixels.
		int xWidth=(int)Math.round(10/xDimension);	// pixels
		int yWidth=(int)Math.round(10/yDimension);	// pixels
		int north = (int)Math.round(111/yDimension);
		int east =(int)Math.round(146/xDimension);
		int south = (int)Math.round(111/yDimension);
		int west =(int)Math.round(146/xDimension);
	
		// Each square is measured before drawRect writes its outline into the image, since the
		// outline lies inside the square's bounds and would otherwise enter its statistics.
		IJ.makeRectangle(x0 - xWidth/2, y0 - yWidth/2, xWidth, yWidth);
		stdevCentral = stdev();
		meanCentral  = mean();
		centreMean = meanCentral;
		ip.drawRect(x0 - xWidth/2, y0 - yWidth/2, xWidth, yWidth);

		String table =format("Centre",16)+format(ToString(meanCentral  ,2),16)+format(ToString(stdevCentral,2),16);
	
		IJ.makeRectangle(x0 - xWidth/2, y0 - yWidth/2- north, xWidth, yWidth);
		stdevNorth  = stdev();
		meanNorth   = mean();
		ip.drawRect(x0 - xWidth/2, y0 - yWidth/2- north, xWidth, yWidth);

		IJ.makeRectangle(x0 - xWidth/2+ east , y0 - yWidth/2, xWidth, yWidth);
		stdevEast   = stdev();
		meanEast    = mean();
		ip.drawRect(x0 - xWidth/2 +east , y0 - yWidth/2, xWidth, yWidth);

		IJ.makeRectangle(x0 - xWidth/2, y0 - yWidth/2 + south, xWidth, yWidth);
		stdevSouth  = stdev();
		meanSouth   = mean();
		ip.drawRect(x0 - xWidth/2, y0 - yWidth/2 + south, xWidth, yWidth);
	

		IJ.makeRectangle(x0 - xWidth/2- west , y0 - yWidth/2, xWidth, yWidth);
		stdevWest   = stdev();
		meanWest    = mean();
		ip.drawRect(x0 - xWidth/2-        west , y0 - yWidth/2,               xWidth, yWidth);

		table += format("West",16)+format(ToString(meanWest   ,2),16)+format(ToString(stdevWest,2),16);
		// Noise is the mean of the five standard deviations divided by 10 (sum over 50); e.g. five
		// values of 5.0 give 0.50.
		noise = ToString((stdevCentral+stdevNorth+stdevEast+stdevSouth+stdevWest)/50,2);
		// Uniformity is the central mean minus the mean of the four outer means, divided by 10;
		// e.g. a centre of 4 with outer means of 0 gives 0.40.
		uniformity = ToString( (((meanCentral-(meanNorth+meanEast+meanSouth+meanWest)/4))/10),2);
	}
		
	 /**
	  * Catphan: the same five-square scheme as NormROI, with every outer square 65 mm from the
	  * centre. Results are stored only when the check below passes; otherwise an error is logged
	  * and noise and uniformity keep "Not found".
	  */
	 void CatphanROI(int x0, int y0) {
		double stdevCentral, stdevNorth, stdevEast, stdevSouth, stdevWest;
		double meanCentral, meanNorth, meanEast, meanSouth, meanWest;
		ImageProcessor ip = imp.getProcessor();
		double xDimension = PixelWidth();
		double yDimension = PixelHeight();
		int xWidth=(int)Math.round(10/xDimension);	// pixels
		int yWidth=(int)Math.round(10/yDimension);	// pixels
		int north = (int)Math.round(65/yDimension);
		int east =(int)Math.round(65/xDimension);
		int south = (int)Math.round(65/yDimension);
		int west =(int)Math.round(65/xDimension);
		String table;
		
		IJ.makeRectangle(x0 - xWidth/2, y0 - yWidth/2, xWidth, yWidth);
		stdevCentral  = stdev();
		meanCentral  = mean();
		centreMean = meanCentral;
		ip.drawRect(x0 - xWidth/2, y0 - yWidth/2, xWidth, yWidth);

		table = format("Centre",16)+format(ToString(meanCentral  ,2),16)+format(ToString(stdevCentral ,2),16);
		
		IJ.makeRectangle(x0 - xWidth/2, y0 - yWidth/2- north, xWidth, yWidth);
		stdevNorth  = stdev();
		meanNorth   = mean();
		ip.drawRect(x0 - xWidth/2, y0 - yWidth/2- north, xWidth, yWidth);
		table = format("North",16)+format(ToString(meanNorth   ,2),16)+format(ToString(stdevNorth  ,2),16);

		IJ.makeRectangle(x0 - xWidth/2+ east, y0 - yWidth/2, xWidth, yWidth);
		stdevEast   = stdev();
		meanEast    = mean();
		ip.drawRect(x0 - xWidth/2 + east, y0 - yWidth/2, xWidth, yWidth);
		table = format("East",16)+format(ToString(meanEast   ,2),16)+format(ToString(stdevEast  ,2),16);

		IJ.makeRectangle(x0 - xWidth/2, y0 - yWidth/2 + south, xWidth, yWidth);
		stdevSouth  = stdev();
		meanSouth    = mean();
		ip.drawRect(x0 - xWidth/2, y0 - yWidth/2 + south, xWidth, yWidth);
		table = format("South",16)+format(ToString(meanSouth   ,2),16)+format(ToString(stdevSouth  ,2),16);

		IJ.makeRectangle(x0 - xWidth/2- west, y0 - yWidth/2, xWidth, yWidth);
		stdevWest   = stdev();
		meanWest    = mean();
		ip.drawRect(x0 - xWidth/2-     west, y0 - yWidth/2,           xWidth, yWidth);
		
		table = format("West",16)+format(ToString(meanWest   ,2),16)+format(ToString(stdevWest  ,2),16);
		
		if ( ( meanSouth >=-200)|( meanWest <=200)){
			noise = ToString((stdevCentral+stdevNorth+stdevEast+stdevSouth+stdevWest)/50,2);
			uniformity = ToString( (((meanCentral-(meanNorth+meanEast+meanSouth+meanWest)/4))/10),2);
		} else {
		   IJ.log("Error! - detected slice thickness sensitometry module not uniformity!");
		}
	}
	
	 /**
	  * Second Norm measurement, centred on the image centre rather than the detected phantom
	  * centre and using its own offsets (the east square also sits 0.98 mm higher). Squares are
	  * added to the ROI Manager instead of being drawn, and the results are only logged, not
	  * stored in fields.
	  */
	 void NormIQworks() {
		 int width = imp.getProcessor().getWidth();
		 int height = imp.getProcessor().getHeight();
		 int centreX = (int) Math.round(width/2.0);
		 int centreY = (int) Math.round(height/2.0);

		double stdevCentral, stdevNorth, stdevEast, stdevSouth, stdevWest;
		double meanCentral, meanNorth, meanEast, meanSouth, meanWest;
		double xDimension = PixelWidth();
		double yDimension = PixelHeight();
		int xWidth=(int)Math.round(10/xDimension);	// pixels
		int yWidth=(int)Math.round(10/yDimension);	// pixels
		int north = (int)Math.round(111.88/yDimension);
		int east =(int)Math.round(146.05/xDimension);
		int y_separation_from_centre =(int)Math.round(.98/yDimension);
		int south = (int)Math.round(127.5/yDimension);
		int west =(int)Math.round(161.68  /xDimension);
	
		String table;
		IJ.makeRectangle(centreX - xWidth/2, centreY - yWidth/2, xWidth, yWidth);
		stdevCentral = stdev();
		meanCentral  = mean();

		table =format("Centre",16)+format(ToString(meanCentral  ,2),16)+format(ToString(stdevCentral,2),16);
		// Adds the current rectangle to the ROI Manager through a macro call so that all squares
		// can be shown together at the end.
		IJ.runMacro("roiManager(\"Add\")",null);
		
		IJ.makeRectangle(centreX - xWidth/2, centreY - yWidth/2- north, xWidth, yWidth);
		stdevNorth  = stdev();
		meanNorth   = mean();

		table = format("North",16)+format(ToString(meanNorth   ,2),16)+format(ToString(stdevNorth  ,2),16);
		IJ.runMacro("roiManager(\"Add\")",null);

		IJ.makeRectangle(centreX -xWidth/2+ east , centreY -yWidth/2- y_separation_from_centre, xWidth, yWidth);
		stdevEast   = stdev();
		meanEast    = mean();
		

		table = format("East",16)+format(ToString(meanEast   ,2),16)+format(ToString(stdevEast  ,2),16);
		IJ.runMacro("roiManager(\"Add\")",null);

		IJ.makeRectangle(centreX -xWidth/2, centreY - yWidth/2 + south, xWidth, yWidth);
		stdevSouth  = stdev();
		meanSouth   = mean();

		table = format("South",16)+format(ToString(meanSouth   ,2),16)+format(ToString(stdevSouth  ,2),16);
		IJ.runMacro("roiManager(\"Add\")",null);

		IJ.makeRectangle(centreX  -xWidth/2- west , centreY -yWidth/2, xWidth, yWidth);
		stdevWest   = stdev();
		meanWest    = mean();

		table = format("West",16)+format(ToString(meanWest   ,2),16)+format(ToString(stdevWest  ,2),16);
		IJ.runMacro("roiManager(\"Add\")",null);
		IJ.runMacro("roiManager(\"Show All\")", null);
		// Same formulas as NormROI: the mean of the five standard deviations over 10, and the
		// centre minus the mean outer value over 10.
		IJ.log("Noise (IQworks)= "+ToString((stdevCentral+stdevNorth+stdevEast+stdevSouth+stdevWest)/50,2));
		IJ.log("Uniformity (IQworks)= "+ToString( (((meanCentral -(meanNorth +meanEast +meanSouth +meanWest )/4))/10),2));
	}
	
	/**
	 * Arithmetic mean of calibrated values over the bounding rectangle of the current ROI.
	 */
	double mean(){
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		double mean = 0;
		for (int x=r.x; x<r.x+r.width; x++) 
			for (int y=r.y; y<r.y+r.height; y++) 
				mean += ip.getPixelValue(x,y);
			return mean/((double) r.width*r.height);
	}
	
	/**
	 * Population standard deviation (divided by the pixel count) about mean(); e.g. the values 1
	 * and 3 give a mean of 2 and a stdev of 1.
	 */
	double stdev(){
		double mean=mean();
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		double stdev = 0;
		for (int x=r.x; x<r.x+r.width; x++) 
			for (int y=r.y; y<r.y+r.height; y++) 
				stdev+=((mean-ip.getPixelValue(x,y))*(mean-ip.getPixelValue(x,y)));
			stdev = Math.sqrt( stdev / ((double) r.width*r.height));
			return stdev;
	}
	
	double[] getposition(double line[], double line1d[], int start, double target) {
		double result[] = new double [2];
		int node = -1;
		int hi = -1;

		for (int j  = start; j<line1d.length; j++)
			if (line1d[j] >= target){
				if (node < 0)	node = j;	
			} else {
				if (node >= 0){
					if (line1d[j] <= target){
						if (hi <0) 	hi = j;
					}
				}
			}
		
		double slope=0;
		double intercept=0;
		double position=0;
		
		if (line1d[node] > target) {
			slope = (line[node]-line[node-1])/(line1d[node]-line1d[node-1]);
			intercept = line[node]-(slope*line1d[node]);
			position = (slope*target)+intercept;
			
		} else position = line[node];
			result[0] = position;
		
		position = 0;
		intercept=0;
		slope=0;

		if (line1d[hi] < target){
			slope = (line[hi]-line[hi-1])/(line1d[hi]-line1d[hi-1]);
			intercept = line[hi]-(slope*line1d[hi]);
			position = (slope*target)+intercept;
		} else position = line[hi];
		result[1] = position;
		return result;
	}
		
	/**
	 * Finds an object's extent along a profile: node is the first sample at or above target, and
	 * hi is the first later sample below it. Returns [-1, -1] when either is missing. The left
	 * edge is interpolated to a fractional index, assuming a value of -1000 before index 0.
	 */
	double[] getposition( double line[], int start, double target) {
		double result[] = new double [2];
		int node = -1;  // first index at or above the threshold
		int hi = -1;   // first index after that dipping back under the threshold
		double position = 0;
		for (int i  = start; i<line.length; i++)
			if (line[i] >= target){
				if (node < 0)	node = i;	
			} else {
				if (node >= 0){
					if (line[i] <= target){
						if (hi <0) 	hi = i;
					}
				}
			}
		if ((node < 0)|(hi < 0)) {
			
			result[0] = -1;
			result[1] = -1;
		} else {
		double slope=0;
		double intercept=0;

		// Interpolates between samples node-1 and node: position = node + (target - line[node]) /
		// (line[node] - line[node-1]); e.g. -1000 then -600 with a target of -800 gives node -
		// 0.5. When line[node] equals target, the index is used as is.
		if (line[node] > target) {
			if (node > 0){
				slope = -1/(line[node-1]-line[node]);
				intercept = node -(slope*line[node]);
			} 
			else {
				slope = -1/(-1000-line[node]);
				intercept = node -(slope*line[node]);
			}
			position = (slope*target)+intercept;
			
		} else position = node;
			result[0] = position;

		boolean steep_slope = false;
		position = 0;
		intercept=0;
		slope=0;

		if (line[hi] > line[node]){
			if (hi < line.length-1){
				slope = 1/(line[hi+1]-line[hi]);
			} else {
				slope = 1/(-1000-line[hi]);
			}
			intercept = hi-(slope*line[hi]);
			steep_slope = true;
		} else if (line[hi] < line[node]){
					slope = 1/(line[hi]-line[hi-1]);
					intercept = hi-(slope*line[hi]);
			steep_slope = true;
		} 
		

		// Because line[hi] < target <= line[node], the else-if branch above has run and
		// steep_slope is set, so result[1] is the whole index hi.
		if (!steep_slope){
			position = (slope*line[node])+ +intercept;
			} else {
				position = hi ;
			}
			result[1] = position;
		}
		return result;
	}
	
	/**
	 * Locates the phantom centre in pixels from the -800 crossings of smoothed horizontal and
	 * vertical band profiles, clamping missing edges to the image border. The vertical band is
	 * placed on the horizontal midpoint, so x0 must be found first.
	 */
	public double[] getCatphanCentre() {
	 	int width = imp.getProcessor().getWidth(); 
		int height = imp.getProcessor().getHeight();
	 	int x0, y0;
		double position[] = {0, 0};
	 	double pixelWidth = PixelWidth();
		double pixelHeight = PixelHeight();
	 	
		double line[] = new double[width];
		double line1d[] = new double[width];
				
		double posx[] = new double[2];
		double posy[] = new double[2];
		
		ProfilePlot ProfilePlot;

		// A band of 100 rows centred on the middle; e.g. a height of 512 gives rows 206 to 305.
		IJ.makeRectangle(0,Math.round(height/2)-50,width,100);
		ProfilePlot = new ProfilePlot(imp, false);
		line = ProfilePlot.getProfile();
		line1d = moving_average(line, 4);
		posx = getposition(line1d, 0, -800);
		// A missing right edge is taken as the image width and a missing left edge as 0, so a
		// phantom cut off at one side still yields a centre.
		if (posx[1] <0){
			posx[1]=width;
			IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
		}
		if (posx[0] <0){
			IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
			posx[0]=0;
		}
		
		// Midpoint of the two edges; e.g. edges at 100.5 and 412 give 256.25, which rounds to 256.
		x0 =(int) Math.round((posx[1]-posx[0])/2+posx[0]);
					
		IJ.makeRectangle(x0-50,0,100,height);
		ProfilePlot = new ProfilePlot(imp, true);
		line = ProfilePlot.getProfile();
		line1d = moving_average(line, 4);
		posy = getposition(line1d, 0, -800);
		if (posy[1] <0){
			posy[1]=height;
			}
		if (posy[0] <0){
			posy[0]=0;
			IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
		}
	
		y0 = (int) Math.round((posy[1]-posy[0])/2+posy[0]);
		position[0]=x0;
		position[1]=y0;
	
		// Edge distances converted to mm for the partial-view test below; e.g. 200 by 190 mm
		// differs by more than 1% and triggers the centroid, while 200 by 199 mm does not.
		double phantomWidth =posx[1]-posx[0];
		double phantomHeight =posy[1]-posy[0];
		double phantomWidth_mm =phantomWidth*pixelWidth;
		double phantomHeight_mm =phantomHeight*pixelHeight;

		// a plausibly sized phantom whose width and height disagree is taken to be partly out of view
		if (!(phantomWidth_mm >=300) && !(phantomHeight_mm >=300) && !(phantomWidth_mm <=100) && !(phantomHeight_mm <=100)
				&& ((phantomHeight_mm < phantomWidth_mm*0.99) || (phantomWidth_mm < phantomHeight_mm*0.99))) {
			IJ.log("Phantom partially out of view... performing centre of mass correction.");
			IJ.makeRectangle(0,0,width,height);
			// Centroid of the phantom, every pixel of the whole image above -800. This position
			// is returned unrounded.
			double n=0;
			position = new double[2];
			for (int i=0;i<width;i++) for (int j=0;j<height;j++) if (imp.getProcessor().getPixelValue(i,j)>-800) {n++; position[0]+=i; position[1]+=j;}
			position[0]/=n; position[1]/=n;
		}
		return position;
	}


	/**
	 * Subtracts the value from a large constant, which reverses the ordering of values;
	 * centreOfMass uses this to weight dark pixels.
	 */
	public double invertPixelValue(double p){
	
	double invertedPixelValue = 9.9999999E7 - p;
	
		return invertedPixelValue;
	}

	/**
	 * Smallest calibrated value in the ROI's bounding rectangle, starting from its top-left pixel.
	 */
	double min(){
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		double min = ip.getPixelValue(r.x,r.y);
		for (int x=r.x; x<r.x+r.width; x++) 
			for (int y=r.y; y<r.y+r.height; y++){ 
				if (ip.getPixelValue(x,y) < min) min = ip.getPixelValue(x,y); 
			}

		return min;
	}

	/**
	 * Largest calibrated value in the ROI's bounding rectangle, starting from its top-left pixel.
	 */
	double max(){
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		double max = ip.getPixelValue(r.x,r.y);
		for (int x=r.x; x<r.x+r.width; x++) 
			for (int y=r.y; y<r.y+r.height; y++){ 
				if (ip.getPixelValue(x,y) > max) max = ip.getPixelValue(x,y); 
			}

			return max;
	}

	/**
	 * Intensity-weighted centroid of the pixels at or above three quarters of the maximum. With
	 * inverted set, of the pixels at or below three quarters of the minimum, weighted by their
	 * inverted values. If no pixel passes, sum is 0 and the result is NaN.
	 */
	public  double[] centreOfMass(Boolean inverted ){
	
		double position[] = new double[2];
		double sum = 0;
		double threshold = 0;
		// e.g. a maximum of 1000 gives a threshold of 750.
		if (inverted != true){
			threshold = max()*3/4;
		} else {

			threshold = invertPixelValue(min()*3/4);
		}	

		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		position[0]=0;
		position[1]=0;
		
		for (int x=r.x; x<r.x+r.width; x++) {
					for (int y=r.y; y<r.y+r.height; y++) {
						double pixelvalue = ip.getPixelValue(x,y);
						if (inverted == true) {
							pixelvalue = invertPixelValue(pixelvalue);
						}
	
						if (pixelvalue >= threshold){  
							position[0]+=pixelvalue*x;
							position[1]+=pixelvalue*y;
							sum+=pixelvalue;
							
						}
				}
			}
		
		// Dividing by the total weight turns the weighted sums into pixel coordinates.
		position[0]/=sum;
		position[1]/=sum;
		
		return position;
}
	
/**
 * Sets a straight-line calibration, value = coeff[0] + coeff[1] * raw, from the rescale intercept
 * (0028,1052) and slope (0028,1053), and sets the pixel size from the pixel spacing tag.
 */
public void calibrateImage() {
	Calibration cal = imp.getCalibration();
	double[] coeff = new double[2];
	int pixelRepresentation = (int) getNumericTag("0028,0103", imp.getProcessor());
	// Pixel representation 1 marks signed data, and the intercept is lowered by 32768; e.g. an
	// intercept of -1024 and a raw value of 33768 give 33768 - 32768 - 1024 = -24.
	if (pixelRepresentation ==1 ){
		coeff[0] = -32768 + getNumericTag("0028,1052", imp.getProcessor());
		IJ.log("Detected Signed Short pixel data!");
	} else {
		coeff[0] = getNumericTag("0028,1052", imp.getProcessor());
	}
	coeff[1] = getNumericTag("0028,1053", imp.getProcessor());	
	double pixelSpacing = getNumericTag("0028,0030", imp.getProcessor());
	// A missing slope tag reads as 0, which would map every pixel to the same value, so 1 is used
	// instead.
	if (coeff[1] == 0)
			coeff[1] = 1;
	cal.setFunction(Calibration.STRAIGHT_LINE, coeff, "CTnos");
	

				// Only the first pixel spacing value is read (getNumericTag stops at the
				// backslash) and is used for both width and height; a missing tag leaves 1 unit
				// per pixel.
				if (pixelSpacing != 0) {
					cal.pixelWidth = pixelSpacing;
					cal.pixelHeight = cal.pixelWidth;
				} else {
					cal.pixelWidth = 1;
					cal.pixelHeight = 1;
				}
			imp.setCalibration(cal);
		}				public double ConvertStringToDouble(String s) {
		    // Parses a trimmed decimal string; unparseable text gives positive infinity, and both
		    // outcomes are printed to standard output.
		    double d;
		    try {
		    	d = Double.valueOf(s.trim()).doubleValue();
		      System.out.println("double d = " + d); 
		      return d;
		    } catch (NumberFormatException e) {
		      System.out.println("NumberFormatException: " + e.getMessage());
		      return Double.POSITIVE_INFINITY;
		    } 
		}

	/**
	 * Returns the untrimmed text between the first colon after the first occurrence of tag in the
	 * image info and the end of that line, or "" when the tag or the colon is absent.
	 */
	public String getTag(String tag, ImageProcessor ip){

		Info imageInfo = new Info();
		String planeInfo= imageInfo.getImageInfo(imp, ip);
		int tagPosition=planeInfo.indexOf(tag);
		if (tagPosition == -1){
			return "";
		}
		int	tagStartPosition=planeInfo.indexOf(":", tagPosition);
		if (tagStartPosition == -1){
			return "";
		}
	
		int	tagEndPosition=planeInfo.indexOf("\n",tagStartPosition);
		String tagString = planeInfo.substring(tagStartPosition+1,tagEndPosition);			
		return tagString;
	}

	/**
	 * Numeric value of a tag, or 0 when the tag is absent. For multi-valued tags only the part
	 * before the first backslash is parsed; e.g. "0.7\0.7" gives 0.7.
	 */
	public double getNumericTag(String tag,ImageProcessor ip){
	
		String tagString = getTag( tag, ip);
		if (tagString == ""){
			return 0;
		} else {

			int firstBackslash = tagString.indexOf("\\");
			int endOfString = tagString.length();
			if ((firstBackslash > 0) && (firstBackslash < endOfString)){
				tagString = tagString.substring(0,firstBackslash);  // only the first of multiple backslash-separated values is used
			}
			double numericTag=ConvertStringToDouble(tagString);
			return numericTag;
		}
	
	}

	/**
	 * Centred moving average over 2n+1 samples, padding each end with n copies of the end value so
	 * the output keeps the input length; e.g. {10, 20, 30} with n = 1 gives {13.33, 20, 26.67}.
	 * The callers use n = 4, a 9-sample window.
	 */
	public double [] moving_average(double p[], int n){
		int len = p.length;
		double result[] = new double[len];
		double line[] = new double[len+2*n];
		
		for (int k=0; k< len;k++)
			line[k+n] = p[k];		
		for (int k=0; k< n;k++)
			line[k] = p[0];	
		for (int  k=0; k<(n); k++)
			line[len+n+n-1-k]= p[len-1];	
		
		for (int k=0; k< len;k++){
			result [k] =p[k];		
				for (int j=1; j<=n;j++){
					result[k]+=(line[k+j+n]+line[k-j+n]);
				}
				result[k]=result[k]/(2*n+1);
		}		
		return result;
	}

	
	/**
	 * Pads with spaces on the right up to width; longer strings are returned unchanged.
	 */
	String format(String s, int width) {		
		while (s.length()<width) s+=" ";
		return s;
	}
	
	/**
	 * Fixed decimals through IJ.d2s; e.g. 0.456 with dp 2 gives "0.46".
	 */
	public String ToString(double value, int dp){
		String valueString = IJ.d2s(value,dp);
		return valueString;
	}
	
	public String ToString(int value){
		String valueString = String.format("%d", value);
		return valueString;
	}
	

};
