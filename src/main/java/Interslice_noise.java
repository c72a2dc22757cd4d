/*
 * Measures noise across an image stack, giving one result for each distinct slice location. For
 * each slice it applies a straight-line calibration built from DICOM rescale tags and reads
 * identifying tags. It then takes the mean and population standard deviation of pixel values in
 * the selected rectangle, or in a default central 50 by 50 box. Rows are ordered by slice location
 * and grouped by that location; each group's mean and spread of standard deviations go to the
 * ImageJ log, followed by totals across groups. The helpers for profile edges, smoothing, centring
 * and centre of mass share the imp field set in setup and act on its current ROI.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.ProfilePlot;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.filter.Info;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

public class Interslice_noise implements PlugInFilter {

	/**
	 * Image handed over in setup; every helper reads its ROI, calibration, processor and info text
	 * from here, so setup must run before anything else.
	 */
	ImagePlus imp;
	
	/**
	 * Accepts any image type and keeps the image for the later calls.
	 */
	public int setup(String arg, ImagePlus imp) {
        this.imp = imp;
        return DOES_ALL;
    }
	
    public void run(ImageProcessor ip) {

    	
    	// versionLessThan is true on older ImageJ, so the whole measurement only runs on 1.44p or
    	// later.
    	if(!IJ.versionLessThan("1.44p"))    
    	{
    		Roi roi = imp.getRoi();
		
    		int y;
    		int x;
    		int height;
    		int width;

    		
    		
    		int slices = imp.getStackSize();
    		int i;
    		 		
    		// Get ROI if any:		
    		if (roi != null) {
    			// Only the bounding box is used, so a non-rectangular selection is measured over
    			// its full enclosing rectangle.
    			Rectangle rect = roi.getBounds();
    			y = rect.y;
    			x = rect.x;
    			width = rect.width;
    			height = rect.height;
    		} 
    		else {
    			IJ.runMacro("showMessage(\"Warning!\",\"No r.o.i. selected! Taking central roi as default.\");");
    			// The default box is centred: on a 512 by 512 image, round(256 - 25) = 231 for
    			// both x and y, so pixels 231 through 280 are used.
    			y = (int) Math.round(ip.getHeight()/2.0 - 25.0);
    			x = (int) Math.round(ip.getWidth()/2.0 - 25.0);
    			width = 50;
    			height = 50;
			}
    		
    		
    		  		
    		IJ.log("Detector_bank,Mean_of_stdev,Stdev_of_stdev,95%_confidence_interval");
    		double[][] params = new double[slices][8];
    		//0 = tag 0020,0012
    		//1 = tag 0020,0010
    		//2 = tag 0020,0011
    		//3 = tag 0020,0013
    		//4 = mean
    		//5 = stdev
    		//6 = 95% confidence interval of the mean
    		//7 = slice_loc
    		
    		for(i=1;i<1+slices;i++)
    		{
    			// ImagePlus slices are 1-based, hence the loop from 1 to slices and the i-1 row
    			// index.
    			imp.setSlice(i);

    			// Calibration is set for each slice before any tag or pixel read, since rescale
    			// tags can differ between slices.
    			calibrateImage();
    			// Column 7 is the slice location tag, which later groups the slices; a missing tag
    			// reads as 0.
    			params[i-1][7] = getNumericTag("0020,1041",ip);
    			params[i-1][0] = getNumericTag("0020,0012",ip);
    			params[i-1][1] = getNumericTag("0020,0010",ip);
    			params[i-1][2] = getNumericTag("0020,0011",ip);
    			params[i-1][3] = getNumericTag("0020,0013",ip);
    			
    			// Draws the measurement box on the current image for each slice; the pixel loops
    			// below read ip directly through x, y, width and height.
    			makeRectangle(x,y,width,height);
    			params[i-1][4] = 0.0;

    			for(int a = x; a < x+width;a++)
    			{
    				for(int b = y; b < y+height;b++)
    		    		{
    		    			params[i-1][4] = params[i-1][4] + ip.getPixelValue(a,b);
    		    		}
    			}
		
    			// Mean over width*height pixels, which is 2500 for the default 50 by 50 box.
    			params[i-1][4] = params[i-1][4] / (width*height);
				
    			params[i-1][5] = 0.0;
    			for(int a = x; a < x+width;a++)
    			{
    				for(int b = y; b < y+height;b++)
    					params[i-1][5] = params[i-1][5] + (ip.getPixelValue(a,b)-params[i-1][4])*(ip.getPixelValue(a,b)-params[i-1][4]);
    			}

    			// Divides by the pixel count, not count-1, giving the population standard
    			// deviation.
    			params[i-1][5] = Math.sqrt(params[i-1][5] / (width*height));

     			// Half-width of a 95% interval for the mean: with 2500 pixels the square root is
     			// 50, so this is 1.96*sd/50 = 0.0392*sd.
     			params[i-1][6] = 1.960*params[i-1][5] / Math.sqrt(width*height);    		
    		}
    		
    		// Sort by instance number, then acquisition number...
    		params = sortByColumn(params,3);
    		params = sortByColumn(params,0);
    		// Sort by series number
    		params = sortByColumn(params,2);
    		// Sort by z location, small values at top of list.   	
    		params = sortByColumn(params,7);
    		
    		// Rows are now in ascending slice location, so each change between neighbours marks a
    		// new location: locations 0,0,5,5,10 give total 3. The comparison is exact, so
    		// locations that differ only by rounding count separately.
    		int total = 1;
    		for(i=1;i<slices;i++)
    		{
    			if(params[i][7] != params[i-1][7])
    			{
    				total++;
    			}
    		}
    		
    		IJ.log(""+ total + " unique detector positions detected.");
    		double[] unique_locs = new double[total];


    		int index = 1;
    		// Collects each distinct location in ascending order; index ends equal to total.
    		unique_locs[0] = params[0][7];
    		for(i=1;i<slices;i++)
    		{
    			if(params[i][7]!=params[i-1][7])
    			{
    				unique_locs[index] = params[i][7];
    				index++;
    			}
    		}
    		
    		// Rows 1 to 3 hold, for each location, the mean of the slice standard deviations,
    		// their sample standard deviation and its 95% interval half-width; every entry starts
    		// at zero.
    		double[][] noise = new double[4][index];
    		for(int a=0;a<index;a++)
    		{
    			noise[0][a]=0;
    			noise[1][a]=0;
    			noise[2][a]=0;
    			noise[3][a]=0;
    		}
    		for(int a=0;a<index;a++)
    		{
    			int count=0;
    			for(int b=0;b<slices;b++)
    			{
    				// Matches every slice at this location by exact equality, scanning all rows
    				// rather than only the neighbouring block.
    				if(params[b][7] == unique_locs[a])
    				{
    					count++;
    					noise[1][a]+=params[b][5];
    				}
    			}
    			// count is at least one here, because each unique location was taken from some
    			// row.
    			noise[1][a] = noise[1][a] / count;
    		}
    		
    		for(int a=0;a<index;a++)
    		{
    			int count=0;
    			for(int b=0;b<slices;b++)
    			{
    				if(params[b][7] == unique_locs[a])
    				{
    					count++;
    					noise[2][a]+= ( noise[1][a] - params[b][5] ) *  ( noise[1][a] - params[b][5] ) ;
    				}
    			}
    			// Sample standard deviation with count-1; a location holding a single slice gives
    			// 0.0/0, which is NaN in double arithmetic, and that NaN is logged.
    			noise[2][a] = Math.sqrt(noise[2][a] / (count-1));
    			noise[3][a] = 1.960*noise[2][a] / Math.sqrt(count);
    			// Logs one CSV row matching the header written earlier, numbering locations from 1
    			// in ascending location order.
    			IJ.log(""+(a+1)+","+noise[1][a]+","+noise[2][a]+","+noise[3][a]);


    		}
    		
    		 double mean_of_stds = 0;
    		 double mean_std_var = 0;
    		 double m_of_m;
    		 
    		 for(int a=0;a<index;a++)
    		 {
    			 mean_of_stds += noise[1][a];
    		 }
    		 // Averages the per-location means, weighting each location equally whatever its slice
    		 // count.
    		 mean_of_stds = mean_of_stds / index;
    		 m_of_m = mean_of_stds;
    		 
    		 //Now calculate stdev in mean of stds:
    		 for(int a=0;a<index;a++)
    		 {
    			 mean_std_var = mean_std_var + (noise[1][a] - m_of_m)*(noise[1][a] - m_of_m);
    		 }
    		 // Again divides by count-1, so with a single location this is 0.0/0 and yields NaN.
    		 mean_std_var = Math.sqrt( mean_std_var / (index-1));
    		 double stderr = 1.960 * mean_std_var / Math.sqrt(index);
    		 
    				 
    		
    		
    		
    		
    		// Both totals are rounded to two decimals by IJ.d2s.
    		IJ.log("Mean of Means of Standard Deviations = "+ToString(m_of_m,2));
    		IJ.log("Stderr in the mean for mean of means of standard deviations = "+ToString(stderr,2));
    	}
    }
//----------------------------

    public double[][] sortByColumn (double[][] arr, int col) {
      // Initialise a new temporary 2D array...
      int i,j;
      // Reading arr[0] requires at least one row. The rows are copied into a new array, so the
      // caller's array is left unchanged and the result must be assigned back, as run does.
      int rows = arr.length;
      int cols = arr[0].length;
      double[][] sorted = new double[rows][cols];
      
      for(i=0;i<rows;i++)
      {
    	  for(j=0;j<cols;j++)
    	  {
    		  sorted[i][j] = arr[i][j];
    	  }
      }

      // Clamp an invalid column number to the first or last column.
      if (col < 0) col = 0;
      if (col >= cols) col = cols - 1;

      // Sort the rows by the chosen column.
      for (i=0;i<rows; i++) {
        for (j=0; j<rows; j++) {
          // For each i, every j is compared, and the rows are swapped whenever row j is at least
          // row i in the column. Once all i are done the column is in ascending order, and rows
          // with equal keys may have changed places.
          if (sorted[j][col] >= sorted[i][col]) {
            // Swap the rows
        	  int a;
        	  double d;
        	  for(a=0;a<cols;a++)
        	  {
        		  d = sorted[i][a];
        		  sorted[i][a]=sorted[j][a];
        		  sorted[j][a]=d;
        	  }
          }
        }
      }
      return sorted;
    }

    
    public int[] getFieldCentre(ImageProcessor ip)
    {
    	// Finds the centre of a bright region as the midpoint between the half-maximum crossings
    	// of smoothed profiles, returning {x, y} in pixels.
    	int[] centre = new int[2];
    	int i;
    	
    	int y=0;
		int x=0;
		int height=ip.getHeight();
		int width=ip.getWidth();
		
		// Selects the whole image so each profile averages over every row or column;
		// IJ.makeRectangle acts on ImageJ's current image, which is expected to be imp.
		makeRectangle(x,y,width,height);
		
		ProfilePlot pp = new ProfilePlot(imp,true);
		
    	double[] yprofile = pp.getProfile();
    	// The Gaussian weights do not sum to one, but scaling the whole profile also scales its
    	// maximum, so the half-maximum crossings stay where they were.
    	yprofile = gauss_smooth(yprofile, 4.0);
    	
    	// Now get the FWHM of the y profile:
    	double ymax = yprofile[0];

    	float[] ys = new float[yprofile.length];
    	float[] ix = new float[yprofile.length];
    	for(i=0;i<yprofile.length;i++)
    	{
    		ys[i] = (float)yprofile[i];
    		ix[i] = (float)i;
    		if (yprofile[i]>ymax)ymax = yprofile[i];
    	}
    	
    	double half_ymax = ymax * 0.5;
    	int start = -1;
    	int end = -1;

    	for(i=0;i<yprofile.length;i++)
    	{
    		// start is the first sample at or above half maximum; end is the first later sample
    		// below it.
    		if(start < 0) if(yprofile[i] >= half_ymax)
    		{
    			start = i;
    		}
    		if(start >= 0) if (end < 0) if(yprofile[i]<half_ymax)
    		{
    			end = i;
    		}
    	}
    	// Integer division happens before rounding: start 100 and end 301 give 201/2 = 100, so the
    	// centre is 200. If the profile never drops back, end stays -1 and the result is
    	// (-1-start)/2 + start.
    	centre[1] = (int) Math.round( (end-start)/2 + start );
    	


    	// X axis..
    	ProfilePlot pp2 = new ProfilePlot(imp,false);
		
    	double[] xprofile = pp2.getProfile();
    	xprofile = gauss_smooth(xprofile, 4.0);

    	// Now get the FWHM of the x profile:
    	double xmax = xprofile[0];
    	for(i=0;i<xprofile.length;i++)
    	{
    		if (xprofile[i]>xmax)xmax = xprofile[i];
    	}
    	
    	double half_xmax = xmax * 0.5;
    	start = -1;
    	end = -1;

    	for(i=0;i<xprofile.length;i++)
    	{
    		if(start < 0) if(xprofile[i] >= half_xmax)
    		{
    			start = i;
    	
    		}
    		if(start >= 0) if (end < 0) if(xprofile[i]<half_xmax)
    		{
    			end = i;

    		}
    	}
    	
    	// Same midpoint rule as for y, applied to the other profile.
    	centre[0] = (int) Math.round( (end-start)/2 + start );
		
		return centre;
    }
    
    public void makeRectangle(int x, int y, int w, int h) {
			// IJ.makeRectangle acts on ImageJ's current image rather than on the imp field
			// directly.
			IJ.makeRectangle(x,y,w,h);
		
		ImagePlus imp2 = IJ.getImage();
	    Roi roi = imp2.getRoi();

	}
    
    public void pause(int millis) {
		// An interruption just ends the sleep early; the interrupt is caught and not passed on.
		try {Thread.sleep(millis);} catch(InterruptedException e) {}
	}
    
    public double[] moving_average(double[] values, int half_width)
    {
    	// Centred moving average of 2*half_width+1 samples, with output the same length as values.
    	// At j = 0 with half_width 4, the sum is five copies of values[0] (the centre plus four
    	// pads) and values[1..4], divided by 9.
    	int i,j;
    	double[] temp_smooth = new double[values.length];
    	
    	double[] ds = new double[values.length+(2*half_width)];
    	
    	for(j=0;j<values.length;j++)
    	{
    		// Data sits shifted by half_width, so ds[j + half_width] is values[j] and the offsets
    		// can reach back and forward without leaving the array.
    		ds[j+half_width] = values[j];
    	}
    	// Pads half_width copies of each end value so every output averages 2*half_width+1 samples.
    	// Example: half_width 4 averages 9.
    	for(j=0;j<half_width;j++)
    	{
    		ds[j] = values[0];
    		ds[(values.length + (2*half_width)) - 1 - j] = values[values.length-1];
    	}
    	
    	for(j=0;j<values.length;j++)
    	{
    		// Starts from the centre sample and adds the pair at distance i on both sides.
    		temp_smooth[j] = values[j];
    		for(i=1;i<=half_width;i++)
    		{
    			temp_smooth[j] = temp_smooth[j] + ds[j+i+half_width] + ds[j-i+half_width];
    		}
    		temp_smooth[j] = temp_smooth[j] / ( 1.0*(2*half_width + 1 ));
    	}
    	
    	return temp_smooth;
    }
    
    double[] getposition(double[] profile, double[] ds, int start, double threshold)
    {
    	int i;
    	double[] position = new double[2];
    	int start_spos=-1;
    	int end_spos=-1;

    	// Scans from start for the first sample at or above threshold and, after it, the first
    	// sample below it; only the first of each is kept.
    	for(i=start;i<ds.length;i++)
    	{
    		if(ds[i] >= threshold)
    		{
    			if (start_spos<0)start_spos=i;
    		}
    		else if((start_spos >= 0))
    		{
    			if((ds[i]<=threshold))
    			{
    				if(end_spos<0) end_spos=i;
    			}
    		}

    	}

    	double m=0;
    	double c=0;
    	// Interpolates profile linearly against ds at the threshold. With ds of -900 and -700 at
    	// indices 4 and 5, profile of 4 and 5, and threshold -800, m = 1/200 and c = 8.5, giving
    	// 4.5. An exact hit takes the profile value at the crossing directly. Indices start_spos-1
    	// and end_spos-1 are read, so both crossings must exist past index 0.
    	if(ds[start_spos]>threshold)
    	{
    		m = (profile[start_spos] - profile[start_spos-1]) / (ds[start_spos] - ds[start_spos - 1]);
    		c = profile[start_spos] - (m*ds[start_spos]);
    		position[0] = (m*threshold) + c;
    	}
    	else
    	{
    		position[0] = profile[start_spos];
    	}
    	
    	
    	// Same interpolation for the falling edge; position holds the two profile values, rising
    	// edge then falling edge.
    	if(ds[end_spos] < threshold)
    	{
    		m = (profile[end_spos] - profile[end_spos-1]) / (ds[end_spos] - ds[end_spos - 1]);
    		c = profile[end_spos] - (m*ds[end_spos]);
    		position[1] = (m*threshold) + c;
    	}
    	else
    	{
    		position[1] = profile[end_spos];
    	}
    	
    	return position;
    }
    
    double[] getposition(double[] profile, int start, double threshold)
    {
    	int i;
    	double[] position = new double[2];
    	double[] ds; 
    	// ds is the same array as profile, so both edges come out as fractional sample indices.
    	ds = profile;

    	int start_spos=-1;
    	int end_spos=-1;

    	for(i=start;i<ds.length;i++)
    	{
    		if(ds[i] >= threshold)
    		{
    			if (start_spos<0)start_spos=i;
    		}
    		else if((start_spos >= 0))
    		{
    			if((ds[i]<=threshold))
    			{
    				if(end_spos<0) end_spos=i;
    			}
    		}

    	}

    	// No rising crossing found: flag both edges as invalid.
    	if(start_spos<0)
    	{
    		position[0] = -1;
    		position[1] = -1;
    		return position;
    	}

    	double m=0;
    	double c=0;
    	double start_pos;
    	if(ds[start_spos]>threshold)
    	{
    		double slope;
    		if(start_spos>0)
    		{
    			// Inverse slope in index per value: -900 at index 4 and -700 at index 5 give
    			// 1/200, and start_pos = 5 + (-800 - -700)/200 = 4.5.
    			slope = -1.0 / (ds[start_spos-1] - ds[start_spos]);
    		}
    		else
    		{
    			// At index 0 the sample before it is taken as -1000: ds[0] = -500 with threshold
    			// -800 gives slope 1/500 and start_pos -0.6.
    			slope = -1.0 / (-1000 - ds[start_spos]);
    		}
    		start_pos = (slope*threshold) + (start_spos - (slope*ds[start_spos]));
    	}
    	else
    	{
    		start_pos = start_spos;
    	}
    	// No falling crossing found: keep the rising edge and flag the far one as invalid.
    	if(end_spos<0)
    	{
    		position[0] = start_pos;
    		position[1] = -1;
    		return position;
    	}

    	int fitted = 0;
    	// Because ds[end_spos] is below threshold and ds[start_spos] is not, ds[end_spos] <
    	// ds[start_spos] holds at this point.
    	if(ds[end_spos] > ds[start_spos])
    	{
    		if(end_spos < ds.length-1)
    		{
    			m = 1.0 / (ds[end_spos+1] - ds[end_spos]);
    		}
    		else
    		{
    			m = 1.0 / (-1000 - ds[end_spos]);
    		}
    		c = end_spos - (m*ds[end_spos]);
    		fitted = 1;
    	}
    	else if(ds[end_spos] < ds[start_spos])
    	{
    		// Falling edge: -700 at index 20 and -900 at index 21 with threshold -800 give m =
    		// -1/200 and c = 16.5, so position[1] = 20.5. end_spos lies past start_spos, so
    		// end_spos-1 is a valid index.
    		m = 1.0 / (ds[end_spos] - ds[end_spos-1]);
    		c = end_spos - (m*ds[end_spos]);
    		fitted = 1;
    	}

    	double width = 0;
    	if(fitted >= 1)
    	{
    		// Whenever an edge slope was computed, the far edge is interpolated to the threshold.
    		width = (m*threshold) + c - start_pos;
    		position[1] = (m*threshold) + c;
    	}
    	else
    	{
    		width = end_spos - start_pos;
    		position[1] = end_spos;
    	}
    	position[0] = start_pos;
    	
    	return position;
    }
    
    
    
    public void calibrateImage()
    {
    	// The calibration is read, changed and written back with setCalibration at the end.
    	Calibration ct = imp.getCalibration();
    	double[] coef = new double[2];
    	double pixelSpacing;
    	
    	// A pixel representation of 1 means signed pixel data in DICOM; a missing tag reads as 0
    	// and takes the unsigned path.
    	int pixel_rep = (int) getNumericTag("0028,0103",imp.getProcessor());
    	if(pixel_rep ==1)
    	{
        	// ImageJ stores signed pixel data offset by 32768, so the rescale intercept is taken
        	// 32768 lower.
        	coef[0] = -32768 + getNumericTag("0028,1052",imp.getProcessor()); //gL_intercept;
        	IJ.log("Detected Signed Short pixel data!");
    	}
    	else
    	{
        	coef[0] = getNumericTag("0028,1052",imp.getProcessor()); //gL_intercept;
    	}
    	// Rescale slope; with the intercept it forms value = coef[0] + coef[1] * stored pixel,
    	// labelled with unit CTnos.
    	coef[1] = getNumericTag("0028,1053",imp.getProcessor()); //gL_slope;
    	
    	// Only the first number of the spacing pair is kept, since getNumericTag cuts at the
    	// backslash, and that one number is used for both width and height.
    	pixelSpacing = getNumericTag("0028,0030",imp.getProcessor());
    	
    	// A zero slope, as when the tag is absent, would map every pixel to the intercept, so it is
    	// forced to 1.
    	if(coef[1] == 0)
    	{
    		coef[1]=1;
    	}
    			
		ct.setFunction(Calibration.STRAIGHT_LINE, coef, "CTnos");
		// Missing spacing reads as 0, in which case each pixel is one unit square.
		if (pixelSpacing!=0.0)
		{
			ct.pixelWidth = pixelSpacing;
			ct.pixelHeight = pixelSpacing;
		}
		else
		{
			ct.pixelWidth = 1;
			ct.pixelHeight = 1;
		}
		
		imp.setCalibration(ct);
    }
    
    public float max(float[] array)
    {
    	// Reads array[0] first, so an empty array throws.
    	float max = array[0];
    	for(int i=1;i<array.length;i++)
    	{
    		if(array[i] > max)
    		{
    			max = array[i];
    		}
    	}
    	return max;
    }
    
    public float min(float[] array)
    {
    	// Reads array[0] first, so an empty array throws.
    	float min = array[0];
    	for(int i=1;i<array.length;i++)
    	{
    		if(array[i] < min)
    		{
    			min = array[i];
    		}
    	}
    	return min;
    }
    
    public double[] getCatphanCentre()
    {
    	double[] xprofile;
    	double[] yprofile;
    	
    	// Finds the phantom centre in pixels as {x, y}: x from a horizontal band, then y from a
    	// vertical band through that x. Edges are where the smoothed profile crosses -800.
    	int height = imp.getProcessor().getHeight();
    	int width = imp.getProcessor().getWidth();
    	
    	double px_width = PixelWidth();
    	double px_height = PixelHeight();
    	
    	// A 100-pixel-tall band across the full width, centred vertically; height/2 is integer
    	// division before the round.
    	IJ.makeRectangle(0,(int)Math.round(height/2)-50,width,100);
    	
    	ProfilePlot phantom = new ProfilePlot(imp, false);
    	xprofile = phantom.getProfile();
    	xprofile = moving_average(xprofile,4);
    	
    	// Edges come back as fractional pixel indices, or -1 where a crossing is missing, which
    	// the checks below handle.
    	double[] r1 = getposition(xprofile,0,-800);
    	

    	// Catch the event of the catphan lying partially outside the region of interest...
    	if(r1[1]<0)
    	{
    		r1[1] = width;
    		IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
    	}
    	if(r1[0]<0)
    	{
    		IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
    		r1[0] = 0;
    	}
    	
    	
    	// Midpoint of the two edges: 100.5 and 411.5 give round(155.5 + 100.5) = 256.
    	int xcentre = (int) Math.round((r1[1]-r1[0])/2 + r1[0]);
    	// The second band is 100 pixels wide, centred on that x, and spans the full height.
    	IJ.makeRectangle(xcentre-50,0,100,height);
    	
    	phantom = new ProfilePlot(imp, true);
    	yprofile = phantom.getProfile();
    	yprofile = moving_average(yprofile,4);
    	
    	double[] r2 = getposition(yprofile,0,-800);
    	
    	// Catch the event of the catphan lying partially outside the region of interest...
    	if(r2[1]<0)
    	{
    		r2[1] = height;
    	}
    	if(r2[0]<0)
    	{
    		r2[0] = 0;
    		IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
    	}
    	
    	
    	int ycentre = (int) Math.round((r2[1]-r2[0])/2 + r2[0]);
    	
    	double[] centre = new double[2];
    	centre[0] = xcentre;
    	centre[1] = ycentre;
    	
    	double diameter_x = r1[1] - r1[0];
    	double diameter_y = r2[1] - r2[0];
    	// Pixel calibration turns the edge spans into millimetres for the plausibility check.
    	double mm_diameter_x = diameter_x*px_width;
    	double mm_diameter_y = diameter_y*px_height;
    	
    	// If the diameters are plausible but unequal, the phantom is likely clipped: do a COM instead.
    	if(!(mm_diameter_x >= 300) && !(mm_diameter_y >= 300) && !(mm_diameter_x <= 100) && !(mm_diameter_y <= 100) && ((mm_diameter_y < mm_diameter_x*0.99) || (mm_diameter_x < mm_diameter_y*0.99)) )
		{
			// Entered only when both diameters lie strictly between 100 and 300 mm and one is
			// below 99% of the other: 200 and 195 mm enter, since 195 < 198.
			IJ.log("Phantom partially out of view... performing centre of mass correction.");
			IJ.makeRectangle(0,0,width,height);
			// The centroid of the phantom: every pixel of the whole image above -800.
			double n=0;
			centre = new double[2];
			for (int i=0;i<width;i++) for (int j=0;j<height;j++) if (imp.getProcessor().getPixelValue(i,j)>-800) {n++; centre[0]+=i; centre[1]+=j;}
			// The result here is fractional, unlike the rounded midpoints. With no pixel above
			// -800, n is 0 and both coordinates become 0.0/0, NaN.
			centre[0]/=n; centre[1]/=n;
		}

    	
    	return centre;
    }
    
    public double invertPixelValue(double value)
    {
    	// Subtracting from a large constant turns low values into high ones, so the lowest pixels
    	// weigh most in centreOfMass.
    	return 99999999.0 - value;
    }
    
    public double[] centreOfMass(Boolean invert)
    {
    	double[] centre = new double[2];
    	centre[0]=0;
    	centre[1]=0;

    	double m=0;
    	if(invert)
    	{
    		// With invert set, low pixel values weigh most. Only pixels at or below 3/4 of the ROI
    		// minimum contribute.
    		m = invertPixelValue(3*min() / 4);
    	}
    	else
    	{
    		// The threshold is three quarters of the ROI maximum: a maximum of 1000 gives 750, and
    		// only pixels at or above it count.
    		m = 3* max() / 4;
    	}

    	
    	// Requires an ROI on imp, since its bounds are read directly.
    	Roi roi = imp.getRoi();
    	Rectangle r = roi.getBounds();
    	int y=r.y;
    	int x=r.x;
    	int height=r.height;
    	int width=r.width;
    	
    	ImageProcessor ip = imp.getProcessor();
    	double mass = 0;
    	double pxlvalue;
  

    	int i,j;
		for(i=x;i<x+width;i++)
		{
			for(j=y;j<y+height;j++)
			{
				pxlvalue = ip.getPixelValue(i,j);
				if(invert)
				{
					pxlvalue = invertPixelValue(pxlvalue);
				}
				if(pxlvalue>=m)
				{	
					// Each passing pixel is weighted by its value, so the result is the
					// value-weighted mean position within the ROI bounding box.
					centre[0] += pxlvalue*i;
					centre[1] += pxlvalue*j;
					mass += pxlvalue;
				}
			}
		}
    	
    	// If no pixel passes the threshold, mass is 0 and both coordinates are 0.0/0, NaN.
    	centre[0] = centre[0] / mass;
    	centre[1] = centre[1] / mass;
    	
    	return centre;
    }
    
    double max()
    {
    	// Scans the ROI bounding box of the current processor, so an ROI must be set.
    	Roi roi = imp.getRoi();
    	Rectangle r = roi.getBounds();
    	int y=r.y;
    	int x=r.x;
    	int height=r.height;
    	int width=r.width;
    	
    	ImageProcessor ip = imp.getProcessor();
    	// Seeded with the ROI's first pixel.
    	double max = ip.getPixelValue(r.x,r.y);
    	double pxlvalue;
  

    	int i,j;
		for(i=x;i<x+width;i++)
		{
			for(j=y;j<y+height;j++)
			{
				pxlvalue = ip.getPixelValue(i,j);
				if(pxlvalue>max)max=pxlvalue;	
			}
		}
    	return max;
    }
    
    double min()
    {
    	// Scans the ROI bounding box of the current processor, so an ROI must be set.
    	Roi roi = imp.getRoi();
    	Rectangle r = roi.getBounds();
    	int y=r.y;
    	int x=r.x;
    	int height=r.height;
    	int width=r.width;
    	
    	ImageProcessor ip = imp.getProcessor();
    	// Seeded with the ROI's first pixel.
    	double min = ip.getPixelValue(r.x,r.y);
    	double pxlvalue;
  

    	int i,j;
		for(i=x;i<x+width;i++)
		{
			for(j=y;j<y+height;j++)
			{
				pxlvalue = ip.getPixelValue(i,j);
				if(pxlvalue<min)min=pxlvalue;	
			}
		}
    	return min;
    }
    
    double PixelWidth()
    { return imp.getCalibration().pixelWidth; }
    
    double PixelHeight()
    { return imp.getCalibration().pixelHeight; }
    
    
	    public double ConvertStringToDouble (String s)
	    {
	    	// Infinity comes back when parsing fails, so callers receive a non-finite value rather
	    	// than an exception; the parsed value or the error is also printed to standard output.
	    	double d = Double.POSITIVE_INFINITY;
	    	
	        try
	        {
	           // Trimming lets a value like ' 2.5 ' from the info text parse to 2.5.
	           d = Double.valueOf(s.trim()).doubleValue();
	           System.out.println("double d = " + d);
	        }
	        catch(NumberFormatException nfe)
	        {
	           System.out.println("NumberFormatException: " + nfe.getMessage());
	        }
	        return d;
	    }
	    
	 
    
    public String getTag(String keyword, ImageProcessor ip) {
    	// Searches the image info text, in which DICOM tags appear as lines of the form keyword,
    	// description, colon, value.
    	Info info = new Info();
    	String imageInfo = info.getImageInfo(imp, ip);
    	int index1 = imageInfo.indexOf(keyword);
    	if (index1==-1) return "";
    	int index2 = imageInfo.indexOf(":", index1);
    	if (index2==-1) return "";
    	// Returns the text between the colon and the next newline, such as ' 5' for an instance
    	// number line; only the first match of the keyword is used.
    	int index3 = imageInfo.indexOf("\n", index2);
    	return imageInfo.substring(index2+1, index3);
    }
    
    public double getNumericTag(String keyword, ImageProcessor ip)
    {
    	String tag_info;
    	tag_info=getTag(keyword,ip);
    	// A missing tag counts as 0, which calibrateImage and run rely on as their default.
    	if(tag_info.isEmpty())return 0;
    	
    	// Multi-valued tags are backslash separated, so only the part before the first backslash
    	// is kept: ' 0.7\0.7' becomes ' 0.7'. A backslash at position 0 is left alone.
    	int r1=tag_info.indexOf("\\");
    	if(r1>0)
    	{
    		tag_info = tag_info.substring(0,r1);
    	}

    	return ConvertStringToDouble(tag_info);
    }
    
    // Helpers to convert numbers to strings.
    public String ToString(double value, int decimal_places)
    {
    	// IJ.d2s rounds to the given number of decimals.
    	return IJ.d2s(value,decimal_places);
    }
    public String ToString(int value)
    {
    	return String.format("%d", value);
    }
    
    public double[] gauss_smooth(double[] arr2smooth, double sigma)
	{
		int n,i;
	    // Convolves with a 13-tap Gaussian: the weights for distances 0 to 6 are the normal
	    // density at that distance, applied on both sides.
	    int N = arr2smooth.length;
	    int R = 7;
	    int t = 2*(R-1);
	    // Six copies of each end value pad the two ends, because the seventh pad slot on each side
	    // is overwritten by the data copy, so every output can read six samples on either side.
	    double[] temp = new double[N+t];
	    double[] kernel = new double[R];
	    double[] smoothed = new double[N];
	    
	    // Pre-calculate...
	    double sq_root_2pi = Math.sqrt(2*Math.PI);
	    
	    for(i=0;i<R;i++)
	    {
	    	temp[i] = arr2smooth[0];
	    	temp[temp.length-1-i] = arr2smooth[N-1];
	    	
	    	// The weights are not renormalised: with sigma 4 the 13 taps sum to roughly 0.9, so a
	    	// flat input comes out scaled by that factor.
	    	kernel[i] = (1/(sq_root_2pi * sigma) ) * Math.exp( -1*( (i*i)/( 2*(sigma*sigma) ) ) );
	    }
	    
	    // Copy the data between the padding before convolving.
	    for(i=0;i<N;i++)
	    {
	    	temp[i+R-1] = arr2smooth[i];
	    }
	    
	    // i is current item.. to be smoothed.
	    
	    for(i=0;i<N;i++)
	    {
	    	// Centre tap plus symmetric pairs; index i+R-1 is data sample i inside the padding.
	    	double sum = kernel[0]*temp[i+R-1];
	    	
	    	for(n=1;n<kernel.length;n++)
	    	{
	    		sum += (kernel[n]*temp[i+R-1+n]) + (temp[i+R-1-n]*kernel[n]);
	    	}
	    	smoothed[i] = sum;
	    }
	    
	    return smoothed;
	}
	
    
}
