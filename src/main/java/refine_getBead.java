/*
 * Classifies each slice of a stack by whether one point stands far above the other bright points.
 * For every slice, run calibrates from DICOM tags and collects the 50 brightest points lying at
 * least 5 calibrated units apart. A bead is called when the brightest exceeds the median of the 50
 * by 5.5 standard deviations. Slice numbers go into comma lists, and when both kinds occur,
 * removeSlices strips the non-bead slices from the image and the bead slices from a duplicate.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.plugin.filter.Info;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

public class refine_getBead implements PlugInFilter {
	ImagePlus imp;

	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		return DOES_ALL;
	}
 
	public void run(ImageProcessor ip) {
		int nslices = imp.getStackSize();
        int nMaxPoints=50, minSeparation=5;
        double[] max = new double[nMaxPoints];
        int[] max_x = new int[nMaxPoints];
        int[] max_y = new int[nMaxPoints];
        max[0] = ip.getPixelValue(0,0);
        max_x[0] = 0;
        max_y[0] = 0;
        int min=0;
        String yes_bead = "", no_bead = "";
        int nYesBead = 0, nNoBead = 0;
        // Duplicated before any removal, so it keeps the original slice numbering used by the
        // lists.
        ImagePlus imp1 = imp.duplicate();
		for(int i=1;i<=nslices;i++){
			imp.setSlice(i);
			calibrateImage();
            double pixel_width = PixelWidth();
			// Every slot restarts at the value of pixel (0,0), the floor a candidate must reach.
			for (int j=0;j<nMaxPoints;j++){max[j] = ip.getPixelValue(0,0); max_x[j]=0; max_y[j]=0;}
			// to find nMaxPoints highest pixel values
			int mxx = imp.getWidth(); 
            int mxy = imp.getHeight();
			double mx = 0.0;
			for (int x=0;x<mxx;x++)
				for (int y=0;y<mxy;y++) {
					double pixel = ip.getPixelValue(x,y);
					// >= keeps the last of equal maxima in scan order, with x as the outer loop
					// and y as the inner one.
					if (pixel>=max[0]) {
						max[0]=pixel;
						max_x[0] = x;
						max_y[0] = y;
						}
				}
		
			// Each later maximum must lie at least 5.0 calibrated units from every point stored
			// before it.
			// For example, a pixel width of 0.5 means 10 pixels.
			for (int j=1;j<nMaxPoints;j++){
				for (int x=0;x<mxx;x++)
					for (int y=0;y<mxy;y++) {
						double pixel = ip.getPixelValue(x,y);
						if (pixel>=max[j]) {
							Boolean valid = true;
							for (int k=0;valid&&k<j;k++) {
								// With no Pixel Spacing tag the width is 0, every distance is 0,
								// and every slot after the first keeps the value of pixel (0,0).
								double distance = Math.sqrt((max_x[k]-x)*(max_x[k]-x)+(max_y[k]-y)*(max_y[k]-y))*pixel_width;
								if (distance<minSeparation) {
									valid = false;
									}
								}
							if (valid){
								max[j]=pixel;
								max_x[j]=x;
								max_y[j]=y;					
							}
						}
					}
			}
			double mean=0.0, stdev=0.0, median=0.0;
			for (int j=0;j<nMaxPoints;j++){mean+=max[j];}
			mean/=nMaxPoints;
			stdev = 0.0;
			// The median is taken from the slots as stored: for 50, the mean of max[24] and
			// max[25].
			if (isEven(nMaxPoints)) {
				median = (max[nMaxPoints/2-1]+max[nMaxPoints/2])/2.0;
			}else{
				median = max[nMaxPoints/2];
			}
			for (int j=0;j<nMaxPoints;j++){stdev+=(max[j]-mean)*(max[j]-mean);}
			stdev = Math.sqrt(stdev/nMaxPoints);
			String text="", bead="Bead"; 
			// a bead shows up as a maximum well above the other local maxima
			if(max[0]-median>=5.5*stdev && stdev>0.0) {
				yes_bead=yes_bead+i+",";	
				nYesBead++;
			}else{
				bead ="No Bead";
				no_bead=no_bead+i+",";	
				nNoBead++;
			}
			// Columns: verdict, slice, mean, median, stdev, maximum, maximum minus median.
			text = bead+"       "+i+"        "+mean+"       "+median+"          "+stdev+"        "+max[0]+"       "+(max[0]-median);
			IJ.log(text);		
		}
		// Slices are removed only when both verdicts occur; if every slice agrees, the image stays
		// whole and the duplicate is closed.
		if (nNoBead>0 && nNoBead<nslices) {
			removeSlices(no_bead,imp);
			imp.setTitle("Bead detected as present");
			}
		if (nYesBead>0 && nYesBead<nslices) {
			removeSlices(yes_bead,imp1);
			imp1.setTitle("Bead not detected");
            imp1.show();
			}
		else{
			imp1.close();
			}

	}

	double mean() { 
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		double mean=0;
		for (int x=r.x;x<r.x+r.width;x++)
			for (int y=r.y;y<r.y+r.height;y++)
				mean+=ip.getPixelValue(x, y);
		mean/=(double)r.width*(double)r.height;
		return mean;
		} 

	double stdev() {
		double mean=mean();
		double stdev=0;
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		for (int x=r.x;x<r.x+r.width;x++)
			for (int y=r.y;y<r.y+r.height;y++)
				stdev+=(mean-ip.getPixelValue(x, y))*(mean-ip.getPixelValue(x, y));
		stdev/=(double)r.width*(double)r.height;
		return Math.sqrt(stdev);
		}

	double stdev(double mean) {
		double stdev=0;
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		for (int x=r.x;x<r.x+r.width;x++)
			for (int y=r.y;y<r.y+r.height;y++)
				stdev+=(mean-ip.getPixelValue(x, y))*(mean-ip.getPixelValue(x, y));
		stdev/=(double)r.width*(double)r.height;
		return Math.sqrt(stdev);
		}

	/**
	 * Takes comma-separated items such as "3" or "5-7"; a trailing comma adds no item because
	 * split drops trailing empty strings.
	 */
	public void removeSlices(String list, ImagePlus imp1){
		String[] item = list.split(",");
		int n = imp1.getStackSize();
		// maps original slice numbers to current positions as slices are removed
		int[] identity = new int[n+1];
		for (int i=0;i<n+1;i++) {identity[i]=i;}
		for(int i=0;i<item.length;i++) {
			if (item[i].indexOf("-")>=0) {
				int first = (int)ConvertStringToDouble(item[i].substring(0,item[i].indexOf("-")));
				int last = (int)ConvertStringToDouble(item[i].substring(item[i].indexOf("-")+1));
				for (int j=first; j<last+1; j++) {
					deleteSlice(j, imp1, identity);
				}
			}else{
                
				deleteSlice((int)ConvertStringToDouble(item[i]), imp1, identity);
			}
		}
	}
    
	public void deleteSlice(int n, ImagePlus imp2, int[] c) {
		ImageStack stack = imp2.getImageStack();
		this.imp.setSlice(c[n]);
		stack.deleteSlice(c[n]);
		// Every later original slice moves down one position: after deleting original 2, original
		// 5 sits at position 4.
		for (int i=n+1; i<c.length; i++) c[i]--;
		imp2.setStack(stack);
	}

	public boolean isEven(int i) {
		// A fraction in i/2.0 means odd: 50 gives 25.0 (even), 7 gives 3.5 (odd).
		if (i/2.0-(int)(i/2.0)>0.0) {
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Applies intercept and slope as calibrated = intercept + slope·raw, with signed data shifted
	 * by 32768 and a zero slope taken as 1. The pixel size is the first Pixel Spacing value, or 0
	 * when the tag is absent.
	 */
	public void calibrateImage(){
		Calibration cal  = imp.getCalibration();
		int is_signed;
		double[] coeff = new double[2];
		
		is_signed = (int)getNumericTag("0028,0103", imp.getProcessor());
		double intercept;
		if(is_signed == 1) {
			intercept = -32768.0 + getNumericTag("0028,1052", imp.getProcessor());			
			IJ.log("Detected Signed Short pixel data!");
		}else{
			intercept = getNumericTag("0028,1052", imp.getProcessor());					
		}
		
		double slope = getNumericTag("0028,1053", imp.getProcessor());
		if(slope==0) slope=1;
		coeff[0]=intercept; coeff[1]=slope;
		cal.setFunction(Calibration.STRAIGHT_LINE,coeff,"CTnos");		
		
		double pixspacing = getNumericTag("0028,0030", imp.getProcessor());
		cal.pixelWidth=pixspacing;
		cal.pixelHeight=pixspacing;
		imp.setCalibration(cal);
	}

	double PixelWidth() {
		return imp.getCalibration().pixelWidth;
	}
	
	/**
	 * Text that is not a number gives positive infinity; both outcomes are printed to standard
	 * output.
	 */
	public double ConvertStringToDouble(String strInput) {
		String str = strInput;
		try {
			double d = Double.valueOf(str.trim());
			System.out.println("double d = " + d);
			return d;
		} catch (NumberFormatException nfe) {
			System.out.println("NumberFormatException: " + nfe.getMessage());
			return Double.POSITIVE_INFINITY;
		}
	}

	/**
	 * Returns the untrimmed text after the first colon following the tag, up to the next newline,
	 * or an empty string.
	 */
	public String getTag(String tag, ImageProcessor ip){
		String info = new Info().getImageInfo(imp, ip);
		int index1 = info.indexOf(tag);
		if (index1==-1)
			return "";
		int index2 = info.indexOf(":", index1);
		if (index2==-1)
			return "";
		int index3 = info.indexOf("\n", index2);
		String value = info.substring(index2+1, index3);
		return value;
		}

	/**
	 * An absent tag reads as 0.0; only the part before the first backslash is parsed.
	 */
	public double getNumericTag(String tag, ImageProcessor ip){
		String s = getTag(tag, ip);
		if (s=="")
			return 0.0;
		// multi-valued tags: keep only the first value
		int idx=s.indexOf("\\");
		if (idx>0){s=s.substring(0, idx);}
		return ConvertStringToDouble(s);
		}	
}
