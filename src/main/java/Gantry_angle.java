import ij.IJ;
import ij.ImagePlus;
import ij.gui.ProfilePlot;
import ij.measure.Calibration;
import ij.plugin.filter.Info;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

public class Gantry_angle implements PlugInFilter {

	ImagePlus imp;

	@Override
	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		// Accepts every image type. Pixel values are read through getPixelValue.
		return DOES_ALL;
	}

    @Override
	public void run(ImageProcessor ip) {
	
		int[] xy=new int[2];
		double[] xy_d=new double[2];
		double[] cen=getCatphanCentre();
		xy[0]=(int)Math.round(cen[0]);
		xy[1]=(int)Math.round(cen[1]);
		
		
		double[] hw=new double[2];
		hw=getCatphanDimensions(xy[0],xy[1]);  //Catphan diameter in pixels

		double pixel_h = PixelHeight();  //pixel size, divided by 10 below to give cm
		double hMeasurementUncertainty=2;
		double wMeasurementUncertainty=2;
		int px=(int)Math.round(hw[0]);
		int py=(int)Math.round(hw[1]);
		// Integer halves keep the oval centred on xy. Example: px=201 gives a left edge of x-100.
		IJ.makeOval(xy[0]-(px/2),xy[1]-(py/2),px,py);

		// hw is in pixels. Pixel height scales both values, and dividing by 10 turns mm into cm.
		// The uncertainty of 2 is logged as 0.2.
		IJ.log("Measured phantom width = "+ToString(hw[0]*pixel_h/10.0,1)+" ± "+ToString(wMeasurementUncertainty/10.0,1)+" cm");
		IJ.log("Measured phantom height = "+ToString(hw[1]*pixel_h/10.0,1)+" ± "+ToString(hMeasurementUncertainty/10.0,1)+" cm");

		if(hw[1]<0) {
			// getCatphanDimensions found no phantom edge and has logged why.
			IJ.log("Invalid gantry tilt image...");
		}else if(Math.abs(hw[0])>Math.abs(hw[1])) {
			IJ.log("Invalid gantry tilt image...");
			IJ.log("detected phantom is width greater than detected phantom height");
		}else{

			double tilt_r=0;
			double tilt_d=0;	

			// Needs w <= h so the asin argument stays within [-1,1]. The check above guards this.
			// Example: w=100, h=200 gives asin(0.5)=30°, logged as a tilt of 60°.
			tilt_r=Math.asin(hw[0]/hw[1]);
			//ONLY THE ABSOLUTE MAGNITUDE CAN BE CALCULATED FROM IMAGE CONTENT
			//We always calculate 90 minus the asin(w/h), because w should always be less than h.
			double tilt_u=180/(Math.PI*Math.sqrt(1-(hw[0]/hw[1])*(hw[0]/hw[1]))*hw[1])*Math.sqrt(wMeasurementUncertainty*wMeasurementUncertainty+hMeasurementUncertainty*hMeasurementUncertainty*(hw[0]/hw[1])*(hw[0]/hw[1]));
			IJ.log("Calculated gantry tilt (absolute magnitude) = "+ToString( (90.0-((tilt_r)*180.0)/Math.PI),2)+" ± "+ToString(tilt_u,1)+"º");

			IJ.log("Nominal gantry tilt = "+ToString(getNumericTag("0018,1120",ip),2)+"º");
			// The sign of the tilt cannot be measured, so the absolute nominal tag value is
			// compared with the magnitude. A missing tag reads as 0. An unparsable tag reads as
			// infinity and is always flagged.
			if(Math.abs(Math.abs(getNumericTag("0018,1120",ip))-(90.0-((tilt_r)*180.0)/Math.PI))>tilt_u) {
				IJ.log("Possible problem with gantry tilt accuracy.");					
			}else{
				IJ.log("Gantry angle accuracy acceptable within the uncertainty of the measurement.");					
			}

		}
	}

	/**
	 * Window is 2*adj_poi+1 samples, with the ends padded by the edge values. Example: adj_poi=1
	 * on {0,3,6} gives first value (0+0+3)/3=1. adj_poi=0 returns a copy. Needs a non-empty array
	 * when adj_poi>0.
	 */
	public double[] moving_average(double array[], int adj_poi) //calculates moving average
	{
		int i, j;
		int n=array.length;
		double [] moving_array=new double[n];
		double [] temp_array=new double[n+(2*adj_poi)];

		for (i=0;i<n;i++)
		{
			temp_array[i+adj_poi]=array[i];
		}
		for(i=0;i<adj_poi;i++)
		{
			temp_array[i]=array[0];
			temp_array[n+(2*adj_poi)-1-i]=array[n-1];
		}// pad both ends with the edge values
		for (i = 0;i<n;i++)
		{
			moving_array[i]=array[i];
			for (j=1;j<=adj_poi;j++)
			{
				moving_array[i] += (temp_array[i + j + adj_poi] + temp_array[i - j + adj_poi]); //loop that smooths the curve with moving average
			}
			moving_array[i] /= (2.0*adj_poi + 1.0);
		}
		return moving_array;
	}



	double PixelWidth(){
		Calibration cal = this.imp.getCalibration();
		return cal.pixelWidth;
	}
	double PixelHeight(){
		Calibration cal = this.imp.getCalibration();
		return cal.pixelHeight;
	}
	String PixelUnits(){
		Calibration cal = this.imp.getCalibration();
		return cal.getUnits();
	}



	/**
	 * 	Assumes Catphan CTP404 module is fully within field of view, this can
	 * be checked by whether or not the edge adhaerance code triggers for the position of the profile vectors
	 * 
	 * Constraints on input ImagePlus:
	 * Single slice only (first slice), image is calibrated accordingly and in appropriate units
	 * 
	 * Returns the phantom width and height in pixels, measured through the given centre,
	 * or -1 for both if an edge of the phantom was not found.
	 */
	public double[] getCatphanDimensions(int x,int y) {
		int w=imp.getProcessor().getWidth();
		int h=imp.getProcessor().getHeight();
		
		//now we have the centre of the catphan, find how much the image profiles vary over the centre...		
		IJ.makeRectangle(0,y-50,w,100);
			// The 100-pixel band through the centre is averaged into one profile before smoothing
			// with a 3-point window.
			ProfilePlot profile = new ProfilePlot(imp,false);  //plot profile horizontally
			double[] values = profile.getProfile();
			values=moving_average(values,1);
		double[] xr=getposition(values,0,-800);
		int xc=(int)Math.round((xr[1]-xr[0])/2+xr[0]);
		double xd=xr[1]-xr[0];
		IJ.makeRectangle(x-50,0,100,h);
			profile = new ProfilePlot(imp,true);  //plot vertical profile
			values = profile.getProfile();
			values=moving_average(values,1);
		double[] yr=getposition(values,0,-800);
		int yc=(int)Math.round((yr[1]-yr[0])/2+yr[0]);
		double yd=yr[1]-yr[0];
		
		double [] res = new double[2];
		res[0]=xd; res[1]=yd;
		
		//getposition returns negative values if an edge of the phantom was not found
		if(xr[1]<0 | yr[1]<0) {
			IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
			res[0]=-1;
			res[1]=-1;
		}
		if(xr[0]<0 | yr[0]<0) {
			IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
			res[0]=-1;
			res[1]=-1;
		}
		return res;
	}


	/**
	 * 	Assumes Catphan CTP404 module is fully within field of view, this can
	 * be checked by whether or not the edge adhaerance code triggers for the position of the profile vectors
	 * 
	 * Constraints on input ImagePlus:
	 * Single slice only (first slice), image is calibrated accordingly and in appropriate units
	 * 
	 * Returns the centre of the catphan phantom in pixel coordinates.
	 */
	public double[] getCatphanCentre() {
		int w=imp.getProcessor().getWidth();
		int h=imp.getProcessor().getHeight();
		
		double PixelWidth_d=PixelWidth();double PixelHeight_d=PixelHeight();
			
		// The first pass uses the image mid-row and a 9-point window. The vertical band is then
		// placed through the x centre just found, so the x centre must be found first.
		IJ.makeRectangle(0,(int)Math.round(h/2)-50,w,100);
			ProfilePlot profile = new ProfilePlot(imp,false);  //plot profile horizontally
			double[] values = profile.getProfile();
			values=moving_average(values,4);
		double[] xr=getposition(values,0,-800);
			// Missing edges are clamped to the image border so that a centre can still be
			// returned.
			if(xr[1]<0){
				xr[1]=w;
				IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
			}
			if(xr[0]<0){
				IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
				xr[0]=0;
			}
	
		int x=(int)Math.round((xr[1]-xr[0])/2+xr[0]);

		IJ.makeRectangle(x-50,0,100,h);
			profile = new ProfilePlot(imp,true);  //plot vertical profile
			values = profile.getProfile();
			values=moving_average(values,4);
		double[] yr=getposition(values,0,-800);

			if(yr[1]<0){
				yr[1]=h;
			}
			if(yr[0]<0){
				yr[0]=0;
				IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
			}

		int y=(int)Math.round((yr[1]-yr[0])/2+yr[0]);
		
		double [] res = new double[2];
		res[0]=x; res[1]=y;

		double xd=xr[1]-xr[0];
		double yd=yr[1]-yr[0];
		double xd_cal=xd*PixelWidth_d;
		double yd_cal=yd*PixelHeight_d;

		//shift the vertical centre up by one pixel
		res[1]-=1;
		
		return res;
	}



	/**
	 * Averages over the ROI bounding rectangle, not the ROI shape.
	 */
	double mean(){
		Rectangle rect=imp.getRoi().getBounds(); //rect to calculate stats on.
		ImageProcessor ip=imp.getProcessor();
		double result=0;
		for(int i=rect.x;i<rect.x+rect.width;i++){
			for(int j=rect.y;j<rect.y+rect.height;j++){
				result+=ip.getPixelValue(i,j);
			}		
		}
		return result/((double)rect.width*rect.height);
	}
	/**
	 * Population deviation, dividing by N. Uses the bounding rectangle of the ROI, so a ROI must
	 * be set.
	 */
	double stdev(){
		double mean=mean();
		Rectangle rect=imp.getRoi().getBounds(); //rect to calculate stats on.
		ImageProcessor ip=imp.getProcessor();
		double result=0;
		for(int i=rect.x;i<rect.x+rect.width;i++){
			for(int j=rect.y;j<rect.y+rect.height;j++){
				result+=(mean-ip.getPixelValue(i,j))*(mean-ip.getPixelValue(i,j));
			}		
		}
		return Math.sqrt(result/((double)rect.width*rect.height));
	}
		
	double stdev(double m){
		//calculates standard deviation of pixel values about the given mean
		
		Rectangle rect=imp.getRoi().getBounds(); //rect to calculate stats on.
		ImageProcessor ip=imp.getProcessor();
		double result=0;
		for(int i=rect.x;i<rect.x+rect.width;i++){
			for(int j=rect.y;j<rect.y+rect.height;j++){
				result+=(m-ip.getPixelValue(i,j))*(m-ip.getPixelValue(i,j));
			}		
		}
		return Math.sqrt(result/((double)rect.width*rect.height));
	}
		

	/**
	 * Needs start and finish found and both above 0, because their left neighbours are read. No -1
	 * result is returned here.
	 */
	double[] getposition(double coords[],double ncoords[],int start_from_position, double ref) //returns the coords where ncoords first rises to and then falls below the reference value
	{
		int start=-1,finish=-1;
		double row_y1,row_y2,row_x1,row_x2,row_y3,row_y4,row_x3,row_x4,gradient,y_intercept;
		int i;
		double [] position=new double[2];

				for(i=start_from_position;i<ncoords.length;i++)
				{
						if(ncoords[i]>=ref)
						{
								if(start<0)
								{
										start=i;
								}
						}
						else if(start>=0)
						{
								if(ncoords[i]<=ref)
								{
										if(finish<0)
										{
												finish=i;
										}
								}
						}
				}


				if((ncoords[finish]<ref))
				{
						row_y3 = coords[finish-1];
						row_y4 = coords[finish];

						row_x3 = ncoords[finish-1];
						row_x4 = ncoords[finish];

						gradient=(row_y4-row_y3)/(row_x4-row_x3);
						y_intercept=row_y4-(row_x4*gradient);
						position[1]=(gradient*ref)+y_intercept;			//find x coord giving y value the same as ref
				}
				else
				{
						position[1]=coords[finish];
				}

				if((ncoords[start]>ref))
				{
						row_y1 = coords[start-1];
						row_y2 = coords[start];

						row_x1 = ncoords[start-1];
						row_x2 = ncoords[start];

						gradient=(row_y2-row_y1)/(row_x2-row_x1);
						y_intercept=row_y2-(row_x2*gradient);
						position[0]=(gradient*ref)+y_intercept;			//find x coord giving y value the same as ref
				}
				else
				{
						position[0]=coords[start];
				}
			return(position);
	}
	
	double[] getposition(double coords[],int start_from_position, double ref) //returns the indices where the profile first rises to and then falls below the reference value
	{
		int start=-1,finish=-1;
		int i;
		double [] position=new double[2];

				//LHS
				for(i=start_from_position;i<coords.length;i++)
				{
						if(coords[i]>=ref)
						{
								if(start<0)
								{
										start=i;
								}
						}
						else if(start>=0)
						{
								if(coords[i]<=ref)
								{
										if(finish<0)
										{
												finish=i;
										}
								}
						}
				}
				// Callers treat a negative position as a missing phantom edge and either clamp it
				// to the image border or report -1 dimensions.
				if(start<0 | finish<0)// edge of field adherence
				{
						position[0]=-1;
						position[1]=-1;
						return(position);
						}
				double gradient=0;
				double y_intercept=0;
				double xposition;

				if((coords[start]>ref))
				{
						double start_gradient;
						if(start>0)
						{
								// Inverted linear interpolation back to where the profile crosses
								// ref. Example: coords[start-1]=-900, coords[start]=-700, ref=-800
								// gives start-0.5.
								start_gradient=-1/(coords[start-1]-coords[start]);
						}
						else	//assume a value of -1000 before the profile
						{
								start_gradient=-1/(-1000-coords[start]);
						}
						double start_intercept=start-(start_gradient*coords[start]);
					xposition=(start_gradient*ref)+start_intercept;				//find x value where f(x)=ref, assumes negative gradient
				}
				else{
						xposition=start;			
						}

				boolean finishGradientFound=false;

				// coords[finish] is always below ref and coords[start] at or above it, so only the
				// second branch runs. The returned end is the whole index of the first sample
				// below ref, not interpolated.
				if((coords[finish]>coords[start]))
				{
					if(finish<coords.length-1)
					{
								gradient=1/(coords[finish+1]-coords[finish]);
					}
					else	//assume a value of -1000 after the profile
					{
							gradient=1/(-1000-coords[finish]);
					}
						y_intercept=finish-(gradient*coords[finish]);
					finishGradientFound=true;
				}
				else if((coords[finish]<coords[start])){
						gradient=1/(coords[finish]-coords[finish-1]);
						y_intercept=finish-(gradient*coords[finish]);
						finishGradientFound=true;			
				}
				double tposition;
				if(!finishGradientFound) 	{	
					double span=(gradient*coords[start])+y_intercept-xposition;
					tposition=(gradient*coords[start])+y_intercept;
				} else {
					double span=finish-xposition;
					tposition=finish;
				}
				position[0]=xposition;
				position[1]=tposition;
			return(position);
	}
	
	/**
	 * Subtracting from a large constant reverses the order, so the lowest pixel becomes the
	 * highest weight.
	 */
	public double invertPixelValue(double pixval){return 9.9999999E07-pixval;}

	/**
	 * Pixels at or above 3/4 of the maximum (inverted: at or below 3/4 of the minimum) are averaged
	 * with their values as weights. If none qualify, the division gives NaN.
	 */
	public double[] centreOfMass(Boolean invertVal)//For finding high density objects
	{
		double lowthresh;
		if(invertVal)
		{
			lowthresh=invertPixelValue(min()*3.0/4.0);
		}
		else
		{
			lowthresh=max()*3.0/4.0;
		}
		double lowPixelCount=0.0;
		Rectangle rect=imp.getRoi().getBounds(); //rect to calculate stats on.
		ImageProcessor ip=imp.getProcessor();

		double[] CoM=new double[2];
		double totalPixVal=0;
		CoM[0]=0;
		CoM[1]=0;
		for(int i=rect.x;i<rect.x+rect.width;i++){
			for(int j=rect.y;j<rect.y+rect.height;j++){
				double cpixelval=ip.getPixelValue(i,j);
				if(invertVal)
				{
					cpixelval=invertPixelValue(cpixelval);
				}
				//only pixels at or beyond 3/4 of the extreme value contribute
					if(cpixelval>=lowthresh)
					{
						CoM[0]=CoM[0]+(i*cpixelval);
						CoM[1]=CoM[1]+(j*cpixelval);
						totalPixVal=totalPixVal+cpixelval;
					}
			}
		}
		CoM[0]=CoM[0]/totalPixVal;
		CoM[1]=CoM[1]/totalPixVal;
		return CoM;
	}
	double max(){
		Rectangle rect=imp.getRoi().getBounds();
		ImageProcessor ip=imp.getProcessor();
		double maxval=ip.getPixelValue(rect.x,rect.y);
		for(int i=rect.x;i<rect.x+rect.width;i++){
			for(int j=rect.y;j<rect.y+rect.height;j++){
				double pxl=ip.getPixelValue(i,j);
				if(pxl>maxval){
					maxval=pxl;
				}
			}
		}
		return maxval;
	}
	double min(){
		Rectangle rect=imp.getRoi().getBounds();
		ImageProcessor ip=imp.getProcessor();
		double minval=ip.getPixelValue(rect.x,rect.y);
		for(int i=rect.x;i<rect.x+rect.width;i++){
			for(int j=rect.y;j<rect.y+rect.height;j++){
				double pxl=ip.getPixelValue(i,j);
				if(pxl<minval){
					minval=pxl;
				}
			}
		}
		return minval;
	}	

	public double ConvertStringToDouble(String tag) {
			// Unparsable text returns positive infinity rather than throwing.
			double d=Double.POSITIVE_INFINITY;
			try {
				//clean up leading and trailing whitespaces
				tag=tag.trim();
				d=Double.valueOf(tag);
				System.out.println("double d = "+d);
			} catch (NumberFormatException ex) {
				//tag does not contain numeric data
				System.out.println("NumberFormatException: "+
							ex.getMessage());
			}
			return d;
		}


	public String getTag(String key,ImageProcessor ip){
			//Method to get the ASCII data of DICOM tag
			Info infoPlug = new Info();
			// The value is the text between the first ':' after the key and the next newline. It
			// keeps a leading space, which is trimmed when parsed.
			String info = infoPlug.getImageInfo(imp,ip);

			int idx = info.indexOf(key);
			if (idx == -1) {
			return "";
			 }
			idx = info.indexOf(":", idx);   // find the ':' after the key
			if (idx == -1) {
				return "";
			}
			int idx3 = info.indexOf("\n", idx);
			return info.substring(idx+1,idx3);       // get value
		}


	public double getNumericTag(String key,ImageProcessor ip){
		//Method to get numeric string data of a DICOM tag
		String tag=getTag(key,ip);
		// A missing tag yields 0.
		if(tag.isEmpty()) return 0;
		//access single value if multiple are available
		int ni=tag.indexOf("\\");	
		// Multi-valued tags are backslash separated, and only the first value is used. A backslash
		// at position 0 is not split.
		if(ni>0)
			tag=tag.substring(0,ni);
		return ConvertStringToDouble(tag);
	}
	
	public String ToString(double in,int dp){
		 return ij.IJ.d2s(in,dp);
	}


	public String ToString(int in){
		 return String.format("%d",in);
	}

}
