import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.gui.ProfilePlot;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.filter.PlugInFilter;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;

public class Irradiated_thickness implements PlugInFilter {
	ImagePlus imp;

	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		return DOES_8G + DOES_8C + DOES_16 + DOES_32 + DOES_RGB;
	}

	public void run(ImageProcessor ip) {
		Roi selection = imp.getRoi();
		if (selection == null) 
		{
			IJ.runMacro("showMessage(\"Error!\",\"A selection is required.\");");
			return;
		}
		Rectangle selectionbounds=selection.getBounds();

		int top = selectionbounds.y;
		int left = selectionbounds.x;
		int width = selectionbounds.width;
		int height = selectionbounds.height;
		double r=0.0;
		String s = imp.getTitle();
		Calibration cal= imp.getCalibration();
		// The copy keeps the scale values as they were before "Set Scale..." changes the image
		// calibration.
		Calibration cal2= cal.copy();
		

		// RGB images are split into red, green and blue images. The green and blue ones are
		// closed by title, leaving the red channel, which is profiled from here on.
		if (imp.getBitDepth()==24) // images somehow come in as RGB after selecting for a time - need to change this to monochrome
		{
			splitStack(imp);
			String s2= s+" (green)";
			String s3= s+" (blue)";
			IJ.runMacro("selectImage(\"" +s2+ "\")");
			IJ.runMacro("close()");
			IJ.runMacro("selectImage(\"" +s3+ "\")");
			IJ.runMacro("close()");
			imp=IJ.getImage();
		}
		// One pixel is set to pixelHeight units, e.g. a pixelHeight of 0.5 mm gives distance=2
		// known=1.
		IJ.runMacro("run(\"Set Scale...\",\"distance=" +1/cal2.pixelHeight+" known=1 pixel=1 unit="+cal2.getUnits()+"\")");
		double pixel_height=cal2.pixelHeight;
		String units_output=cal2.getUnits();
		// Inch calibrations are converted to millimetres, e.g. 0.01 in per pixel becomes 0.254 mm,
		// about 3.94 pixels per mm.
		if (PixelUnits().equals("inches")){ 
			IJ.runMacro("run(\"Set Scale...\",\"distance=" +1/(cal2.pixelHeight*25.4)+" known=1 pixel=1 unit=mm\")"); 
			pixel_height=cal2.pixelHeight*25.4;
			units_output="mm";
		};
	
		// The saved bounds are applied as a rectangle, so a non-rectangular selection is profiled
		// by its bounding box.
		IJ.makeRectangle(selectionbounds.x,selectionbounds.y,selectionbounds.width,selectionbounds.height);
		// With averaging on, each point is the mean of one row of the rectangle, so the profile
		// runs top to bottom with one value per row. This matches ypos, which steps by
		// pixelHeight.
		ProfilePlot aplot = new ProfilePlot(imp, true);
		double[] a = aplot.getProfile();
		double max=aplot.getMax(); 
		double min=aplot.getMin();
		double[] ypos = new double[a.length];
		float[] z = new float[a.length];
		float[] z2 = new float[a.length];
		int i;

		for (i = 0; i<a.length; i++)
		{
			// After inversion the brightest point becomes 0 and every value is 0 or more.
			a[i]=max-a[i]; // This here inverts the profile so that the peak becomes a trough
			// E.g. row 10 at 0.5 mm per pixel lies at 5 mm.
			ypos[i]=i*pixel_height;; 
		}

		// With 4 taps each value is the mean of 9 samples.
		double[] ayvg=moving_average(a,4); // average of each point calculated using surrounding points
		
	
		// find the highest point of the smoothed profile
		double half_dose_max=ayvg[0];
		// z and z2 hold the plotted positions and smoothed values as floats.
		z[0] = (float) ypos[0];
		z2[0] = (float) ayvg[0];
	 	for (i=1; i < ayvg.length; i++) {
	 		if (ayvg[i]>half_dose_max){
	 			// maximum yet encountered
	 			half_dose_max=ayvg[i]; 
	 			}
		    z[i] = (float) ypos[i];
		    z2[i] = (float) ayvg[i];
	 	}
		// The threshold is a fifth of the global maximum, e.g. 40 for a maximum of 200. drop_off
		// counts only after the profile has first risen above it, and stays -1 if it never falls
		// back.
		int drop_off=-1; // index at which the irradiated slab peters out and the profile drops back to baseline level
		int rise_up=-1;
		for (i = 0; i < ayvg.length; i++) {
			if (rise_up<0 && ayvg[i]>half_dose_max/5) {
	 			// found level at which profile begins rising
				rise_up=1;
			}	  
			if (rise_up>0 && drop_off<0 && ayvg[i]<=half_dose_max/5) {
				// found level at which profile first drops to a fifth of the maximum
				drop_off=i;
			}	  
		}
		
		// If drop_off is still -1 this loop does not run and i_max stays 0.
		int i_max=0;
		double max_before_droop=ayvg[0];
		for (i = 0; i < drop_off; i++) {
			if (ayvg[i]>max_before_droop){
				max_before_droop=ayvg[i];
				i_max=i;
			}
		}
		
		// The reference level is the highest smoothed value before the first drop-off, not the
		// global maximum held in half_dose_max.
		double half_dose_level=ayvg[i_max];
		int i_full_start=-1;
		int i_full_end=-1;
		// From drop_off onward, i_full_start is the first index back at or above the reference level
		// and i_full_end is the first later index below it.
		for (i = drop_off; i >= 0 && i < ayvg.length; i++) {
			if (ayvg[i]>=half_dose_level) {
	 			// found first point at or above the half-dose level
	 		   if (i_full_start<0){ 
	 			i_full_start=i;
	 		   }
			}	
		    else 
			{
				if (i_full_start>=0 && ayvg[i]<=half_dose_level && i_full_end<0) { // came here to find the end of the full-dose level
					i_full_end=i; 
		 		}
			}
		}
	
		// The profile is reversed and searched again with the same global maximum, so a band on
		// the other side of the peak can be found. ypos is not reversed, so the reversed values
		// are plotted against the original positions.
		if (i_full_start<0 || i_full_end<0) // no "full dose" level found below the half-dose highest peak
		{
			
			IJ.runMacro("showMessage(\"Error!\",\"The full dose values were not found below the half dose peak. Trying inverted image...\");");
			// reverse the profile and try again
			double[] ayvg2 = new double[ayvg.length];  // create a copy of the data
			for (i = 0; i<ayvg.length;  i++) {
				ayvg2[i]=ayvg[i];
			}
			// reverse the order of the data
			for (i = 0; i<ayvg.length;  i++) {
				ayvg[i]=ayvg2[ayvg.length-1-i];
			}
			// refresh the plotted values with the reversed profile
			for (i = 0; i<ayvg.length;  i++) {
			z[i] = (float) ypos[i];
			z2[i] = (float) ayvg[i];
			}
			// try to calculate the half dose location now, keeping the maximum found above
			 drop_off=-1; // index at which the irradiated slab peters out and the profile drops back to baseline level
			 rise_up=-1;
			for (i = 0; i < ayvg.length; i++) {
				if (rise_up<0 && ayvg[i]>half_dose_max/5) {
		 			// found level at which profile begins rising
					rise_up=1;
				}	  
				if (rise_up>0 && drop_off<0 && ayvg[i]<=half_dose_max/5) {
					// found level at which profile first drops to a fifth of the maximum
					drop_off=i;
				}	  
			}
			
			i_max=0;
			max_before_droop=ayvg[0];
			for (i = 0; i < drop_off; i++) {
				if (ayvg[i]>max_before_droop){
					max_before_droop=ayvg[i];
					i_max=i;
				}
			}
			
			half_dose_level=ayvg[i_max];
			i_full_start=-1;
			i_full_end=-1;
			for (i = drop_off; i >= 0 && i < ayvg.length; i++) {
				if (ayvg[i]>=half_dose_level) {
		 			// found first point at or above the half-dose level
		 		   if (i_full_start<0){ 
		 			i_full_start=i;
		 		   }
				}	
			    else 
				{
					if (i_full_start>=0 && ayvg[i]<=half_dose_level && i_full_end<0) { // came here to find the end of the full-dose level
						i_full_end=i; 
			 		}
				}
			}
		 
		}
		if (i_full_start<0 || i_full_end<0) // no "full dose" level found below the half-dose highest peak
		{
			IJ.runMacro("showMessage(\"Error!\",\"Could not find a full and a half dose level.\");");
			
		}
		// interpolate between corresponding ayvg values to find positions at the half-dose level
		else // full-dose location found OK
		{
			// r is the distance between the two reference-level crossings after drop_off, in
			// calibrated units.
			double[] full_edges= getposition(ypos, ayvg, drop_off,half_dose_level);
			// The 70% crossings are only used for the left end of the magenta line.
			double[] edges_70= getposition(ypos,ayvg,0, half_dose_max*0.7); // 70% level
			r=full_edges[1]-full_edges[0];
			PlotWindow.noGridLines = true;    
			
			Plot plot = new Plot("Irradiated slice thickness","Position ("+units_output+")", "Grayscale", z,z2);
			// The y axis runs 15% above the global maximum, e.g. to 230 for a maximum of 200.
			plot.setLimits(z[0],z[ayvg.length-1],0,half_dose_max*1.15);
			plot.setLineWidth(1);
			float[] halfdoseX = new float[2]; float[] halfdoseY = new float[2];
			float[] locationofhalfX = new float[2]; float[] locationofhalfY = new float[2];
			float[] locationoffullX = new float[2]; float[] locationoffullY = new float[2];
			
			// The red line is the midpoint of the two crossings, e.g. 7 mm for crossings at 4 and
			// 10 mm.
			locationofhalfX[0]= (float)(full_edges[0]+(full_edges[1]-full_edges[0])/2); locationofhalfX[1]=(float)(full_edges[0]+(full_edges[1]-full_edges[0])/2); //half-width distance
			locationofhalfY[0]=0; locationofhalfY[1]=(float)half_dose_max;
					
			halfdoseX[0]=(float)(edges_70[0]+(edges_70[1]-edges_70[0])/2); halfdoseX[1]=(float)(full_edges[0]);//0.7max line
			halfdoseY[0]=(float)half_dose_level; halfdoseY[1]=(float)half_dose_level;
					
			locationoffullX[0]=(float)full_edges[0]; locationoffullX[1]=(float)full_edges[1];
			locationoffullY[0]=(float)half_dose_level; locationoffullY[1]=(float)half_dose_level;
			
			plot.setColor(Color.red);
			plot.addPoints(locationofhalfX,locationofhalfY,Plot.LINE);
			plot.addLabel(0.4,0.1, "Irradiated slice thickness= "+ToString(r,2)+" "+units_output);
			
			plot.setColor(Color.magenta);
			plot.addPoints(halfdoseX,halfdoseY,Plot.LINE);
			
			plot.setColor(Color.green);
			plot.addPoints(locationoffullX,locationoffullY,Plot.LINE);
			
			plot.setColor(Color.black);
			plot.show();

		}
				
}
	/**
	 * Returns a new array and leaves the input unchanged. Each end is padded by repeating the
	 * first or last value, so with ntaps 1 the input [3,6,9] gives a first value of (3+3+6)/3 = 4.
	 */
	public double[] moving_average(double[] x, int ntaps)
    {
		int length= x.length;
		double[] answer = new double [length];
		int ans_length = answer.length;
		// Copy the array into the middle of a buffer with 'ntaps' extra values at the start and 'ntaps' extra values at the end.
		double[] padded_input = new double[length + 2*ntaps];
		
		for (int j=0; j < x.length; j++){
			padded_input[j+ntaps]=x[j];
		}
		for (int j=0; j < ntaps; j++){ // put the first and last value of the original array into the front and back so the moving average of the ends doesn't drop off to zero sharpish
			padded_input[j]=x[0];
			padded_input[length+2*ntaps-1-j]=x[length-1];
		}

       for (int n=0; n < ans_length; n++){
    	   answer[n]=x[n];
    	   for (int i=1; i <= ntaps; i++) {
            answer[n]=answer[n]+(padded_input[n+i+ntaps] + padded_input[n-i+ntaps]); // equal weights - kind of like a square window

    	   }
            answer[n] = answer[n]/((double)(2*ntaps+1));
        }
	return answer;
    }

	double PixelWidth() // returns image 'pixel width'
	{
		if (imp.getCalibration().pixelWidth != 0)
		{
			return imp.getCalibration().pixelWidth; 
		}
		else 
		{
					return 0.0;
		}
	}

	double PixelHeight() // returns image 'pixel height'
	{
		if (imp.getCalibration().pixelHeight != 0)
		{
			return imp.getCalibration().pixelHeight; 
		}
		else 
		{
					return 0.0;
		}
	}

	String PixelUnits() // returns image calibration units
	{
		return imp.getCalibration().getUnits(); 
	}
	
	/**
	 * The whole bounding rectangle is used, so pixels outside a non-rectangular selection also
	 * count.
	 */
	double mean() // returns the mean pixel value in the selection bounds
	{
		Rectangle selectionbounds=imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		double imageTotal = 0;
		for (int i = selectionbounds.x; i < (selectionbounds.x+selectionbounds.width); i++) 
		{
			for (int j = selectionbounds.y; j <(selectionbounds.y+selectionbounds.height); j++) 
			{
				imageTotal += ip.getPixelValue(i,j);
			}
		}
		double mean = imageTotal/((double)selectionbounds.width*(double)selectionbounds.height);
		return mean;
	}

	/**
	 * This is the population deviation (divides by N), e.g. values 1 and 3 give 1.
	 */
	double stdev() // returns the standard deviation of pixel values in the selection bounds
	{
		
		double mean = mean();
		Rectangle selectionbounds=imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		double deviation = 0;
		for (int i = selectionbounds.x; i < (selectionbounds.x+selectionbounds.width); i++)
			{
				for (int j = selectionbounds.y; j <(selectionbounds.y+selectionbounds.height); j++) 
				{
					deviation+= (mean-ip.getPixelValue(i,j))*(mean-ip.getPixelValue(i,j)); 

				}
			}
		double stdev=Math.sqrt(deviation/((double)selectionbounds.width*(double)selectionbounds.height));
		return stdev;
	}

	/**
	 * Returns where z2 first reaches the level at or after start, and where it next falls below
	 * it. Each position is interpolated linearly from the preceding sample, e.g. ypos 1 and 2 with
	 * z2 10 and 30 cross level 20 at 1.5.
	 */
	double[] getposition(double[] ypos, double[] z2, int start, double level)	
	{
	double[] y= new double [2];
	int j, i, i_at_point_before_half_level, i_at_point_after_half_level;
	i_at_point_before_half_level=-1;
	i_at_point_after_half_level=-1;
	// find the first index at or above the level and the first index after it that falls below the level (starting from the "start" position)
	for (i = start; i < z2.length; i++) {
		if (z2[i]>=level) { 
  		   if (i_at_point_before_half_level<0){ 
  			i_at_point_before_half_level=i; 
  		   }
		}
	    else 
		{
			if (i_at_point_before_half_level>=0 && z2[i]<=level && i_at_point_after_half_level<0) {
	 			i_at_point_after_half_level=i;
				                                   
	 		} 
		}
	}
	// interpolate between corresponding ypos values to find the positions where z2 crosses the level
	double dist1 = 0, dist2 = 0;
	if (i_at_point_before_half_level>0 && z2[i_at_point_before_half_level]>level) {
		// linear interpolation with the previous point
		dist1=(ypos[i_at_point_before_half_level]-ypos[i_at_point_before_half_level-1]) / (z2[i_at_point_before_half_level]-z2[i_at_point_before_half_level-1]); 
		double distfixed1=ypos[i_at_point_before_half_level]-dist1*z2[i_at_point_before_half_level];
		dist1=dist1*level+distfixed1;
	}
	else
	{
		// point lies exactly on the level
		dist1=ypos[i_at_point_before_half_level];
	}
	y[0]=dist1;

	j=0;
	if (z2[i_at_point_after_half_level]<level) {
		// linear interpolation with the previous point
		dist2=(ypos[i_at_point_after_half_level]-ypos[i_at_point_after_half_level-1]) / (z2[i_at_point_after_half_level]-z2[i_at_point_after_half_level-1]); 
		j=1;
		double distfixed2=ypos[i_at_point_after_half_level]-dist2*z2[i_at_point_after_half_level];
		dist2=dist2*level+distfixed2 ;
	}
	else
	{
		dist2=ypos[i_at_point_after_half_level];
	}
	y[1]=dist2;
	return y;
	}
	
	/**
	 * The same search, but positions are fractional indices, e.g. z2 of 10 at index 4 and 30 at
	 * index 5 cross level 20 at 4.5.
	 */
	double[] getposition(double[] z2, int start, double level)	
	{
	double[] y= new double [2];
	int j, i, i_at_point_before_half_level, i_at_point_after_half_level;
	i_at_point_before_half_level=-1;
	i_at_point_after_half_level=-1;
	// find the first index at or above the level and the first index after it that falls below the level (starting from the "start" position)
	for (i = start; i < z2.length; i++) {
		if (z2[i]>=level) { 
  		   if (i_at_point_before_half_level<0){ 
  			i_at_point_before_half_level=i; 
  		   }
		}
	    else 
		{
			if (i_at_point_before_half_level>=0 && z2[i]<=level && i_at_point_after_half_level<0) {
	 			i_at_point_after_half_level=i;
				                                   
	 		} 
		}
	}
	// positions are returned as (fractional) indices
	double dist1 = 0, dist2 = 0;
	double position1;
	if (z2[i_at_point_before_half_level]>level) {
		// linear interpolation with the previous point
		double slope1=-1.0 / (z2[i_at_point_before_half_level-1]-z2[i_at_point_before_half_level]); 
		position1=slope1*level+(i_at_point_before_half_level-slope1*z2[i_at_point_before_half_level]);
	}
	else
	{
		position1=(i_at_point_before_half_level);
	}

	j=0;
	if (z2[i_at_point_after_half_level]>z2[i_at_point_before_half_level]) {
		dist1=1.0 / (z2[i_at_point_after_half_level+1]-z2[i_at_point_after_half_level]);
		dist2=i_at_point_after_half_level-dist1*z2[i_at_point_after_half_level];
		j=1;
	}
	else if (z2[i_at_point_after_half_level]<z2[i_at_point_before_half_level]) {
		dist1=1.0 / (z2[i_at_point_after_half_level]-z2[i_at_point_after_half_level-1]);
		dist2=i_at_point_after_half_level-dist1*z2[i_at_point_after_half_level];
		j=1;
	}
	double span=0;
	if (j<1)
	{
		span=dist1*z2[i_at_point_before_half_level]+dist2-position1;
		y[1]=dist1*z2[i_at_point_before_half_level]+dist2;
	}
	else
	{
		span=i_at_point_after_half_level-position1;
		y[1]=i_at_point_after_half_level;
	}
	y[0]=position1;
	return y;
	}

	/**
	 * Each RGB slice is replaced by three 8-bit slices, and the original window is hidden.
	 */
	public void splitStack(ImagePlus imp) {
	    int w = imp.getWidth();
	    int h = imp.getHeight();
	    ImageStack stack1 = imp.getStack();
	    ImageStack stackRed = new ImageStack(w, h);
	    ImageStack stackGreen = new ImageStack(w, h);
	    ImageStack stackBlue = new ImageStack(w, h);
	    
	    int nSlices = stack1.getSize();
	    for (int i=1; i<=nSlices; i++) {
	        IJ.showStatus(i + "/" + nSlices);
	        byte[] r = new byte[w*h];
	        byte[] g = new byte[w*h];
	        byte[] b = new byte[w*h];
	        
	        ((ColorProcessor)stack1.getProcessor(1)).getRGB(r, g, b);
	        // Slice 1 is always read and then deleted, so it is always the next unread slice.
	        stack1.deleteSlice(1);
	        stackRed.addSlice(null, r);
	        stackGreen.addSlice(null, g);
	        stackBlue.addSlice(null, b);
	        IJ.showProgress((double)i/nSlices);
	    }
	    String title = imp.getTitle();
	    imp.hide();
	    new ImagePlus(title+" (red)", stackRed).show();
	    new ImagePlus(title+" (green)", stackGreen).show();
	    new ImagePlus(title+" (blue)", stackBlue).show();
	}

	public String ToString (double x, int decimals){
		return IJ.d2s(x,decimals);
	}
	public String ToString(int x){
		return String.format("%d",x);
	}
}
