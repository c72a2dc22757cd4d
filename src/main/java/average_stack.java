/*
 * Averages every slice of an 8- or 16-bit grey stack into one 16-bit image and shows it. run first
 * calls calibrateImage, which reads DICOM header values as text through getTag and getNumericTag.
 * From them it sets a straight-line CT-number calibration and a pixel size on the source. Raw
 * pixel values are then summed per position over all slices and divided by the slice count. The
 * source's calibration is copied to the result, so the average reads in the same units.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.io.FileInfo;
import ij.measure.Calibration;
import ij.plugin.filter.Info;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

public class average_stack implements PlugInFilter {
	ImagePlus imp;

	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		// Raw values are summed and the average is a 16-bit image, so only 8- and 16-bit grey
		// stacks are taken.
		return DOES_8G + DOES_16;
	}
 
	public void run(ImageProcessor ip) {
        // Calibration must be set on the source before copyScale below copies it to the average.
        calibrateImage();
        double pixelSpacing = getNumericTag("0028,0030", ip);
        FileInfo fi=imp.getFileInfo();
        int w=ip.getWidth();
        int h=ip.getHeight();
        double intercept = getNumericTag("0028,1052", ip);
        int n=imp.getStackSize();
        Calibration cal = imp.getCalibration();
        double[][] sum = new double[w][h];
        double sliceThickness = getNumericTag("0018,0050", ip);
        int begin=1;        
        int pixel = 0;
        for (int x=0;x<w;x++)
            for (int y=0;y<h;y++) {
                sum[x][y] = 0.0;
            }
            
        // Slices are numbered 1 to n, so the loop runs through k = n, reading raw values through
        // ip after selecting slice k.
        for (int k=begin; k<n+1; k++) {
            imp.setSlice(k);           
            for (int x=0;x<w;x++)
                for (int y=0;y<h;y++) {
                    pixel = ip.getPixel(x, y);
                    sum[x][y]+=pixel;
                }
        }
        ImageProcessor ip3 = new ShortProcessor(w, h);
        ImagePlus imp3 = new ImagePlus("Stack average", ip3);     
        imp3.setProcessor(null, ip3);
        imp.setSlice(1);
	    for (int x=0;x<w;x++)
            for (int y=0;y<h;y++) {
                // The mean is rounded half up: sums of 100, 100 and 101 over 3 slices give 100.33,
                // stored as 100.
                ip3.putPixelValue(x,y,(int)Math.round(sum[x][y]/n));
            }
	    // The average takes the source's calibration, so its raw means convert to CT numbers the
	    // same way.
	    imp3.copyScale(imp);
	    imp3.setFileInfo(fi);
	    imp3.show();
        IJ.resetMinAndMax();
        imp3.updateAndDraw();
	}
    
    /**
     * A KVP value (0018,0060) of zero, which getNumericTag also returns when the tag is absent, is
     * taken to mean there is no header, and the calibration is left unchanged.
     */
    public void calibrateImage(){
        Calibration cal  = this.imp.getCalibration();
        double[] coeff = new double[2];
            
        int is_signed = 0;
        double kvp = getNumericTag("0018,0060", this.imp.getProcessor());
        if (kvp == 0.0){
            IJ.log("Detected Image without DICOM header - assuming already calibrated");
        }else{
            is_signed = (int)getNumericTag("0028,0103", this.imp.getProcessor());     
            double intercept;
            if(is_signed == 1) {
                // ImageJ stores signed data offset by 32768, so coeff[0] is the intercept tag less
                // 32768: raw 32768 maps to the intercept when coeff[1] is 1.
                intercept = -32768.0 + getNumericTag("0028,1052", this.imp.getProcessor());           
                IJ.log("Detected Signed Short pixel data!");
            }else{
                intercept = getNumericTag("0028,1052", this.imp.getProcessor());                    
            }
        
            double slope = getNumericTag("0028,1053", this.imp.getProcessor());
            double pixspacing = getNumericTag("0028,0030", this.imp.getProcessor());
            // A zero slope would map every value to the intercept, so coeff[1] becomes 1.
            if(slope ==0) {slope=1;}
            // Calibrated value = coeff[0] + coeff[1]·raw; with intercept -1024 and slope 1, an
            // unsigned raw 1024 reads as 0.
            coeff[0]=intercept; coeff[1]=slope;
            cal.setFunction(Calibration.STRAIGHT_LINE,coeff,"CTnos");
            // Only the first Pixel Spacing value is used, for both width and height; without it
            // the size falls back to 1.0.
            if (pixspacing != 0.0){
                cal.pixelWidth=pixspacing;
                cal.pixelHeight=pixspacing;
            }else{
                cal.pixelWidth=1.0;
                cal.pixelHeight=1.0;                
            }
            this.imp.setCalibration(cal);
        }
    }
	
	/**
	 * Parses the trimmed text; text that is not a number gives positive infinity, and both
	 * outcomes are printed to standard output.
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
	 * Returns the untrimmed text from just after the first colon following the tag up to the next
	 * newline in the image info; an absent tag or colon gives an empty string.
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
	 * An empty result reads as 0.0, which callers treat as missing; for backslash-separated values
	 * only the part before the first backslash is parsed, so " 0.7\0.7" gives 0.7.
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
