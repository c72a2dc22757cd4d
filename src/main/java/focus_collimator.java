/*
 * Measures the distance between two centres on a profile through a rectangular selection and plots
 * both. One centre is found at 25% and the other at 80% of the profile's peak. run reduces an RGB
 * image to its red channel and sets the scale from the pixel height, turning inches into
 * millimetres. It then takes a row-averaged profile of the selection, inverts and smooths it, and
 * passes it to getposition for two pairs of edges. Each centre is the midpoint of its pair, and
 * their difference is labelled as the discrepancy.
 */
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

public class focus_collimator implements PlugInFilter {
	ImagePlus imp;

	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		return DOES_ALL;
	}
 
	public void run(ImageProcessor ip) {
		Roi roi = imp.getRoi();
		if (roi!=null) {	
			Rectangle r  = roi.getBounds();
			String imp_title = imp.getTitle();
			Calibration cal_original  = imp.getCalibration();
			// A copy taken before any split, so the scale values read below stay those of the
			// starting image even after imp is reassigned.
			Calibration cal = cal_original.copy();
			double step = 0.0;
			
			// An RGB image is split into channels, and only the red channel window stays open; it
			// is profiled from here on.
			if (imp.getBitDepth() == 24) {
				splitStack(imp);
				String imp_title1 = imp_title+" (green)";
				String imp_title2=  imp_title+" (blue)";
				IJ.runMacro("selectImage(\""+imp_title1+"\")");
				IJ.runMacro("close()");
				IJ.runMacro("selectImage(\""+imp_title2+"\")");
				IJ.runMacro("close()");
				// imp now refers to the active image, from which the profile is taken.
				imp=IJ.getImage();
			}
			// Sets 1/pixelHeight pixels per unit: a pixel height of 0.2 mm gives distance=5
			// known=1.
			IJ.runMacro("run(\"Set Scale...\",\"distance="+1/cal.pixelHeight+" known=1 pixel=1 unit="+cal.getUnits()+"\")");
			
			double original_pw = cal.pixelHeight;
			double pw = cal.pixelHeight;
			String unit = cal.getUnits();
			// Inch units are converted: a pixel height of 0.01 inch becomes 0.254 mm, for both the
			// scale and the profile spacing pw.
			if (PixelUnits().equals("inches")) {
				IJ.runMacro("run(\"Set Scale...\",\"distance="+1/(cal.pixelHeight*25.4)+" known=1 pixel=1 unit=mm\")");
				pw *= 25.4;
				unit = "mm";	
			}
			// Puts the original selection bounds back as a rectangle on the current image, since
			// ProfilePlot needs a selection.
			IJ.makeRectangle(r.x,r.y,r.width,r.height);
			
			// With true, each row of the rectangle is averaged, giving a profile down the
			// selection; this is why pixel height sets the sample spacing pw.
			ProfilePlot prof = new ProfilePlot(imp,true);
			double[] list = prof.getProfile();
			double h = prof.getMax();
			double l = prof.getMin();
			double[] pos = new double[list.length];
			float[] x = new float[list.length]; 
			float[] y = new float[list.length]; 
			// invert the profile so the field appears as a peak
			for (int i=0;i<list.length;i++) {
				// h is the raw maximum, so every inverted value is zero or more, and the darkest
				// sample is highest.
				list[i] = h-list[i];
				pos[i] = i*pw;
			}
			
			// Order 4 averages nine samples, four on either side.
			double[] filtered = moving_average(list, 4);
			
			// h becomes the smoothed maximum, the reference for both thresholds.
			h = filtered[0];
			x[0] = (float) pos[0];
			y[0] = (float) filtered[0];
			for (int i=1;i<filtered.length;i++) {
				if (filtered[i]>h) h =filtered[i]; 
				x[i] = (float) pos[i];
				y[i] = (float) filtered[i];
			}
			
			double width=35.0, diff1=100.0,diff2=100.0;
			double proportion = 0.8, norm_height=h;
			// The smoothed profile is non-negative and both thresholds lie at or below its
			// maximum, so getposition always finds a sample that reaches them.
			double[] list1 = getposition(pos,filtered,0,0.25*norm_height);
			double[] list2 = getposition(pos,filtered,0,proportion*norm_height);
			double diff=0.0,min_diff=0,cent1=1000.0,cent2=1000.0;
		
			// Edges at 10.0 and 14.0 give a centre of 12.0.
			double centre1 = list1[0]+(list1[1]-list1[0])/2.0;
			double centre2 = list2[0]+(list2[1]-list2[0])/2.0;

			PlotWindow.noGridLines = true; 
			Plot plot;
			plot = new Plot("Focus-collimator alignment","Position ("+unit+")","Grayscale", x, y);
			// Shows only the middle 30% of the position range, from 0.35 to 0.65 of the last
			// position, with 10% headroom above the peak.
			plot.setLimits(x[list.length-1]*0.35,x[list.length-1]*0.65,0,h*1.1);
			plot.setLineWidth(1);
			float[] xpt = new float[2];
			float[] ypt = new float[2];
			float[] x2pt = new float[2];
			float[] y2pt = new float[2];
			xpt[0] = (float)centre1;
			xpt[1] = (float)centre1;
			ypt[0] = (float)0;
			ypt[1] = (float) h;
			x2pt[0] = (float)centre2;
			x2pt[1] = (float)centre2;
			y2pt[0] = (float)0;
			y2pt[1] = (float) h;
			plot.setColor(Color.red);
			plot.addLabel(0.6,0.1,"Centre broad= "+ToString(centre1,2));
			// Each centre is drawn as a vertical line from 0 to the peak; shape 2 is Plot.LINE.
			plot.addPoints(xpt,ypt, 2);
			plot.setColor(Color.green);	
			plot.addLabel(0.6,0.2,"Centre narrow= "+ToString(centre2,2));
			plot.addPoints(x2pt,y2pt, 2);
			plot.setColor(Color.black);
			plot.addLabel(0.6,0.3,"Discrepancy= "+ToString(centre1-centre2,3)+" "+unit);
			plot.show();
		}else{
			IJ.log("Selection is required");	
		}	
	}
	
	/**
	 * temp holds x with order copies of x[0] before it and of x[n-1] after it, so with order 4,
	 * y[0] = (5·x[0]+x[1]+x[2]+x[3]+x[4])/9.
	 */
	public double[] moving_average(double[] x, int order) {
		int n=x.length;
		double[] y = new double[n];
		double[] temp = new double [n+2*order];
		for (int i=0;i<n;i++) {
			temp[i+order] = x[i];
		}
		for(int i=0;i<order;i++) {
			temp[i]=x[0];
			temp[n+2*order-1-i]=x[n-1];	
		}
		for (int i=0;i<n;i++){
			y[i]=x[i];
			for (int j=1;j<=order;j++) {
				y[i]+=temp[i+j+order]+temp[i-j+order];
			}
			y[i]/=(2.0*order+1.0);
		}
		return y;
	}
	
	double PixelWidth() {
		return imp.getCalibration().pixelWidth;
		}
	
	double PixelHeight() {
		return imp.getCalibration().pixelHeight;
		}

	String PixelUnits() {
		return imp.getCalibration().getUnits();
		}

	/**
	 * Mean over the bounding rectangle of the selection on the current processor; a selection is
	 * required.
	 */
	double mean() { 
        	Rectangle r = imp.getRoi().getBounds();
        	ImageProcessor ip = imp.getProcessor();
        	double sum=0;
        	for (int x=r.x;x<r.x+r.width;x++)
                	for (int y=r.y;y<r.y+r.height;y++)
                        	sum+=ip.getPixelValue(x, y);
        	sum/=(double)r.width*(double)r.height;
        	return sum;
		} 

	/**
	 * Population standard deviation, divided by the pixel count, over the same rectangle as mean.
	 */
	double stdev() {
        	double mean=mean();
        	double sum=0;
        	Rectangle r = imp.getRoi().getBounds();
        	ImageProcessor ip = imp.getProcessor();
        	for (int x=r.x;x<r.x+r.width;x++)
                	for (int y=r.y;y<r.y+r.height;y++)
                        	sum+=(mean-ip.getPixelValue(x, y))*(mean-ip.getPixelValue(x, y));
        	sum/=(double)r.width*(double)r.height;
        	return Math.sqrt(sum);
		}
	
	// positions where y rises above and falls back below threshold, linearly interpolated in x
	double[] getposition(double[] x, double[] y, int start, double threshold) {
		double[] edges = new double[2];
		int left=-1,right=-1,i;
		// left is the first sample at or above threshold; right is the first later sample below
		// it.
		for (i=start;i<y.length;i++) {
			if (y[i]>=threshold) {
				if (left<0) {
					left = i;
					}
			}else{
				if(left>=0 && y[i]<=threshold) {
					if (right<0) { 
					right=i;	
					}
				}
			}
		}
		// A profile that never falls back below the threshold ends its edge at the selection end.
		if (right<0) right=y.length-1;
		double ml = 0.0, cl=0.0;
		double mr = 0.0, cr=0.0;
		// Interpolates x linearly between samples left-1 and left: x values 1.0 and 1.2 at y 10
		// and 30 with threshold 20 give 1.1. At index 0 or on an exact hit, the sample's own x is
		// used.
		if (left>0 && y[left]>threshold) {	
			ml = (x[left]-x[left-1])/(y[left]-y[left-1]);
			cl=x[left]-ml*y[left];
			edges[0]=ml*threshold+cl;
		}else{
			edges[0]=x[left];
		}
		// When right was found below threshold it lies past left, so right-1 exists for the same
		// interpolation.
		if (y[right]<threshold) {
			mr = (x[right]-x[right-1])/(y[right]-y[right-1]);
			cr=x[right]-mr*y[right];
			edges[1]=mr*threshold+cr;
		}else{
			edges[1]=x[right];
		}
		return edges;
	}

	/**
	 * Runs the same edge search in sample-index units; the left edge comes from samples left-1 and
	 * left. The right edge uses the neighbour after right when y[right] exceeds y[left], the one
	 * before it when it is lower, and right itself when they are equal.
	 */
	double[] getposition(double[] y, int start, double threshold) {
		double[] edges = new double[2];
		int left=-1,right=-1,i;
		for (i=start;i<y.length;i++) {
			if (y[i]>=threshold) {
				if (left<0) {
					left = i;
					}
			}else{
				if(left>=0 && y[i]<=threshold) {
					if (right<0) { 
					right=i;	
					}
				}
			}
		}
		double ml = 0.0, cl=0.0;
		double mr = 0.0, cr=0.0;
		boolean valid_right=false;
		if (y[left]>threshold) {	
			ml = -1/(y[left-1]-y[left]);
			cl=ml*threshold+(left-ml*y[left]);
		}else{
			cl += left;
		}
		if (y[right]>y[left]) {
			mr = 1/(y[right+1]-y[right]);
			cr=right-mr*y[right];
			valid_right=true;
		}else if (y[right]<y[left]) {
			mr = 1/(y[right]-y[right-1]);
			cr=right-mr*y[right];
			valid_right=true;
		}
		double x1 = 0.0;
		if (valid_right) {
			x1 = mr*threshold+cr-cl;
			edges[1]=mr*threshold+cr;
		}else{
			x1 = right-cl;
			edges[1]=right;	
		}
		edges[0]=cl;
		return edges;
	}	

	/**
	 * Empties the source stack, reading and deleting slice 1 n times while its red, green and blue
	 * bytes fill three new stacks. It then hides the source and shows the three new images under
	 * titles ending " (red)", " (green)" and " (blue)", which run relies on.
	 */
	public void splitStack(ImagePlus imp0) {	
    	int w = imp0.getWidth();
        int h = imp0.getHeight();  
    	ImageStack stackR,stackG,stackB, stackR0,stackG0,stackB0;
    	ImagePlus impR,impG,impB;   
    	ImageStack stack0 = imp0.getStack(); 
        stackR0 = new ImageStack(w, h);
        stackG0 = new ImageStack(w, h);
        stackB0 = new ImageStack(w, h);
        int n =  stack0.getSize();
		byte[] red,green, blue;
    	for (int i=1; i<=n; i++){
            IJ.showStatus(i+"/"+n);
			red = new byte[w*h];
 			green = new byte[w*h];
			blue = new byte[w*h];
 			ColorProcessor cp = (ColorProcessor)stack0.getProcessor(1);
 			cp.getRGB(red,green,blue);
			stack0.deleteSlice(1);
			stackR0.addSlice(null, red);
			stackG0.addSlice(null, green);
			stackB0.addSlice(null, blue);
            IJ.showProgress((double)i/n);
		}

		String title = imp0.getTitle();
		
		imp0.hide();
		impR = new ImagePlus(title+" (red)", stackR0);
		impR.show();
		impG = new ImagePlus(title+" (green)", stackG0);
		impG.show();
		impB = new ImagePlus(title+" (blue)", stackB0);
		impB.show();

	}

	public String ToString(double value, int nDec){
	return IJ.d2s(value,nDec);
	}

	public String ToString(int value){
	return String.format("%d", value);
	}
}
