import ij.IJ;
import ij.ImagePlus;
import ij.gui.ProfilePlot;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.filter.Info;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

public class z_sensitivity_no_plot implements PlugInFilter{
	ImagePlus imp;

	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		// This accepts 8-bit grey or colour, 16-bit, 32-bit and RGB images.
		return DOES_32+DOES_16+DOES_RGB+DOES_8G+DOES_8C;
	}
	public void run(ImageProcessor ip) {
		// The measurement runs only on ImageJ 1.44p or later.
		if (!IJ.versionLessThan("1.44p")) {
			Roi roi =imp.getRoi();
			// Calibration tags are read from the first slice's header.
			imp.setSlice(1);
			// Calibration must run before PixelWidth so psx comes from the header and not from the
			// image's previous calibration.
			calibrateImage();
			double sensitivity = 0;
			int rh; int rw; 
			double psx = PixelWidth();
			int rcx; int rcy;
			if(roi!=null){
				Rectangle r = roi.getBounds();
				rcy =r.y+ r.height/2;
				rcx=r.x+r.width /2; //Centre of ROI;
				rw = r.width;
			    rh = r.height;
			}else{
				
				// The warning is shown first, then the bead is located automatically.
				IJ.runMacro("showMessage(\"Warning!\",\"No r.o.i. selected! Attempting to detect automatically\");");
				rw = ip.getWidth(); 
			    rh = ip.getHeight(); 
			    Calibration cal=imp.getCalibration();
			    double[] centre = getBeadCentre();
			    rcx=(int)Math.round(centre[0]);
			    rcy=(int)Math.round(centre[1]);
			}
			
			/*find maximum element z element number (slice) */
			int rd;
			// rd is the half-width in pixels of a 20 mm square around the bead, taking pixel size
			// as mm from the header. For example, psx = 0.5 gives rd = 20 and a 40 x 40 pixel box.
			rd = (int)Math.round(10.0/psx);
			IJ.makeRectangle(rcx-rd, rcy-rd, 2*rd, 2*rd);//Create ROI to limit analysis area
			double max=0;
			double res =0;
			int n=0;
			double [] cps;
			int zs=imp.getStackSize();
			cps = new double[zs];

			double[]rpos;
			for(int j=1;j<zs+1;j++){
				imp.setSlice(j);
				// Tag 0020,1041 is the DICOM slice location. A missing tag reads as 0.0, and
				// unparseable text as +infinity.
				cps[j-1] = getNumericTag("0020,1041",ip);
				res = getmax();
				if(res>max){
					max =res;
					n=j;
				}
			}
			// working on +-10mm range at resolution of next slice
			double zmax = cps[n-1];
			IJ.log(""+n);
			// This averages slices n-2 to n+2, so n must lie between 3 and the stack size minus 2.
			double [] rpos3d=centreOfMass3D(n,2);
			rpos = new double[2];
			rpos[0]=rpos3d[0]; rpos[1]=rpos3d[1];
			int np = (int)Math.round(rpos3d[2]);

			double max2= cps[np-1];
 			IJ.makeRectangle((int)Math.round(rpos[0])-rd,(int)Math.round(rpos[1])-rd,2*rd,2*rd);//Create ROI to limit analysis area
			/*Set z positions 10 mm either side of the bead centre for the edge search*/
			int mn=0; int mx=0;int m=0;int fh=0; int fl=0;
			// The search window is 10 mm either side of the bead's z position, using slice
			// location values.
			double search1 =max2-10.0;
			double search2 =max2+10.0;
			/*find highest and lowest slices matching values in slicepos*/
			for(int j=1;j<zs+1;j++){
				// Exact matches use ==, so they only hit when a slice location equals the target
				// to the last bit.
				if(cps[j-1]==search1){
					mn=j;
					fl=1;
				}
				if(cps[j-1]==search2){
					mx=j;
					fh=1;
				}
			}
			
			if(fl<1){ //if we don't find exact match
				for(int j=1;j<zs;j++){
					// Slices j and j+1 bracket the target, whichever way positions run; the last
					// bracketing pair found wins.
					if((cps[j-1]-search1)*(cps[j]-search1)<0){
						mn=j;
						fl=1;
					}
				}
			}
			if(fl<1){
				IJ.log("Warning insufficient coverage along z- axis. Using limits of dataset!");
				if(cps[0]>cps[zs-1]){
					mn=zs-2;//Dataset decreases in z so lowest position is near the end
				}else{
					mn=1;// Dataset increases in z so lowest position is at 1
				}
					
			}else{
				if(mn<zs && Math.abs(cps[mn]-search1)<Math.abs(cps[mn-1]-search1)){
					mn=mn+1;//if the next slice is a better match use that instead
				}
			}
			if(fh<1){
				for(int j=1;j<zs;j++){
					if((cps[j-1]-search2)*(cps[j]-search2)<0){
						mx=j;
						fh=1;
					}
					
				}
			}
			if(fh<1){
				IJ.log("Warning insufficient coverage along z-axis. Using limits of dataset!");
				if(cps[0]>cps[zs-1]){
					mx=1;//Dataset decreases in z so highest position is at 1
				}else{
					mx=zs-2;// Dataset increases in z so highest position is near the end
				}
					
			}else{
				if(mx<zs && Math.abs(cps[mx]-search2)<Math.abs(cps[mx-1]-search2)){
					mx=mx+1;//if the next slice is a better match use that instead
				}
				
			}
			// Swapping keeps mn <= mx when slice positions decrease through the stack.
			if(mx<mn){
				m=mn;
				mn=mx;
				mx=m;
			}
			
			
			//Check mx and mn (outer most slices) are not out of bounds;
			if(mn==0){
				mn=mn+1;
			}
			if(mx==zs){
				mx=mx-1;
			}
			/*Sample the pixel value at the bead centre through every slice*/
			double[] prof = new double[zs];
			for(int j=1;j<=zs;j++){
				imp.setSlice(j);
				// One pixel per slice is sampled at the rounded lateral centre of mass.
				prof[j-1]= ip.getPixelValue((int) Math.round(rpos[0]),(int) Math.round(rpos[1]));
			}
			double tm=0;
			double bm=0;
			double [] tv=new double[5];
			double [] bv=new double[5];
			// tv takes five slices upward from mn and bv five slices downward from slice mx+1.
			// This needs mn+4 <= zs and mx >= 4.
			n=0; for(int j=mn; j<mn+5;j++){
				tv[n]=prof[j-1];
				tm=tm+tv[n];
				bv[n]=prof[mx-n];
				bm=bm+bv[n];
				n++;
			}
			tm=median(tv);
			bm=median(bv);
			
			// The background is the lower of the two end medians.
			if(tm>bm){
				tm=bm;
			}
			/*Crop data outside slice range*/
			double [] spos = new double[mx+1-mn];
			double [] slice_profile=new double[mx+1-mn];
			
			n=0; for(int j=mn; j<mx+1;j++){
				prof[j-1]=prof[j-1]-tm;
				spos[n]=cps[j-1];
				slice_profile[n]=prof[j-1];
				n++;
			}
			double []fwhm_pos = new double[2];
			// The half-maximum level uses the brightest ROI pixel over all slices, minus
			// background. For example, max 1000 and background 40 give a level of 480 on the
			// background-subtracted profile.
			fwhm_pos = getposition(spos,slice_profile,0,(max-tm)/2.0);
			
			IJ.log("HELICAL-Z-SENSITIVITY"+", FWHM = "+Math.abs(fwhm_pos[1]-fwhm_pos[0]));
			IJ.log("Test,z position (mm),pixel value (HU),"+ctHeaderInfo(true));
			for(int j=0;j<mx-mn+1;j++){
				// The background is added back so the listed values are the sampled pixel values;
				// the header values are those of the row's own slice.
				imp.setSlice(mn+j);
				IJ.log("HELICAL-Z-SENSITIVITY"+", "+spos[j]+","+(slice_profile[j]+tm)+","+ctHeaderInfo(false));
							
			}
			IJ.log("HELICAL-Z-SENSITIVITY"+", "+"Median background used for FWHM calculation"+" = "+tm);
		}
	
	}
	
	
	/*sort vector*/
	public double[] sort(double [] vector, Boolean ascending){
		/*sort entries in vector; ascending=true sorts increasing, ascending=false sorts decreasing
		 * 
		 */
		double temp;
		// Sorting works on a copy, so the caller's array keeps its order.
		double [] v1 = new double[vector.length];
		for(int i=0;i<vector.length;i++){
			v1[i]=vector[i];
		}
		
		/*find max*/
		for (int i =0; i<v1.length; i++){
	        int n = i;
	        for (int j = i + 1; j < v1.length; j++) {
	        	if(ascending){
	        		if (v1[j] < v1[n]) {
	        			n = j;
	        		}
	        	}else{
	        		if (v1[j] > v1[n]) {
		                n = j;
		                }
	        		}
	        	}
	        
	        if (n != i) {
	            temp=v1[i];
	            v1[i] = v1[n];
	            v1[n] = temp;
	        }
		}
		return v1;
			
		
	}
	/*calculate median of a vector*/
	public double median(double[] vector){
		double median;
		
		double [] vector_sorted=sort(vector,true);
		// n is the 1-based middle position
		double n=(vector_sorted.length+1.0)/2.0;
		
		if(Math.abs(n-Math.floor(n))>0){
			median = (vector_sorted[(int)Math.floor(n)-1]+vector_sorted[(int)Math.floor(n)])/2.0;
		}else{
			median =vector_sorted[(int)n-1];
		}
		return median;
		
		
		
		
	}
	/** get highest value within current roi*/
	public double getmax(){
		Roi roi = imp.getRoi();
		Rectangle r = roi.getBounds();
		ImageProcessor ip = imp.getProcessor();
		double max =ip.getPixelValue(r.x, r.y);
		/*find maximum within roi*/
		for(int x=r.x; x<r.x+r.width; x++){
			for(int y=r.y; y<r.y+r.height; y++){
				if(ip.getPixelValue(x,y)>max){
					max=ip.getPixelValue(x, y);
				}
			}
		}
		return max;
	}
	
	/** get position of maximum*/
	public double[] getmaxpos(){
		Roi roi = imp.getRoi();
		Rectangle r = roi.getBounds();
		ImageProcessor ip = imp.getProcessor();
		double max =ip.getPixelValue(r.x, r.y);
		double [] max_pos=new double[2];
		max_pos[0]=0;
		max_pos[1]=0;
		/*find maximum within roi, and position*/
		for(int x=r.x; x<r.x+r.width; x++){
			for(int y=r.y; y<r.y+r.height; y++){
				if(ip.getPixelValue(x,y)>max){
					max=ip.getPixelValue(x, y);
					max_pos[0]=x;
					max_pos[1]=y;
				}
			}
		}
		return max_pos;
	}
	public double interpolateyvalue(double[] x, double[] y, double xval){
		/*find index i in x where x(i)<=xval<x(i+1)*/
		double yval;
		int i_1=-1;int i_2=-1;
		double a,b;
		for(int i=0;i<x.length;i++){
				if(i_1<0){
					if(x[i]<=xval){
						if(x[i]==xval){
							yval=y[i];
							return yval;
						}else{
							i_1=i;
						}
					}
				}
		}
		/*find first index in x with x(i)>xval*/
		for(int i=0;i<x.length;i++){
			if(i_2<0){
				if(x[i]>xval){
					i_2=i;
				}
				
				
			}
			
		}
		if(i_2>i_1){
			if(i_2>=0){
				
				if(i_2>0){
					// Values are interpolated or extrapolated along the line through two
					// neighbouring samples. When no sample qualifies, the result is +infinity.
					a=(y[i_2]-y[i_2-1])/(x[i_2]-x[i_2-1]);
					b=y[i_2]-(a*x[i_2]);
					
				}else{
					a=(y[i_2+1]-y[i_2])/(x[i_2+1]-x[i_2]);
					b=y[i_2]-(a*x[i_2]);
				}
				yval = (a*xval)+b;
				return yval;
			}else{
				return Float.POSITIVE_INFINITY;
			}
		}else{
			if(i_1>=0){
					
					if(i_1>0){
						a=(y[i_1]-y[i_1-1])/(x[i_1]-x[i_1-1]);
						b=y[i_1]-(a*x[i_1]);
						
					}else{
						a=(y[i_1+1]-y[i_1])/(x[i_1+1]-x[i_1]);
						b=y[i_1]-(a*x[i_1]);
					}
					yval = (a*xval)+b;
					return yval;
				}else{
					return Float.POSITIVE_INFINITY;
				}
			
		}
		
	}
	
	/** moving average/ running means over vector y with window W*/
	public double[] moving_average(double[] y,int W){ 
		int n=y.length;
		/*Start with initialising output vector*/
		double [] yf = new double[n];
		// Each end is padded with W copies of the edge value, so the first and last outputs still
		// average 2W+1 samples. y must not be empty.
		double [] Y = new double[n +2*W];
		for(int i=0;i<n;i++){
			Y[i+W]=y[i];
		}
		for(int i=0;i<W;i++){
			Y[i]=y[0];
			Y[n+2*W-1-i]=y[n-1];
		}
		for(int i=0; i<n;i++){
			yf[i]=y[i];
			for(int j=1;j<=W;j++){
				yf[i]=yf[i]+Y[i+j+W]+Y[i-j+W];//add symmetrically
			}
			yf[i]=yf[i]/(1+(2*W));
		}
		return yf;
	}
	
	/*get pixel size*/
	double PixelWidth(){
		return imp.getCalibration().pixelWidth;
	}
	double PixelHeight(){
		return imp.getCalibration().pixelHeight;
	}
	String PixelUnits(){
		return imp.getCalibration().getUnits();
	}
	
	/** get the mean value of pixels within the current roi*/
	double mean(){
		Roi roi = imp.getRoi();
		Rectangle r = roi.getBounds();
		ImageProcessor ip = imp.getProcessor();
		double sum=0;
		/*sum pixel values within roi*/
		for(int x=r.x; x<r.x+r.width; x++){
			for(int y=r.y; y<r.y+r.height; y++){
				sum+=ip.getPixelValue(x,y);
			}
		}
		// This covers the ROI's bounding rectangle, not its exact shape.
		return sum/((double)r.width*r.height);
	}
	/** get the standard deviation from a mean*/
	double stdev(){
		double mean=mean();
		Roi roi = imp.getRoi();
		Rectangle r = roi.getBounds();
		ImageProcessor ip = imp.getProcessor();
		double sum=0;
		/*sum squared deviations within roi*/
		for(int x=r.x; x<r.x+r.width; x++){
			for(int y=r.y; y<r.y+r.height; y++){
				sum+=(mean-ip.getPixelValue(x,y))*(mean-ip.getPixelValue(x,y));
			}
		}
		// This divides by N, so it is the population standard deviation.
		return Math.sqrt(sum/((double)r.width*r.height));
	}
	double[] getposition(double[] x, double[] y, int d,double yval){
		 /*calculates the positions of the least left and right x-positions 
		  * that the values in a 1-D array y cross a particular value, yval*/
		 int r;
		 int n_max,n_min;
		 n_max=-1;
		 n_min=-1;
		 double [] pos=new double[2];
		    /*search along vector starting at start index d*/
		     for(int i=d;i<y.length;i++){
		         // n_max is the first index from d at or above yval, and n_min is the first later
		         // index below it. Both must be found, and n_max must be at least 1 when
		         // interpolating.
		         if(y[i]>=yval){
		             if(n_max<0){
		                 n_max=i;
		             }
		         }else if(n_max>=0 && y[i]<=yval){
		             if(n_min<0){
		                 n_min=i;
		             }
		         }
		     }
		double m,c;
 		/*find x=ymid crossing:*/
 		if(y[n_max]>yval){
 			m=(x[n_max]-x[n_max-1])/((y[n_max]-y[n_max-1]));
 			c=x[n_max]-m*y[n_max];
 			pos[0]=(m*yval)+c;
 		}else{
 			pos[0]=x[n_max];
 		}
 		/*find x=ymid crossing for ymin:*/
 		r=0;
 		if(y[n_min]<yval){
 			m=(x[n_min]-x[n_min-1])/(y[n_min]-y[n_min-1]);
 			c=x[n_min]-m*y[n_min];
 			pos[1]=(m*yval)+c;
 			r=1;
 		}else{
 			pos[1]=x[n_min];
 		}
		return pos;
		
	}
	double[] getposition(double[] y,int d,double yval){
		 /*calculates the positions of the least left and right x-positions 
		  * that the values in a 1-D array y cross a particular value, yval*/
		 int r;
		 int n_max,n_min;
		 n_max=-1;
		 n_min=-1;
		 double [] pos=new double[2];
		    /*search along vector starting at start index d*/
		     for(int i=d;i<y.length;i++){
		         if(y[i]>=yval){
		             if(n_max<0){
		                 n_max=i;
		             }
		         }else if(n_max>=0 && y[i]<=yval){
		             if(n_min<0){
		                 n_min=i;
		             }
		         }
		     }
		double m,c;
 		/*find x=ymid crossing:*/
 		m =0; c=0; //initialise 
 		int n_prev= n_max-1;
 		int n_post;
 		if(y[n_max]>yval){
 			// This puts pos[0] between n_max-1 and n_max. For example, y[prev] = -900, y[n_max] =
 			// -700 and yval = -800 give pos[0] = n_max - 0.5.
 			double m1=-1/(y[n_prev]-y[n_max]);
 			double c1= n_max-(m1*y[n_max]);
 			pos[0]=(m1*yval)+c1;
 		}else{
 			pos[0]=n_max;
 		}
 		/*find x=ymid crossing for ymin:*/
 		r=0;
 		n_post = n_min+1;
 		n_prev=n_min-1;
 		if(y[n_min]>y[n_max]){
 			m=1/(y[n_post]-y[n_min]);
 			c=n_min-(m*y[n_min]);
 			r=1;
 		}else if(y[n_min]<y[n_max]){
 			m=1/(y[n_min]-y[n_prev]);
			c=n_min-(m*y[n_min]);
			r=1;
		}
 		double width;
 		// r is 1 whenever y[n_min] differs from y[n_max], and then pos[1] is the integer index
 		// n_min.
 		if(r<1){
 			width=m*y[n_max]+c-pos[0];
 			pos[1]=m*y[n_max]+c;
 		}else{
 			width=n_min-pos[0];
 			pos[1]=n_min;
 		}

		return pos;
		
	}
	
	public double[] centreOfMass(){
		
		double[] com=new double[2];
		double threshold=0.75 *max();
		
		/** get the centre of mass of pixels within the current roi (filtered for threshold*/
		Roi roi = imp.getRoi();
		Rectangle r = roi.getBounds();
		ImageProcessor ip = imp.getProcessor();
		double mass=0;
		double pix=0;
		com[0]=0;
		com[1]=0;
		/*sum weighted positions within roi*/
		for(int x=r.x; x<r.x+r.width; x++){
			for(int y=r.y; y<r.y+r.height; y++){
				pix=ip.getPixelValue(x,y);
				if(pix>=threshold){
					com[0]+=pix*x;
					com[1]+=pix*y;
					mass+=pix;
				}
			}
		}
		// When no pixel reaches the threshold, the coordinates are NaN. For example, an ROI
		// maximum of -100 gives a threshold of -75.
		com[0]=com[0]/mass; com[1]=com[1]/mass;
		return com;
		
	}
	public double[] centreOfMass3D(int slice, int slices){
		/*first set imp slice to given slice;*/
		imp.setSlice(slice);
		double[] com=new double[3];
		double threshold=0.75 *max();
		
		/** get the centre of mass of pixels within the current roi (filtered for threshold*/
		Roi roi = imp.getRoi();
		Rectangle r = roi.getBounds();
		ImageProcessor ip = imp.getProcessor();
		double mass=0;
		double pix=0;
		com[0]=0;
		com[1]=0;
		com[2]=0;
		/*find sum of slices*/
		for(int z=-1*slices; z<=slices;z++){
			imp.setSlice(slice+z);
			// The rescale tags are read from the current slice's header.
			calibrateImage();
		
			for(int x=r.x; x<r.x+r.width; x++){
				for(int y=r.y; y<r.y+r.height; y++){
					pix=ip.getPixelValue(x,y);
					// The threshold comes from the centre slice only, so the other four slices are
					// filtered against the same value.
					if(pix>=threshold){
						com[0]+=pix*x;
						com[1]+=pix*y;
						com[2]+=pix*z;
						mass+=pix;
					}
				}
			}
		}
		// The z result is the mass-weighted mean offset added to the centre slice, giving a
		// fractional 1-based slice number. For example, equal mass at offsets -1 and 0 gives slice
		// - 0.5.
		com[0]=com[0]/mass; com[1]=com[1]/mass;com[2]=com[2]/mass+slice;
		return com;
		
	}
	double max(){
		//TODO: exclude zeroes
		double max;
		Roi roi = imp.getRoi();
		Rectangle r = roi.getBounds();
		ImageProcessor ip = imp.getProcessor();
		max = ip.getPixelValue(0, 0);
		double pix;
		/*find maximum within roi*/
		for(int x=r.x; x<r.x+r.width; x++){
			for(int y=r.y; y<r.y+r.height; y++){
				pix=ip.getPixelValue(x,y);
				if(pix>max){
					max =pix;
				}
			}
		}
		return max;
	}
	
	
	double[][] slowRFT1D(double[] re){
		int N=re.length;
		double [][] transform= new double[N][N];
		double theta_1 = 0;
		double theta_2 = 0;
		
		
		/*calculate pure fourier term*/
		for(int k=0; k<N;k++){
    		double sum_re=0;
    		double sum_i=0;
        	// This is a direct O(N^2) DFT of real input. Row k holds the real part in column 0 and
        	// the imaginary part in column 1. For example, constant input gives the sum in row 0
        	// and near zero elsewhere.
        	for(int n=0;n<N; n++){  
            	sum_re=sum_re+re[n]*Math.cos(2*Math.PI*n*k/N);
            	sum_i=sum_i-re[n]*Math.sin(2*Math.PI*n*k/N);
        	}
        	transform[k][0]=sum_re;
        	transform[k][1]=sum_i;
 
		}
		return transform;
	}
	
	/**get the calibration information for the selected tiff from dicom header*/
	public void calibrateImage() {
		Calibration cal=imp.getCalibration();
		
		// This is the pixel representation tag, where 1 means signed.
		double signed = getNumericTag("0028,0103",imp.getProcessor());//Check whether signed or not
		int signed_value = (int)signed;
		
		double [] c=  new double[2];
		/* Linear function converting grey values (pixel intensities) to real world values:
		 * V= c[0] +((double)value*c[1]);
		 * c[0]=offset (intercept), c[1]=gradient (slope)
		 * */
		if(signed_value==1){
			// ImageJ stores signed data offset by 32768, so the rescale intercept is taken 32768 lower.
			c[0]=-32768.0+getNumericTag("0028,1052",imp.getProcessor());
			IJ.log("Detected Signed Short pixel data!");
		}else{
			c[0]=getNumericTag("0028,1052",imp.getProcessor());//Rescale intercept
		}
		c[1]=getNumericTag("0028,1053",imp.getProcessor());//Rescale slope
		
		// Only the first value before the backslash is read, so the row spacing is used for both
		// axes.
		double pix_spacing = getNumericTag("0028,0030",imp.getProcessor());//Pixel Spacing (xy)
		// Missing tags read as 0.0, and a slope of 0 would map every pixel to the intercept.
		if(c[1]==0){
			c[1]=1; //Make conversion safe
		}
			
		cal.setFunction(Calibration.STRAIGHT_LINE, c, "CTnos");
		if(pix_spacing!=0){
			cal.pixelWidth=pix_spacing;
			cal.pixelHeight=pix_spacing;
		}else{
			cal.pixelWidth=1;
			cal.pixelHeight=1;
		}
		imp.setCalibration(cal);
	}
	public String ctHeaderInfo(boolean header){
		String imgColumns;
		if(header){
			imgColumns=" z position,mA,kVp,slice thickness,pitch,filter,kernel,protocol name,studyID,seriesNo,acquisitionNo,Image number,exposure time,focal spot,scan options,image type,generator power,tilt,manufacturer,model,station name,patient name,spacing between slices,data collection diameter,reconstruction diameter,pixel spacing,software version,filename,acquisition date,acquisition time, image time,single data channel width (mm),total collimation(mm)";
		}else{
			ImageProcessor ip =imp.getProcessor();
			String tr=new Info().getImageInfo(imp, ip);
			String[] trs=tr.split("\n");
			// The first line of the image info is reported as the file name.
			String file_name=trs[0];
			String kvp =getTag("0018,0060",ip); //KVP
			String tubeCurrent =getTag("0018,1151",ip);//tube current (mA)
			String sliceThickness =getTag("0018,0050",ip);//SliceThickness
			String filter =getTag("0018,1160",ip);//Filter
			String kernel =getTag("0018,1210",ip);//Kernel
			String studyID =getTag("0020,0010",ip);//studyID
			String seriesNo =getTag("0020,0011",ip);//seriesNo
			String acquisitionNo =getTag("0020,0012",ip); //acquisitionNo
			String imageNo =getTag("0020,0013",ip); //Image number
			String exposureTime =getTag("0018,1150",ip); //Exposure time
			String zPosition =getTag("0020,1041",ip); //slice position
			String exposure =getTag("0018,1152",ip); //exposure
			String focalSpot =getTag("0018,1190",ip); //focal spot
			String scanOptions =getTag("0018,0022",ip); //scan options
			String imageType =getTag("0008,0008",ip); //image type
			String generatorPower =getTag("0018,1170",ip); //generator power
			String gantryTilt =getTag("0018,1120",ip); //gantry tilt
			String manufacturer =getTag("0008,0070",ip);//manufacturer
			String model =getTag("0008,1090",ip); //model
			String stationName =getTag("0008,1010",ip); //station name
			String patientName =getTag("0010,0010",ip); //patient's name
			String spacingBetweenSlices =getTag("0018,0088",ip); //spacing between slices
			String dataCollectionDiameter =getTag("0018,0090",ip); //data collection diameter
			String reconstructionDiameter =getTag("0018,1100",ip); //reconstruction diameter
			String pixelSpacing =getTag("0028,0030",ip); //pixel spacing
			String softwareVersion =getTag("0018,1020",ip); //software version
			String protocolName =getTag("0018,1030",ip); //protocol name
			String acquisitionDate =getTag("0008,0022",ip); //acquisition date
			String pitch= getTag("0018,9311",ip);//spiral pitch factor
			String acquisitionTime= getTag("0008,0032",ip);//acquisition time
			String imageTime= getTag("0008,0033",ip);//image time
			String singleCollimationWidth= getTag("0018,9306",ip);//single collimation width (mm)
			String totalCollimationWidth= getTag("0018,9307",ip);//total collimation width (mm)
			
			
			
			
			// The value order must match the header names above. Text fields are quoted so
			// embedded commas stay in one CSV field.
			imgColumns=zPosition+","+tubeCurrent+","+kvp+","+sliceThickness+","+pitch+",\""+filter+"\",\""+kernel+"\",\""+protocolName+"\","+studyID+","+seriesNo+","+acquisitionNo+","+imageNo+","+exposureTime+","+focalSpot+",\""+scanOptions+"\",\""+imageType+"\","+generatorPower+","+gantryTilt+",\""+manufacturer+"\",\""+model+"\",\""+stationName+"\",\""+patientName+"\","+spacingBetweenSlices+","+dataCollectionDiameter+","+reconstructionDiameter+","+pixelSpacing+",\""+softwareVersion+"\""+",\""+file_name+"\",\""+acquisitionDate+"\""+","+acquisitionTime+","+imageTime+","+singleCollimationWidth+","+totalCollimationWidth;
		
		}
		return imgColumns;
		
		
	}
	
	/** Gets beadCentre depending on whether phantom fully in picture or not. */
	public double[] getBeadCentre(){
		int dim= imp.getProcessor().getWidth();
		int total_y=imp.getProcessor().getHeight();
		double psx=PixelWidth();
		double psy=PixelHeight();
		
		double[] centre =new double[2];
		double[]roivals;
		
		// A pixel above -800 at any edge midpoint means the phantom touches the image edge, so the
		// user must draw the ROI.
		if(imp.getProcessor().getPixelValue(dim/2, 0)>-800 || imp.getProcessor().getPixelValue(dim/2, total_y-1)>-800 || imp.getProcessor().getPixelValue(0, total_y/2)>-800 || imp.getProcessor().getPixelValue(dim-1, total_y/2)>-800){
			IJ.showMessage("Manual positioning required","Draw a rectangular roi around the bead. You will have 10s to do so after clicking OK.");
			IJ.wait(10000);
			roivals= centreOfMass();
			centre[0]=roivals[0];
			centre[1]=roivals[1];
			
		}else{
			IJ.makeRectangle(0, Math.round(total_y/2)-50, dim, 100); //Rectangle defined in pixel units;
			ProfilePlot pp = new ProfilePlot(imp,false);
			double []vt =pp.getProfile();
			// The window is 2*4+1 = 9 samples, which smooths noise before the -800 crossing
			// search.
			vt=moving_average(vt,4);
			
			double [] rpos =getposition(vt,0,-800);
			
			if(rpos[1]<0){
				rpos[1]=dim;
				IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
			}
			if(rpos[0]<0){
				IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
				rpos[0]=0;
			}
			double rcx =Math.round((rpos[1]-rpos[0])/2+rpos[0]);//calculates middle of bead from rising edge to falling edge
			
			centre[0]=rcx;
			
			/*vertical rectangle*/
			
			IJ.makeRectangle((int)rcx-50, 0, 100,total_y); //Rectangle defined in pixel units;
			ProfilePlot pp2 = new ProfilePlot(imp,true);
			double []vt2 =pp2.getProfile();
			vt2=moving_average(vt2,4);
			
			double [] rpos2 =getposition(vt2,0,-800);
			if(rpos2[1]<0){
				rpos2[1]=total_y;
			}
			if(rpos2[0]<0){
				rpos2[0]=0;
				IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
			}
			double rcy =Math.round((rpos2[1]-rpos2[0])/2+rpos2[0]);//calculates middle of bead from rising edge to falling edge
			
			
			centre[1]=rcy;
			// The centre is moved 20 mm in +y, converted to pixels. For example, psy = 0.5 gives a
			// 40 pixel shift.
			double shift=20.0/psy;
			double rcy2=rcy+shift;
			centre[1]=rcy2;
			
			/*Check code for phantom partially off screen; if it is use centre of mass instead*/
			boolean Change_centre_mass=false;
			double xw1,xw2,yw1,yw2,xpw,ypw;
			xw1=rpos[0]; xw2=rpos[1]; xpw=xw2-xw1;
			yw1=rpos2[0]; yw2=rpos2[1]; ypw=yw2-yw1;
			//Only check for a truncated phantom when both widths lie between 100 and 300 mm
			xw1=xpw*psx;
			xw2=ypw*psy;
			// Outside 100 to 300 mm in either direction, the shifted centre is returned without a
			// truncation check.
			if(xw1>=300 || xw2>=300 || xw1<=100 || xw2<=100){
				return centre;
			}
			else if(xw2<xw1*0.99 || xw1<xw2*0.99){//Widths differ: phantom appears to be partially outside image
				Change_centre_mass=true;
			}
			if(Change_centre_mass){
				IJ.log("Phantom partially out of view... performing centre of mass correction.");
				IJ.makeRectangle(0, 0, dim, total_y);
				// centroid of the phantom: every pixel of the whole image above -800
				double n=0;
				centre = new double[2];
				for (int i=0;i<dim;i++) for (int j=0;j<total_y;j++) if (imp.getProcessor().getPixelValue(i,j)>-800) {n++; centre[0]+=i; centre[1]+=j;}
				centre[0]/=n; centre[1]/=n;
			}
		}
		
		return centre;	
	}

	
	public double[] centreOfMass(Boolean invert){
		
		double[] com=new double[2];
		double threshold;
		if(invert){
			// Inverted values sit near 1e8 (-1000 becomes 100000999), so the threshold is three
			// quarters of the minimum, inverted: only pixels at or below it pass.
			threshold=invertPixelValue(0.75 *min());
		}else{threshold=0.75 *max();
		}
		/** get the centre of mass of pixels within the current roi (filtered for threshold*/
		Roi roi = imp.getRoi();
		Rectangle r = roi.getBounds();
		ImageProcessor ip = imp.getProcessor();
		double mass=0, pix=0;
		com[0]=0;
		com[1]=0;
		/*sum weighted positions within roi*/
		for(int x=r.x; x<r.x+r.width; x++){
			for(int y=r.y; y<r.y+r.height; y++){
				pix=ip.getPixelValue(x,y);
				if(invert){
					pix=invertPixelValue(pix);
				}
				if(pix>=threshold){
					com[0]+=pix*x;
					com[1]+=pix*y;
					mass+=pix;
				}
			}
		}
		com[0]=com[0]/mass; com[1]=com[1]/mass;
		return com;
		
	}
	double min(){
		//TODO: exclude zeroes-check use of min and max functions for standard values in ImageJ
		double  min;
		Roi roi = imp.getRoi();
		Rectangle r = roi.getBounds();
		ImageProcessor ip = imp.getProcessor();
		min = ip.getPixelValue(0, 0);
		double pix;
		/*find minimum within roi*/
		for(int x=r.x; x<r.x+r.width; x++){
			for(int y=r.y; y<r.y+r.height; y++){
				pix=ip.getPixelValue(x,y);
				if(pix<min){
					min =pix;
				}
			}
		}
		return min;
	}
	public double invertPixelValue(double input){
		//invert pixel value by subtracting it from a large constant
		double inverted=99999999.0-input;
		return inverted;
	}
	public double ConvertStringToDouble(String str){
	    // Unparseable text returns +infinity instead of throwing.
	    double d = Float.POSITIVE_INFINITY;
	    try {
	        d = Double.valueOf(str.trim()).doubleValue();
	        System.out.println("double d = " + d);
	    } catch(NumberFormatException nfe) {
	        System.out.println("NumberFormatException: " + nfe.getMessage());
	    }
	    return d;

	}
	public String getTag(String tag, ImageProcessor ip){
		String tr=new Info().getImageInfo(imp, ip);
		String properties="";
		// This uses the first occurrence of the tag text anywhere in the info. The returned text
		// keeps the leading space after ':'.
		int pos1 = tr.indexOf(tag);
		if(pos1==-1){
			return "";
		}
		int pos2 = tr.indexOf(":", pos1);
		int pos3 = tr.indexOf("\n", pos2);
		if(pos2==-1){
			return "";
		}
		properties=tr.substring(pos2+1,pos3);
		return properties;
	}
	public double getNumericTag(String tag, ImageProcessor ip){
		String tr=getTag(tag,ip);
		// A missing tag gives 0.0. A backslash-separated multi-value gives only its first value.
		if (tr.isEmpty()){
			return 0.0;
		}
		String result;
		int position = tr.indexOf("\\");
		if (position>0){
			result=tr.substring(0,position);
		}else{result=tr;}
		double numb = ConvertStringToDouble(result);
		return numb;
	}
}
