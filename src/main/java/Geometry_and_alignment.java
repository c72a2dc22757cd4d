import ij.IJ;
import ij.ImagePlus;
import ij.gui.ProfilePlot;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.filter.Info;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

//
// ImageJ plugin: measures the mean spacing of the four geometry inserts of a CT phantom
//
public class Geometry_and_alignment implements PlugInFilter  {
	ImagePlus imp;

	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		return DOES_ALL;
	}
	
	public void run(ImageProcessor ip) {
		
		
		// versionLessThan shows its own message when the running ImageJ is older, and nothing is
		// measured then.
		if ( !IJ.versionLessThan("1.44p") ) {
			// Must run before geometry(). For 16-bit data, getPixelValue returns calibrated
			// values, which the -800 edge test and the insert means rely on.
			calibrateImage();		// set CT number calibration and pixel size
			double geometryMeasured = geometry();
			IJ.log("GEOMETRY,"+geometryMeasured);		
									
		}
		

	}
	
	public double geometry() {
		
		double[] p = new double[2];

	        double[] pRef = new double[2];

	

		double[] cat = getCatphanCentre();
		
		int ix = (int) Math.round(cat[0]);
		int iy = (int) Math.round(cat[1]);
		

		// Spacing in mm per pixel, first value only. ROI offsets are mm divided by it, e.g. 35 mm
		// at 0.5 mm gives 70 px and the 20 mm side gives 40 px.
		double ZPIX = getNumericTag("0028,0030", imp.getProcessor()); //get pixel spacing

	        

		ImageProcessor ip = imp.getProcessor();  

		// flags marking the brightest insert: [4] NW, [1] NE, [2] SE, [3] SW
		boolean[] ctr = new boolean[5];

	       double maximum;



	        //point 1 NW

	        IJ.makeRectangle(ix-(int)(35./ZPIX+0.5), iy-(int)(35./ZPIX+0.5),(int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));

	        double tmp = mean();

	        ctr[4] = true;

	        maximum = tmp;

	

	        //point two NE

	        IJ.makeRectangle(ix+(int)(15./ZPIX+0.5), iy-(int)(35./ZPIX+0.5),(int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));

	        tmp = mean();

	

	        // Strict ">" keeps the earlier insert on a tie, so NW wins when all four means are
	        // equal.
	        if(tmp > maximum){

	                ctr[1] = true;

	                ctr[4] = false;

	                maximum = tmp;

	        }

	



	        //point three SE

	        IJ.makeRectangle(ix+(int)(15./ZPIX+0.5), iy+(int)(15./ZPIX+0.5),(int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));

	        tmp = mean();

	

	        if(tmp > maximum){

	                ctr[1] = false;

	                ctr[4] = false;

	                ctr[2] = true;

	                maximum = tmp;

	        }

	

	        //Point 4 SW

	        IJ.makeRectangle(ix-(int)(35./ZPIX+0.5), iy+(int)(15./ZPIX+0.5),(int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));

	        tmp = mean();

	

	        if(tmp > maximum){

	                ctr[1] = false;

	                ctr[4] = false;

	                ctr[2] = false;

	                ctr[3] = true;

	                maximum = tmp;

	        }



	
		            
	        // the brightest insert is located on its maximum, the others on their inverted minimum

	        //calculate C.O.M for Point 1 NW

	        IJ.makeRectangle(ix-(int)(35./ZPIX+0.5), iy-(int)(35./ZPIX+0.5),(int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));

	        // Exactly one ctr flag is true. The brightest insert is centred on its bright pixels,
	        // the other three on their dark pixels through inversion. ctr[0] is never used.
	        p = centreOfMass(!ctr[4]);
	
	       
		//display
		
	        IJ.makeRectangle((int)(p[0]+0.5)-(int)(10./ZPIX+0.5), (int)(p[1]+0.5)-(int)(10./ZPIX+0.5), (int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));

	        // drawRect writes the foreground value into the pixel data itself, so any later read
	        // of these pixels sees the outline.
	        ip.drawRect((int)(p[0]+0.5)-(int)(10./ZPIX+0.5), (int)(p[1]+0.5)-(int)(10./ZPIX+0.5), (int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));
		
		double p1x=p[0];

	        double p1y=p[1];





	        //calculate C.o.M for Point 2 NE

	        IJ.makeRectangle(ix+(int)(15./ZPIX+0.5), iy-(int)(35./ZPIX+0.5),(int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));	
		
		p = centreOfMass(!ctr[1]);

	
		
		//display
		
	        IJ.makeRectangle((int)(p[0]+0.5)-(int)(10./ZPIX+0.5), (int)(p[1]+0.5)-(int)(10./ZPIX+0.5), (int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));

	        ip.drawRect((int)(p[0]+0.5)-(int)(10./ZPIX+0.5), (int)(p[1]+0.5)-(int)(10./ZPIX+0.5), (int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));
		
		double p2x=p[0];

		double p2y=p[1];


	        



	       //calculate C.o.M for point 3 SE

	        IJ.makeRectangle(ix+(int)(15./ZPIX+0.5), iy+(int)(15./ZPIX+0.5),(int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));

	        p = centreOfMass(!ctr[2]);
	
	

		//display
		
		

		IJ.makeRectangle((int)(p[0]+0.5)-(int)(10./ZPIX+0.5), (int)(p[1]+0.5)-(int)(10./ZPIX+0.5), (int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));

	        ip.drawRect((int)(p[0]+0.5)-(int)(10./ZPIX+0.5), (int)(p[1]+0.5)-(int)(10./ZPIX+0.5), (int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));
		
		double p3x=p[0];

		double p3y=p[1];



		

	



	       //calculate C.o.M for point 4 SW

	        IJ.makeRectangle(ix-(int)(35./ZPIX+0.5), iy+(int)(15./ZPIX+0.5),(int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));

	        p = centreOfMass(!ctr[3]);

		

		
		//display
		
		IJ.makeRectangle((int)(p[0]+0.5)-(int)(10./ZPIX+0.5), (int)(p[1]+0.5)-(int)(10./ZPIX+0.5), (int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));

		ip.drawRect((int)(p[0]+0.5)-(int)(10./ZPIX+0.5), (int)(p[1]+0.5)-(int)(10./ZPIX+0.5), (int)(20./ZPIX+0.5),(int)(20./ZPIX+0.5));
		
		double p4x=p[0];

		double p4y=p[1];

		

		

				

		double side=0.0;		

		// Averages the four sides of the NW-NE-SE-SW quadrilateral in pixels, then scales by the
		// pixel spacing. Example: sides of 100, 100.4, 99.6 and 100 px at 0.5 mm give 50 mm.
		side = ((p2x-p1x)+(p3y-p2y)+(p3x-p4x)+(p4y-p1y))/4*ZPIX;	

	
		return side;
		

	


	}





	public double[] centreOfMass(double threshold)
	{	
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor fp = imp.getProcessor();
		double temp = 0.0;
		double total = 0.0;
		double[] coord = new double[2];
		coord[0] = 0.;
		coord[1] = 0.;

		for (int i=r.x; i<r.x+r.width; i++) {
			for (int j=r.y; j<r.y+r.height; j++) {
				temp = fp.getPixelValue(i,j);
				if (temp >= threshold){
					coord[0] += temp*i;
					coord[1] += temp*j;
					total += temp;
				}
			}
		}

		// If no pixel reaches the threshold, total is 0 and both coordinates become NaN.
		coord[0] = coord[0]/total;
		coord[1] = coord[1]/total;

		return coord;
	}



	public String ctHeaderInfo(boolean header) {
		
		String out = "";
		
		if (header) {
		
			//if we just want the spreadsheet header.. titles only
			out = " z position,mA,kVp,slice thickness,pitch,filter,kernel,protocol name,studyID,seriesNo,acquisitionNo,Image number,exposure time,focal spot,scan options,image type,generator power,tilt,manufacturer,model,station name,patient name,spacing between slices,data collection diameter,reconstruction diameter,pixel spacing,software version,filename,acquisition date,acquisition time, image time,single data channel width (mm),total collimation(mm)";
			
		} else {
			//data for the imageprocessor in question
			ImageProcessor ip = imp.getProcessor();
			String title = "";
			String imageinfo =new Info().getImageInfo(imp,ip);
			String infoLines[] = imageinfo.split("\n");
			title = infoLines[0];
			
			String kvp = getTag("0018,0060",ip);	// kV
			String mA = getTag("0018,1151",ip);	// mA
			String slice_thickness = getTag("0018,0050",ip);	// slice thickness
			String filter = getTag("0018,1160", ip);
			String kernel = getTag("0018,1210", ip);
			String studyID = getTag("0020,0010",ip);		//study ID
			String series_number = getTag("0020,0011",ip);		//series number
			String acquisition_number = getTag("0020,0012",ip);	//acquisition number
			String image_number = getTag("0020,0013",ip);		//image number
			String exposuretime = getTag("0018,1150",ip);
			String zposition = getTag("0020,1041",ip); // z position
			String mAs = getTag("0018,1152",ip);		// exposure
			String focalspot = getTag("0018,1190",ip);
			String manufacturer = getTag("0008,0070",ip);		//Manufacturer
			String modelname = getTag("0008,1090",ip);		//ModelName
			String stationname = getTag("0008,1010",ip);		//STATION NAME
			String patient_name = getTag("0010,0010",ip);		//patient name
			String spacingbetweenslices = getTag("0018,0088",ip);	//SPACING_BETWEEN_SLICES
			String datacollectiondiameter = getTag("0018,0090",ip);	//DATA_COLLECTION_DIAMETER
			String reconstructiondiameter = getTag("0018,1100", ip);
			String pixel_size = getTag("0028,0030",ip);
			String software_version = getTag("0018,1020",ip);
			String protocol_name = getTag("0018,1030",ip);
			String tilt = getTag("0018,1120",ip);
			String genpower = getTag("0018,1170",ip);
			String filename = "\"" + title + "\"";

			//dicom-tags for siemens as well
			
			String acquisitiondate = getTag("0008,0022",ip);
			String acquisitiontime = getTag("0008,0032",ip);
			String imagetime = getTag("0008,0033",ip);
			String singledatachannelwidth = getTag("0018,9306",ip);
			String totalcollimationwidth = getTag("0018,9307",ip);
			String pitch = getTag("0018,9311",ip);
			String scanoptions = getTag("0018,0022", ip);
			String imagetype = getTag("0008,0008",ip);
		

			// Column order must match the header string above. Text fields that may hold commas
			// are wrapped in double quotes.
			out = "" + zposition + "," + mA + "," + kvp + "," + slice_thickness + 
				"," + pitch + ",\"" + 
				filter + "\",\"" + kernel + "\",\"" + 
				protocol_name + "\"," +
				studyID + "," +
				series_number + "," +
				acquisition_number + "," +
				image_number + "," +
				exposuretime + "," + focalspot + "," +
				"\"" + scanoptions + "\"," +"\"" + imagetype + "\"," +
				genpower + "," + tilt + ",\"" + 
				manufacturer + "\",\"" + 
				modelname + "\",\"" + 
				stationname + "\",\"" + 
				patient_name + "\"," + 
				spacingbetweenslices + "," + 
				datacollectiondiameter + ","  + 
				reconstructiondiameter + ","  + 
				pixel_size + ",\"" + 
				software_version + "\"," +filename +",\"" + 
				acquisitiondate + "\"," + 
				acquisitiontime + "," + imagetime + "," + singledatachannelwidth + "," + totalcollimationwidth;
				
		
		}
		
		return out;
		
	}


	

	
	
	public double[] centreOfMass()
	{
		

		// Pixels at or above 0.75 of the ROI maximum count, each weighted by its value.
		double threshold=0.75*max();

		
		
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor fp = imp.getProcessor();
		double temp = 0.0;
		double total = 0.0;
		double[] coord = new double[2];
		coord[0] = 0.;
		coord[1] = 0.;

		for (int i=r.x; i<r.x+r.width; i++) {
			for (int j=r.y; j<r.y+r.height; j++) {
				temp = fp.getPixelValue(i,j);
				if (temp >= threshold){
					coord[0] += temp*i;
					coord[1] += temp*j;
					total += temp;
				}
			}
		}

		coord[0] = coord[0]/total;
		coord[1] = coord[1]/total;

		return coord;

		
	}
	
	public double invertPixelValue(double pixvalue){
		return 99999999.0-pixvalue;
	}


	
	/**
	 * Inverting turns the darkest pixels into the largest values, so the same ">= threshold" test
	 * picks out a dark insert; the threshold is then 0.75 of the minimum, inverted, so that only
	 * pixels at or below it count, rather than 0.75 of the maximum.
	 */
	public double[] centreOfMass(Boolean inv)	//find centre of mass in a roi and return the coordinates.
	{
		double threshold=0.0;

		if(inv)
			threshold= invertPixelValue(0.75*min());
		else
			threshold=0.75*max();

		
		
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor fp = imp.getProcessor();
		

		double temp = 0.0;
		double total = 0.0;
		double[] coord = new double[2];
		
		coord[0] = 0.;
		coord[1] = 0.;
		
	

		for (int i=r.x; i<r.x+r.width; i++) {
			for (int j=r.y; j<r.y+r.height; j++) {
				temp = fp.getPixelValue(i,j);
				if(inv)
					temp=invertPixelValue(temp);
				
				if (temp >= threshold){
					coord[0] += temp*i;
					coord[1] += temp*j;
					total += temp;
				}
			}
		}

		coord[0] = coord[0]/total;
		coord[1] = coord[1]/total;

		return coord;

		
	}
	
	
	
	double max() //find maximum pixel value in roi
	{
		

		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor fp = imp.getProcessor();
		double temp = 0.0;
		double max = fp.getPixelValue(r.x,r.y);

		for (int i=r.x; i<r.x+r.width; i++) {
			for (int j=r.y; j<r.y+r.height; j++) {
				temp = fp.getPixelValue(i,j);
				if (temp>max) {
					max = temp;
				}
			}
		}

		


		return max;
	}
	
	double min() //find minimum pixel value in roi
	{
		

		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor fp = imp.getProcessor();
		double temp = 0.0;
		double min = fp.getPixelValue(r.x,r.y);

		for (int i=r.x; i<r.x+r.width; i++) {
			for (int j=r.y; j<r.y+r.height; j++) {
				temp = fp.getPixelValue(i,j);
				if (temp<min) {
					min = temp;
				}
			}
		}

		


		return min;
	}






	double[]	getposition(double[] x, double[] prof, int start, double ht)
	{	
		
		
		
		double[] pos = new double[2];
		
		int jm= -1;
		int jp= -1;
		double mx = 0.0;
		double bx = 0.0;

		// Same crossing search as the overload below, but positions come from x. There is no check
		// for a missing crossing, so a jm or jp of -1 throws on indexing.
		for (int j=start; j<prof.length; j++) {
			if (prof[j] >= ht) {
				if (jm< 0) {
					jm = j;
				}
			} else if(jm>=0){
				if ((prof[j] <= ht)) {
					if (jp<0) {
						jp = j;
					}
					
				} 
					
			}
		}

		// linear interpolation to get centre
		double cent = 0.0;

		if (prof[jm] > ht) {
			
			bx = (x[jm]-x[jm-1])/(prof[jm]-prof[jm-1]);
			mx = x[jm] - bx*prof[jm];
			cent = bx*ht+mx;
			
		} else {
			
			
			cent = x[jm];
			
		} 
		
		
		pos[0] = cent;

		
		if (prof[jp]<ht) {
			
			bx = (x[jp]-x[jp-1])/(prof[jp]-prof[jp-1]);
			mx = x[jp] - bx*prof[jp];
			cent = bx*ht+mx;
			
		} else {
			
			
			cent = x[jp];
			
		} 
		
		pos[1] = cent;
		

		return pos;
	}

	
	double[]	getposition(double[] prof, int start, double ht)
	{	
		
		
		
		
		double[] pos = new double[2];

		
		int jm= -1;
		int jp= -1;
		
		// jm is the first index at or above ht from start on, and jp is the first index below ht
		// after jm. Later crossings are ignored.
		for (int j=start; j<prof.length; j++) {
			if (prof[j] >= ht) {
				if (jm< 0) {
					jm = j;
				}
			} else if(jm>=0){
				if ((prof[j] <= ht)) {
					if (jp<0) {
						jp = j;
					}
					
				} 
					
			}
		}

		
		// If either crossing is missing, {-1, -1} is returned; callers test for negatives.
		if ((jm<0|jp<0)){
			pos[0]=-1;
			pos[1]=-1;
			return pos;

		}

		// calculate straight line fits on each side of the point where the profile intersects the height
		// x=1/grad * y +c


		double grad=0.0;
		double	c=0.0;
		double loc1=0.0;
		double loc2=0.0;
		

		if (prof[jm] > ht){
			
			double slope;
			if (jm>0)
				slope=-1.0/(prof[jm-1]-prof[jm]);
			else
				slope=-1.0/(-1000.0-prof[jm]);
			// Fractional crossing by linear interpolation between jm-1 and jm. Example: -900 then
			// -700 with ht -800 gives slope 0.005 and loc1 = jm - 0.5.
			loc1=slope*ht+(jm-slope*prof[jm]);
			
		} else {
			loc1 = jm;
		} 

		boolean fitted = false;

		if (prof[jp]>prof[jm]){

			if(jp<prof.length-1)
				grad=1.0/(prof[jp+1]-prof[jp]);
			else
				grad=1.0/(-1000.0-prof[jp]);

			c=jp-grad*prof[jp];
			fitted = true;
		}

		else if (prof[jp]<prof[jm]){
			grad=1.0/(prof[jp]-prof[jp-1]);
			c=jp-grad*prof[jp];
			fitted = true;
		}

		
		pos[0] = loc1;

		
		if (fitted){
			

			loc2= (grad*ht + c);
			pos[1] = (grad*ht + c);

			}
		
		else{

			loc2=jp;
			pos[1] = jp;
		}


		
	

		return pos;
	}

	


	

	double	PixelWidth()

	{

		

		Calibration c = imp.getCalibration();
		
		double pw = c.pixelWidth;

		return pw;
	}
	
	double	PixelHeight()

	{

		

		Calibration c = imp.getCalibration();
		
		double pw = c.pixelHeight;

		return pw;
	}
	
	String	PixelUnits()

	{ 		
		Calibration c = imp.getCalibration();
		
		String pu = c.getUnits();

		return pu;
	}
	
	public  double[] moving_average(double value[], int wh){
		
		int m = value.length;
		
		double smooth_value[] = new double[m];
		double tmp[] = new double[m+2*wh];

		for(int i=0;i<m;i++){
			tmp[i+wh]=value[i];
		}

		// Ends are padded with the first and last values, so every output averages exactly 2*wh+1
		// samples. An empty array throws on value[0].
		for(int i=0;i<wh;i++){
			tmp[i]=value[0];
			tmp[m+2*wh-1-i]=value[m-1];
		}
		
		for(int i=0; i < m; i++) {
			smooth_value[i]=value[i];
		   	for(int j=1;j<=wh;j++) 
				smooth_value[i] += tmp[i+j+wh] + tmp[i-j+wh];
			      smooth_value[i] /= (double)(2*wh+1);
		}	  		
		     	
		return smooth_value;
	}



	



	public double[] getCatphanCentre() {
		int width = imp.getProcessor().getWidth();
		int height = imp.getProcessor().getHeight();
		

		double[] ipos;
		double[] jpos;
		// Geometry modules in Catphan is big enough to measure axially
		// centre of volume should be close to centre of cylinder
		// so just use moving window along each axis and find where
		// pixel value crosses -800
		// Could be around the edges so if it is, take it from user

		double cutPixel_vertical = -800.0;									//edge cutting pixel value
		double cutPixel_horizontal=-800.0;
		double catphan_width = 0.0;
		double catphan_height = 0.0;
		double[] centre = new double[2];

		double pix_width = PixelWidth();
		double pix_height = PixelHeight();

		// Any edge midpoint above -800 means the phantom reaches the image border, so the
		// automatic profile search is not used.
		if (imp.getProcessor().getPixelValue(width/2, 0)>cutPixel_vertical
		||(imp.getProcessor().getPixelValue(width/2, height-1)>cutPixel_vertical)
		||(imp.getProcessor().getPixelValue(0, height/2)>cutPixel_vertical)
		||(imp.getProcessor().getPixelValue(width-1, height/2)>cutPixel_vertical)){
			// probably partial view of catphan in image. Take position of centre from user
			IJ.showMessage("Manual positioning required","Draw a rectangular roi from the centre of the Teflon roi (SW) to the centre of the Polystryene roi (NE). You will have 10s to do so after clicking OK.");
			// The user has exactly 10 s after OK. The ROI present when the wait ends is used, and
			// its centre is taken as the phantom centre.
			IJ.wait(10000);
			Roi roi = imp.getRoi();

			if ( roi != null ) {
				Rectangle r = roi.getBounds();
				centre[0] = r.x+r.width/2.;
				centre[1] = r.y+r.height/2.;
			IJ.log("Phantom not completely within image... unable to measure width and height");
			} else {
				IJ.showMessage("No user roi selected. Assuming centre of phantom is centre of image");
				centre[0] = imp.getWidth()/2;
				centre[1] = imp.getHeight()/2;
			}
		} else {
			// find using moving average of 9

			// horizontal profile
			IJ.makeRectangle(0,Math.round(height/2)-50,width,100);
			// Averaged across the 100-pixel band, then smoothed over 9 points (wh = 4).
			double[] hprof = (new ProfilePlot(imp, false)).getProfile();
			int wh = 4;
			hprof = moving_average(hprof,wh);
			
			jpos = getposition(hprof,0,cutPixel_horizontal);

			//next check width w. horizontal profile
			if (jpos[1]<0.0)
				{
					// With no falling edge found, the far image edge stands in for it.
					jpos[1]=width;
					IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
				}


			if (jpos[0]<0.0)
				{
					IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
					jpos[0]=0.0;
				}

			// Midpoint of the two crossings, e.g. 56.4 and 455.6 give 256.
			int mj = (int) Math.round((jpos[1]-jpos[0])/2+jpos[0]);
			


			// vertical profile
			IJ.makeRectangle(mj-50,0,100,height);
			double[] vprof = (new ProfilePlot(imp,true)).getProfile();
			vprof = moving_average(vprof,wh);
			ipos = getposition(vprof,0,cutPixel_vertical);

			
			
			if (ipos[1]<0.0)
				{
					ipos[1]=height;
				}


			if (ipos[0]<0.0)
				{
					ipos[0]=0;
					IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");
				}

			int mi = (int) Math.round((ipos[1]-ipos[0])/2+ipos[0]);

			
			
			
			

			// save result
		
			centre[0] = mj;
			centre[1] = mi;

			catphan_width = jpos[1]-jpos[0];
			catphan_height = ipos[1]-ipos[0];
			catphan_width = catphan_width*pix_width;
			catphan_height = catphan_height*pix_height;
		}

		// The size check and correction only run when this tag reads above 155; a missing tag
		// reads 0 and takes the else branch. In the manual branch width and height stay 0, so the
		// correction never fires there.
		if (getNumericTag("0018,110", imp.getProcessor())>155.0) {
			IJ.log("GEOMETRY,PHANTOM WIDTH,"+catphan_width);
			IJ.log("GEOMETRY,PHANTOM HEIGHT,"+catphan_height);

			// plausible size but width and height differ by more than 1%
			if (catphan_width<300 && catphan_height<300 && catphan_width>100 && catphan_height>100 && (catphan_height<(catphan_width*0.99) || catphan_width<(catphan_height*0.99))){
				// Example: width 200 and height 197; 197 < 198, so the centre is recomputed by
				// centre of mass.
				IJ.log("Phantom partially out of view... performing centre of mass correction.");
				IJ.makeRectangle(0,0,width,height);
				// The centroid of the phantom: every pixel of the whole image above the edge value.
				double n=0;
				centre = new double[2];
				for (int i=0;i<width;i++) for (int j=0;j<height;j++) if (imp.getProcessor().getPixelValue(i,j)>cutPixel_vertical) {n++; centre[0]+=i; centre[1]+=j;}
				centre[0]/=n; centre[1]/=n;
			} 


		} 
				
		else{
			IJ.log("GEOMETRY,PHANTOM WIDTH,Recon FOV too small to include phantom edges");
			IJ.log("GEOMETRY,PHANTOM HEIGHT,Recon FOV too small to include phantom edges");
		}	

		
		

		return centre;
	}
	
	
	
	public void calibrateImage(){
		
		Calibration cal = imp.getCalibration();
		

		int inttype=(int) getNumericTag("0028,0103", imp.getProcessor());
		double[] coeffs = new double[2];

		// A value of 1 is treated as signed; ImageJ stores such data offset by 32768, so the intercept
		// is the header intercept less 32768.
		if ( inttype == 1) { // signed short
			
			coeffs[0] = -32768 + getNumericTag("0028,1052", imp.getProcessor());
			
			IJ.log("Detected Signed Short pixel data!");
			
		} else {	// assume unsigned short
			
			coeffs[0] = getNumericTag("0028,1052", imp.getProcessor());	// Rescale Intercept : CT numbers
		}
		
		
		
		coeffs[1] = getNumericTag("0028,1053", imp.getProcessor());	// slope
		
		// if coeffs[0] and coeffs[1] are zero - that's stuffed up, so reset coeffs[1] to 1
		
		
		double pixw = getNumericTag("0028,0030", imp.getProcessor());
		
		// A zero slope, as when the tag is missing, would map every pixel to the intercept, so the
		// slope is forced to 1.
		if(coeffs[1] == 0){
			coeffs[1] = 1;
		}
				
		
		// Calibrated value = coeffs[0] + coeffs[1] * raw. Example: intercept -1024 and slope 1 map
		// raw 1024 to 0.
		cal.setFunction(Calibration.STRAIGHT_LINE, coeffs, "CTnos");
		
		// A missing spacing tag reads as 0 and falls back to 1.0 per pixel.
		if (pixw != 0){
			cal.pixelWidth = pixw;
			cal.pixelHeight = pixw;
		} else {
			cal.pixelWidth = 1.0;
			cal.pixelHeight = 1.0;
		}
		
		imp.setCalibration(cal);
		
		
		
	}


	
	double mean() //find pixel mean in roi
	
{
	
	

		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor fp = imp.getProcessor();
		double temp = 0.0;
		

		for (int i=r.x; i<r.x+r.width; i++) {
			for (int j=r.y; j<r.y+r.height; j++) {
				temp += (double) fp.getPixelValue(i,j);
			}
		}
	
		// Sums over the whole bounding rectangle of the ROI and divides by its area, whatever the
		// ROI shape.
		return temp/((double) r.width*r.height);
}



	


	/**
	 * Unparsable text returns +Infinity, not 0.
	 */
	public double ConvertStringToDouble(String strValue) {
		  //set the default return value
		  double doubleValue = Double.POSITIVE_INFINITY;
		  try {
		   //trim the String to be on the safe side
		   doubleValue = Double.valueOf(strValue.trim());
		   System.out.println("double d = " + doubleValue);
		  } catch (NumberFormatException nfe) {//if String is not a valid double, you end up here
		   System.out.println("NumberFormatException: " + nfe.getMessage());
		  }
		  //return double value
		  return doubleValue;
		 }
	
	public String getTag(String tagid, ImageProcessor ip) {
		String imageinfo =new Info().getImageInfo(imp,ip);

		int index = imageinfo.indexOf(tagid);
		if(index==-1) return "";

		index = imageinfo.indexOf(":",index);
		if(index==-1) return "";

		// Takes the text after the first ':' that follows the first match of tagid anywhere in the
		// info text, up to the next newline. If no newline follows, substring throws.
		return imageinfo.substring(index+1,imageinfo.indexOf("\n",index));

	}

	public double getNumericTag(String tagid, ImageProcessor ip) {
		String tag="";

		tag = getTag(tagid,ip);

		if(tag=="") return 0.0;

		// Multi-valued tags keep only the first value, e.g. "0.5\0.5" gives 0.5. A leading
		// backslash is left in place.
		int backslashes = tag.indexOf("\\");

		if(backslashes>0)
			tag = tag.substring(0,backslashes);

		return ConvertStringToDouble(tag);
	}
}
