/*
 * Measures the modulation transfer function of an image from the blurred spot of a small bright
 * object, slice by slice, and logs one CSV line for each measured slice. run finds the spot from
 * the brightest pixel and then a thresholded centroid, estimates the background from a frame
 * inside a box around it, and turns every box pixel into a distance and a background-subtracted
 * value. That radial profile is averaged per distance, sorted, resampled, zero padded, mirrored
 * about zero and passed through a direct Fourier transform. The magnitude, after a sinc correction
 * and normalisation, gives the MTF, and its 50% and 10% frequencies are read off by interpolation.
 * Header tags read through getTag supply the calibration and the CSV columns, and the plots opened
 * along the way are gathered into one stack at the end.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.io.FileInfo;
import ij.measure.Calibration;
import ij.plugin.filter.Info;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Every helper reads the image and its current selection through imp, so helpers that call
 * imp.getRoi() need a selection first; run makes one with IJ.makeRectangle before each use.
 */
public class Catphan_MTF_zero_padded_csvOut implements PlugInFilter {
	/**
	 * Set by setup before run and shared by all helper methods.
	 */
	ImagePlus imp;
	
	/**
	 * DOES_ALL accepts every image type; without DOES_STACKS ImageJ calls run once, and run loops
	 * over the slices itself.
	 */
	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		return DOES_ALL;
	}

	/**
	 * Inside each slice the order matters: select, locate, recentre, measure the background, read
	 * the profile, and only then draw the box outline into the image.
	 */
	public void run(ImageProcessor ip) {
		
		// slices is set to 1 when a selection exists, which limits the loop to a single pass.
		int slices=imp.getStackSize(), imageID = imp.getID();
		int i,j,k,m;
		int hspace_H,hspace_V;
		
		// Remembered so this window can be made current again after each pass opens its plot
		// windows.
		ImageWindow w = WindowManager.getCurrentWindow();
		// With true, ctHeaderInfo returns only the column names, used once for the CSV header
		// line.
		String headername = ctHeaderInfo(true);
		int numhighcontrast=0;
		int[] wList=null;
		int nOldImages = 0;
		boolean isROIselected=false;
		Rectangle r;
		double mean=0;
		double std_deviation;
		
		// Calibrated width of one pixel; the box size and all distances follow it, so with a 0.5
		// mm pixel the 5 mm half size below becomes 10 pixels and the box 20 x 20.
		double pixel_width=PixelWidth();
		hspace_H = (int)Math.round(5.0/pixel_width);	// Half box width in pixels (5 mm).
		hspace_V = (int)Math.round(5.0/pixel_width);	// Half box height in pixels (5 mm).

		r = null;
		// IJ.versionLessThan returns true on older ImageJ, and then this whole set-up block,
		// including the header line and the window list, is skipped.
		if (!IJ.versionLessThan("1.44p")) {
			nOldImages = 0;
			// IDs of the windows already open; at the end, IDs beyond this list's length are taken
			// as the plots opened by this run.
			wList = WindowManager.getIDList();
			if (wList==null) {
				// A one-entry list stands in when no window is open, so wList has a length
				// afterwards.
				wList = new int[1];
				wList[0]=0;
			}
			else
			{
				for (k=0; k<wList.length; k++) {
					ImagePlus imp = WindowManager.getImage(wList[k]);
					int stacksize = imp.getStackSize();
					if (stacksize==1)
						nOldImages++;
				}
			}
			// A user selection replaces the automatic search: its bounds set the half sizes, e.g.
			// a 30 x 20 selection gives hspace_H 15 and hspace_V 10.
			Roi roi = imp.getRoi();
			if (roi!=null) {
				isROIselected=true;
				IJ.log("User specified r.o.i. detected... restricting bead search to r.o.i. and selected slice");
				r = roi.getBounds();
				hspace_H = (int)Math.round((double)r.width/2);
				hspace_V = (int)Math.round((double)r.height/2);
			}
			else
			{
				hspace_H = (int)Math.round(5.0/pixel_width);
				hspace_V = (int)Math.round(5.0/pixel_width);
			}
			IJ.log("MTF,MTF50,MTF10,"+headername);
			if (isROIselected==true) {
				// Only one pass runs, and setSlice is never called in this mode, so the slice
				// shown at start is the one measured.
				slices=1;
			}
		}

		for(m=1;m<=slices;m++) {
			// Plots opened in the previous pass become the current window, and IJ.makeRectangle
			// acts on the current image, so the original window is made current first.
			WindowManager.setCurrentWindow(w);
			if (isROIselected==false) {
				imp.setSlice(m);
				// Update the value of pixel_width in case we have changed slice
				pixel_width=PixelWidth();
				// Update the box half sizes in case we have changed slice
				hspace_H = (int)Math.round(5.0/pixel_width);
				hspace_V = (int)Math.round(5.0/pixel_width);
			}
			
			// Tag values for this slice, in the same column order as the header logged before the
			// loop.
			headername = ctHeaderInfo(false);
			// May replace the calibration from this slice's header tags.
			calibrateImage();
			
			int xlimit = ip.getWidth();
			int ylimit = ip.getHeight();

			imp.getCalibration();

			if (isROIselected==false) {
				// Automatic search: select the whole image, take its brightest pixel, and place a
				// box of the chosen half sizes around it.
				IJ.makeRectangle(0,0,xlimit,ylimit);
				double[] roipos = getmaxpos();
				IJ.makeRectangle((int)Math.round(roipos[0])-hspace_H,(int)Math.round(roipos[1])-hspace_V,2*hspace_H,2*hspace_V);
			}
			else
			{
				int roicentrex=r.x+r.width/2;
				int roicentrey=r.y+r.height/2;
			}

			max();
			// Centroid of the box pixels at or above three quarters of the box maximum; the box is
			// then re-centred on the rounded centroid, which is the origin for every distance
			// below.
			double[] stats = centreOfMass();
			int centeroffboxx=(int)Math.round(stats[0]);
			int centeroffboxy=(int)Math.round(stats[1]);
			IJ.makeRectangle(centeroffboxx-hspace_H,centeroffboxy-hspace_V,2*hspace_H,2*hspace_V);

			// Compute the background average value from a 5 pixel wide frame around the box

			mean=0;
			// Rows at offsets 0 to 4 inside the top and bottom edges, each 2*hspace_H pixels long;
			// the next loop adds columns at offsets 0 to 4 inside the left and right edges.
			for(int xv=centeroffboxx-hspace_H;xv<centeroffboxx+hspace_H;xv++) {
				mean+=ip.getPixelValue(xv,centeroffboxy-hspace_V);
				mean+=ip.getPixelValue(xv,centeroffboxy+hspace_V);
				mean+=ip.getPixelValue(xv,centeroffboxy-hspace_V+1);
				mean+=ip.getPixelValue(xv,centeroffboxy+hspace_V-1);
				mean+=ip.getPixelValue(xv,centeroffboxy-hspace_V+2);
				mean+=ip.getPixelValue(xv,centeroffboxy+hspace_V-2);
				mean+=ip.getPixelValue(xv,centeroffboxy-hspace_V+3);
				mean+=ip.getPixelValue(xv,centeroffboxy+hspace_V-3);
				mean+=ip.getPixelValue(xv,centeroffboxy-hspace_V+4);
				mean+=ip.getPixelValue(xv,centeroffboxy+hspace_V-4);
			}
				
			for(int yv=centeroffboxy-hspace_V;yv<centeroffboxy+hspace_V;yv++) {
				mean+=ip.getPixelValue(centeroffboxx-hspace_H,yv);
				mean+=ip.getPixelValue(centeroffboxx+hspace_H,yv);
				mean+=ip.getPixelValue(centeroffboxx-hspace_H+1,yv);
				mean+=ip.getPixelValue(centeroffboxx+hspace_H-1,yv);
				mean+=ip.getPixelValue(centeroffboxx-hspace_H+2,yv);
				mean+=ip.getPixelValue(centeroffboxx+hspace_H-2,yv);
				mean+=ip.getPixelValue(centeroffboxx-hspace_H+3,yv);
				mean+=ip.getPixelValue(centeroffboxx+hspace_H-3,yv);
				mean+=ip.getPixelValue(centeroffboxx-hspace_H+4,yv);
				mean+=ip.getPixelValue(centeroffboxx+hspace_H-4,yv);
			}
			
			// Divides by the number of samples read: 10 rows of 2*hspace_H plus 10 columns of
			// 2*hspace_V, e.g. 400 for a 20 x 20 box.
			mean=mean/(10.0*hspace_H*2.0+10.0*hspace_V*2.0);
			std_deviation=0;
				
			// Same frame in the same order as the mean, summing squared deviations from it.
			for(int xv=centeroffboxx-hspace_H;xv<centeroffboxx+hspace_H;xv++) {
				std_deviation+=(ip.getPixelValue(xv,centeroffboxy-hspace_V)-mean)*(ip.getPixelValue(xv,centeroffboxy-hspace_V)-mean);
				std_deviation+=(ip.getPixelValue(xv,centeroffboxy+hspace_V)-mean)*(ip.getPixelValue(xv,centeroffboxy+hspace_V)-mean);
				std_deviation+=(ip.getPixelValue(xv,centeroffboxy-hspace_V+1)-mean)*(ip.getPixelValue(xv,centeroffboxy-hspace_V+1)-mean);
				std_deviation+=(ip.getPixelValue(xv,centeroffboxy+hspace_V-1)-mean)*(ip.getPixelValue(xv,centeroffboxy+hspace_V-1)-mean);
				std_deviation+=(ip.getPixelValue(xv,centeroffboxy-hspace_V+2)-mean)*(ip.getPixelValue(xv,centeroffboxy-hspace_V+2)-mean);
				std_deviation+=(ip.getPixelValue(xv,centeroffboxy+hspace_V-2)-mean)*(ip.getPixelValue(xv,centeroffboxy+hspace_V-2)-mean);
				std_deviation+=(ip.getPixelValue(xv,centeroffboxy-hspace_V+3)-mean)*(ip.getPixelValue(xv,centeroffboxy-hspace_V+3)-mean);
				std_deviation+=(ip.getPixelValue(xv,centeroffboxy+hspace_V-3)-mean)*(ip.getPixelValue(xv,centeroffboxy+hspace_V-3)-mean);
				std_deviation+=(ip.getPixelValue(xv,centeroffboxy-hspace_V+4)-mean)*(ip.getPixelValue(xv,centeroffboxy-hspace_V+4)-mean);
				std_deviation+=(ip.getPixelValue(xv,centeroffboxy+hspace_V-4)-mean)*(ip.getPixelValue(xv,centeroffboxy+hspace_V-4)-mean);
			}
			for(int yv=centeroffboxy-hspace_V;yv<centeroffboxy+hspace_V;yv++) {
				std_deviation+=(ip.getPixelValue(centeroffboxx-hspace_H,yv)-mean)*(ip.getPixelValue(centeroffboxx-hspace_H,yv)-mean);
				std_deviation+=(ip.getPixelValue(centeroffboxx+hspace_H,yv)-mean)*(ip.getPixelValue(centeroffboxx+hspace_H,yv)-mean);
				std_deviation+=(ip.getPixelValue(centeroffboxx-hspace_H+1,yv)-mean)*(ip.getPixelValue(centeroffboxx-hspace_H+1,yv)-mean);
				std_deviation+=(ip.getPixelValue(centeroffboxx+hspace_H-1,yv)-mean)*(ip.getPixelValue(centeroffboxx+hspace_H-1,yv)-mean);
				std_deviation+=(ip.getPixelValue(centeroffboxx-hspace_H+2,yv)-mean)*(ip.getPixelValue(centeroffboxx-hspace_H+2,yv)-mean);
				std_deviation+=(ip.getPixelValue(centeroffboxx+hspace_H-2,yv)-mean)*(ip.getPixelValue(centeroffboxx+hspace_H-2,yv)-mean);
				std_deviation+=(ip.getPixelValue(centeroffboxx-hspace_H+3,yv)-mean)*(ip.getPixelValue(centeroffboxx-hspace_H+3,yv)-mean);
				std_deviation+=(ip.getPixelValue(centeroffboxx+hspace_H-3,yv)-mean)*(ip.getPixelValue(centeroffboxx+hspace_H-3,yv)-mean);
				std_deviation+=(ip.getPixelValue(centeroffboxx-hspace_H+4,yv)-mean)*(ip.getPixelValue(centeroffboxx-hspace_H+4,yv)-mean);
				std_deviation+=(ip.getPixelValue(centeroffboxx+hspace_H-4,yv)-mean)*(ip.getPixelValue(centeroffboxx+hspace_H-4,yv)-mean);
			}
			std_deviation=Math.sqrt(std_deviation/(10.0*hspace_H*2.0+10.0*hspace_V*2.0));
			// The root-mean-square deviation is further divided by the square root of the sample
			// count less one; with 400 samples that is a factor of about 20, and the
			// 4*std_deviation test below uses this scaled value.
			std_deviation=std_deviation/Math.sqrt((10.0*hspace_H*2.0+10.0*hspace_V*2.0)-1.0);

			IJ.makeRectangle(centeroffboxx-hspace_H,centeroffboxy-hspace_V,2*hspace_H,2*hspace_V);

			// Mean of a small box around the centroid, compared against the background
			int halfboxwidth=4;
			int halfboxheight=4;
			double mean_ofcentreroi=0;
			int no_ofcentreroi=0;
			
			// Bounds -4 to 4 inclusive give a 9 x 9 block of 81 pixels centred on the centroid.
			for(int cx=-halfboxwidth;cx<halfboxwidth+1;cx++) {
				for(int cy=-halfboxheight;cy<halfboxheight+1;cy++) {
					mean_ofcentreroi+=ip.getPixelValue(centeroffboxx+cx,centeroffboxy+cy);
					no_ofcentreroi++;
				}
			}
				
			// The slice is skipped when the centre block mean lies within 4*std_deviation of the
			// background; with a user selection the bead is always taken as found.
			if (Math.abs(mean_ofcentreroi/no_ofcentreroi-mean)<4*std_deviation && isROIselected!=true) 
			{
				IJ.log("Bead not found");
			}
			else
			{
				// Counts the slices actually measured.
				numhighcontrast++;												// Increment bead counter

				double[] radius, greylevel;

				// Radial distance and background-subtracted grey level of every pixel in the box
				radius = new double[hspace_H*2*hspace_V*2];
				// After the loops k equals the box pixel count, e.g. 400 for a 20 x 20 box.
				greylevel = new double[hspace_H*2*hspace_V*2];
				k=0;
				int l3=0;
				
				for(int px=0;px<hspace_H*2;px++) {
					for(int py2=0;py2<hspace_V*2;py2++) {
						int xpix=centeroffboxx-hspace_H+px;
						int ypix=centeroffboxy-hspace_V+py2;
						// Distance from the rounded centroid in calibrated units, so the centroid
						// pixel has distance 0 and its four edge neighbours pixel_width.
						radius[k]=Math.sqrt((centeroffboxx-xpix)*(centeroffboxx-xpix)*pixel_width*pixel_width+(centeroffboxy-ypix)*(centeroffboxy-ypix)*pixel_width*pixel_width);
						// Pixels darker than the background give negative values here.
						greylevel[k]=ip.getPixelValue(xpix,ypix)-mean;
						k++;
					}
				}
				
				// Drawn into the image pixels only after the profile values were read, so the
				// outline does not enter this slice's measurement.
				imp.getProcessor().drawRect(centeroffboxx-hspace_H,centeroffboxy-hspace_V,2*hspace_H,2*hspace_V);

				// Move over all x values and average the grey levels of identical x values
				double tempnum=0;
				int tempnum2;

				// Merges entries with equal distance: the first keeps the average and the others
				// are marked with -130000 and counted in l3. For example the four neighbours at
				// pixel_width become one entry and l3 grows by 3. Afterwards each distance appears
				// once, which interpolate relies on, since it divides by the gap between
				// neighbouring distances.
				for(i=0;i<k;i++) {
					tempnum=greylevel[i];
					tempnum2=0;
					for(j=0;j<k;j++) {
						if(j!=i && greylevel[j]>-130000 && greylevel[i]>-130000) {
							if(radius[j]==radius[i]) {
								tempnum2++;
								l3++;
								tempnum+=greylevel[j];
								greylevel[j]=-130000;
							}
						}
					}

					if(tempnum2>0) {
						greylevel[i]=tempnum/(tempnum2+1.0);
					}
				}

				// The entries left unmarked number k minus l3.
				double radius_sorted[] = new double[k-l3];
				double greylevel_sorted[] = new double[k-l3];
				j=0;

				for(i=0;i<k;i++) {
					if(greylevel[i]>-130000) {
						greylevel_sorted[j]=greylevel[i];
						radius_sorted[j]=radius[i];
						j++;
					}
				}

				// Sort by distance
				double tempnum3=0;
				// Exchange pass over every pair, which leaves the arrays in ascending distance
				// order. The centre pixel (distance 0) ends up first, which the PSF plots rely on
				// for their upper limit.
				for(k=0;k<j;k++) {
					for(i=0;i<j;i++) {
						if(radius_sorted[i]>radius_sorted[k]) {
							tempnum3=radius_sorted[k];
							radius_sorted[k]=radius_sorted[i];
							radius_sorted[i]=tempnum3;
							tempnum3=greylevel_sorted[k];
							greylevel_sorted[k]=greylevel_sorted[i];
							greylevel_sorted[i]=tempnum3;
						}
					}
				}
				
				double minvalue=0.025;
				int bins_per_pixel=32;
				// Resampling step of one thirty-second of a pixel, e.g. 0.015625 mm for a 0.5 mm
				// pixel.
				double gap=pixel_width/bins_per_pixel;

				// Points from distance 0 up to the largest distance inclusive. A 20 x 20 box of
				// 0.5 mm pixels has largest distance sqrt(10*10+10*10)*0.5 = 7.071 mm;
				// 7.071/0.015625 rounds to 453, plus 1 gives 454, and padding adds 58 to reach
				// 512.
				int numberofdatapoints=(int)Math.round((radius_sorted[radius_sorted.length-1])/(gap))+1;
				int padding;
				// Zero pad up to the next power of two
				if(numberofdatapoints<512) padding=512-numberofdatapoints;
				else if(numberofdatapoints<1024) padding=1024-numberofdatapoints;
				else if(numberofdatapoints<2048) padding=2048-numberofdatapoints;
				else padding=4096-numberofdatapoints;

				float xval[] = new float[numberofdatapoints+padding];
				float greyval_float[] = new float[numberofdatapoints+padding];
				double greyval_double[] = new double[numberofdatapoints+padding];
				double xval_d[] = new double[numberofdatapoints+padding];

				for(i=0;i<numberofdatapoints+padding;i++) {
					xval_d[i]=i*gap;
					// Evaluated at padded points too; those values are overwritten with zero by
					// the next loop.
					greyval_double[i]=interpolate(radius_sorted,greylevel_sorted,xval_d[i]);
					xval[i]=(float)xval_d[i];
					greyval_float[i]=(float)greyval_double[i];
				}
				int padindex;
				// padindex ends equal to the total point count and is reused below as the
				// frequency scale.
				for(padindex=numberofdatapoints;padindex<numberofdatapoints+padding;padindex++) {
					xval_d[padindex]=padindex*gap;
					greyval_double[padindex]=0;
					xval[padindex]=(float)xval_d[padindex];
					greyval_float[padindex]=(float)greyval_double[padindex];
				}

				int totalpoints=numberofdatapoints+padding;
				// The mirrored arrays need 2n-1 entries so that distance 0 appears only once.
				float plotx[] = new float[2*totalpoints-1]; 
				float ploty[] = new float[2*totalpoints-1];
				double plotx_d[] = new double[2*totalpoints-1]; 
				double ploty_d[] = new double[2*totalpoints-1];

				// Mirror the profile about zero
				for(i=0;i<radius_sorted.length;i++) {
					plotx[i]=-(float)radius_sorted[radius_sorted.length-1-i];
					plotx[i+radius_sorted.length]=(float)radius_sorted[i];
					ploty[i]=(float)greylevel_sorted[radius_sorted.length-1-i];
					ploty[i+radius_sorted.length]=(float)greylevel_sorted[i];
				}
				// The float arrays hold the merged, unresampled profile mirrored,
				// 2*radius_sorted.length entries; the rest is filled with positions i*gap and zero
				// values.
				for(i=radius_sorted.length*2;i<plotx.length;i++) {
					plotx[i]=(float)i*(float)gap;
					ploty[i]=0.0f;
				}
				// Index totalpoints-1 is written by both assignments, first with -0 then with 0,
				// leaving a single centre sample; ploty_d is thus symmetric about its middle, e.g.
				// 1023 values for 512 points.
				for(i=0;i<totalpoints;i++) {
					plotx_d[i]=-xval_d[xval_d.length-1-i];
					plotx_d[i+xval_d.length-1]=xval_d[i];
					ploty_d[i]=greyval_double[greyval_double.length-1-i];
					ploty_d[i+xval_d.length-1]=greyval_double[i];
				}

				// noGridLines is a static switch shared by all plots, so it is set before the PSF
				// plots are created and set back for the MTF plot.
				PlotWindow.noGridLines = true;
				Plot pointsplot = new Plot("Oversampled PSF","X (mm)", "PSF", plotx, ploty);
				pointsplot.setColor(Color.black);
				pointsplot.setLimits(-10.0, 10.0, -10.0, (float)greylevel_sorted[0]);
				pointsplot.setLineWidth(1);
				pointsplot.setColor(Color.red);
				pointsplot.addPoints(xval, greyval_float, 2);
				pointsplot.setColor(Color.black);
				pointsplot.addPoints(plotx, ploty, 0);
				pointsplot.setColor(Color.blue);
				pointsplot.addLabel(0.6,0.6,"Slice = "+ToString(m));
				pointsplot.setColor(Color.black);
				IJ.makeRectangle(centeroffboxx-hspace_H,centeroffboxy-hspace_V,2*hspace_H,2*hspace_V);
				pointsplot.show();

				Plot plot2 = new Plot("interpolated PSF","X (mm)", "PSF", xval, greyval_float);
				plot2.setColor(Color.black);
				plot2.setLimits(0.0, 10.0, -10.0, (float)greylevel_sorted[0]);
				plot2.setLineWidth(1);
				plot2.setColor(Color.blue);
				plot2.addLabel(0.6,0.6,"Slice = "+ToString(m));
				plot2.setColor(Color.black);
				plot2.show();

				// Direct transform of the symmetric profile; with 1023 samples that is about a
				// million sine and cosine pairs.
				double[][] fftData = slowRFT1D(ploty_d);
				double[] spectrum = new double[fftData.length];

				// Taking the magnitude discards the phase, which the profile being centred on the
				// middle index rather than on index 0 would otherwise add.
				for(i = 0; i < fftData.length; ++i)
					spectrum[i] = Math.sqrt(fftData[i][0] *
								 fftData[i][0] +
								 fftData[i][1] * fftData[i][1]);

				float[] spatialmeasures = new float[spectrum.length];
				double[] spatialmeasures_d = new double[spectrum.length];
				double[] amplitudes = new double[spectrum.length];
				float[] amplitudes_f = new float[spectrum.length];
				float[] Xnyquist_f = new float[2];
				float[] Ynyquist_f = new float[2];
				
				// 1/(2*pixel_width), e.g. 1.0 lp/mm for a 0.5 mm pixel; both points share it, so
				// the marker is a vertical line from MTF 0 to 1.
				Xnyquist_f[0]=1/(2.0f*(float)pixel_width);
				Xnyquist_f[1]=1/(2.0f*(float)pixel_width);
				Ynyquist_f[0]=0.0f;
				Ynyquist_f[1]=1.0f;
				double winlevelfac=0.14, sinc_factor;
				for(i = 0; i < spectrum.length; i++) {
					// padindex equals totalpoints after the padding loop, so for 512 points and
					// gap 0.015625 each step is 1/16 = 0.0625 and index 16 is 1 lp/mm.
					spatialmeasures_d[i] = i/(gap*2.0*padindex);
					spatialmeasures[i] = (float)spatialmeasures_d[i];
					// Divides each magnitude by |sin(0.14*f)/(0.14*f)| with f the frequency of
					// the same index. f = 0 is set to 1 to avoid 0/0.
					if(spatialmeasures_d[i]==0.0)
						sinc_factor = 1;
					else
						sinc_factor=Math.sin(spatialmeasures_d[i]*winlevelfac)/(winlevelfac*spatialmeasures_d[i]);
					spectrum[i] = spectrum[i]/Math.sqrt((sinc_factor)*(sinc_factor));
					// Normalises to the zero-frequency value. spectrum[0] is corrected at i = 0,
					// before it divides later entries, so this must stay inside the same loop
					// after the sinc correction.
					amplitudes[i] = spectrum[i]/spectrum[0];
					amplitudes_f[i] = (float)amplitudes[i];
				}
				
				// Amplitudes are passed as the first array, so interpolateyvalue returns the
				// frequency at which the normalised MTF reaches 0.5 or 0.1.
				double mtfval50 = interpolateyvalue(amplitudes, spatialmeasures_d, 0.5);
				double mtfval10 = interpolateyvalue(amplitudes, spatialmeasures_d, 0.1);
				
				float[] x_ofa50_line = new float[3];
				float[] y_ofa50_line = new float[3];
				float[] x_ofa10_line = new float[3];
				float[] y_ofa10_line = new float[3];
				// Each marker runs from the MTF axis across to the found frequency and down to
				// zero, e.g. (0,0.5) to (mtf50,0.5) to (mtf50,0).
				x_ofa50_line[0]=0.0f;
				x_ofa50_line[1]=(float)mtfval50;
				x_ofa50_line[2]=(float)mtfval50;
				y_ofa50_line[0]=0.5f;
				y_ofa50_line[1]=0.5f;
				y_ofa50_line[2]=0.0f;
				x_ofa10_line[0]=0.0f;
				x_ofa10_line[1]=(float)mtfval10;
				x_ofa10_line[2]=(float)mtfval10;
				y_ofa10_line[0]=0.1f;
				y_ofa10_line[1]=0.1f;
				y_ofa10_line[2]=0.0f;

				PlotWindow.noGridLines = false;			
				Plot plot3 = new Plot("Normalised MTF","Spatial frequency (lp/"+PixelUnits()+")","MTF",spatialmeasures,amplitudes_f,15);
				plot3.setColor(Color.black);
				int breaki;
				breaki=-1;
				// Show the plot up to 1 lp/unit beyond the Nyquist frequency
				for(i=0;i<spatialmeasures.length;i++) {
					// Example: with Nyquist 1.0 and steps of 0.0625 the first index at or beyond
					// 2.0 is 32, which sets the right limit.
					if(breaki<0&&spatialmeasures[i]>=(Xnyquist_f[0]+1))
						breaki=i;
				}
				// When no frequency reaches that limit, the plot range falls back to the first two
				// frequencies.
				if (breaki<0) breaki=1;
				plot3.setLimits(spatialmeasures[0], spatialmeasures[breaki], 0.0, 1.5);
				plot3.setLineWidth(1);

				plot3.setColor(Color.blue);
				plot3.addLabel(0.6,0.6,"Slice = "+ToString(m));
				plot3.setColor(Color.red);
				plot3.addLabel(0.6,0.4,"Nyquist freq = "+ToString(Xnyquist_f[0],2));
				plot3.addPoints(Xnyquist_f, Ynyquist_f, 2);
				plot3.setColor(Color.green);
				plot3.addLabel(0.6,0.2,"MTF 50% = "+ToString(mtfval50,2));
				plot3.addLabel(0.6,0.3,"MTF 10% = "+ToString(mtfval10,2));
				plot3.addPoints(x_ofa50_line, y_ofa50_line, 2);
				plot3.addPoints(x_ofa10_line, y_ofa10_line, 2);
				plot3.setColor(Color.black);
				plot3.show();
				// Column order matches the header logged before the slice loop.
				IJ.log("MTF,"+mtfval50+","+mtfval10+","+headername);
			}
		}

		// Gather the newly opened plot windows, if any, into a single stack
		int[] wList2 = WindowManager.getIDList();
		// New windows are found by position beyond the length of the list saved before the loop;
		// only single-slice images among them go into images2.
		if (wList2 !=null && wList2.length>wList.length){
			ImagePlus[] images2 = new ImagePlus[wList2.length-wList.length];
			for (j=wList.length; j<wList2.length; j++) {
				ImagePlus imp3 = WindowManager.getImage(wList2[j]);
				int stacksize = imp3.getStackSize();
				if (stacksize==1)
					images2[j-wList.length] = imp3;
			}

			// The stack takes the size and calibration of the first collected plot.
			Calibration calibration = images2[0].getCalibration();
			int newWidth=images2[0].getWidth();
			int newHeight=images2[0].getHeight();
			// Running extremes over all plots, applied as the display range when the stack is 16
			// or 32 bit.
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;

			ImageStack stack = new ImageStack(newWidth, newHeight);
			ImageProcessor ip2;
			// The first plot's file information survives only if it has a directory and every
			// other plot with file information shares that directory.
			FileInfo fi = images2[0].getOriginalFileInfo();
			if (fi!=null && fi.directory==null)
				fi=null;
			for (i=0; i<images2.length; i++) {
				ip2 = images2[i].getProcessor();
				if (ip2.getMin()<min)
					min = ip2.getMin();
				if (ip2.getMax()>max)
					max = ip2.getMax();
				if (fi!=null) {
					FileInfo fi2 = images2[i].getOriginalFileInfo();
					if (fi2!=null && !fi.directory.equals(fi2.directory))
						fi=null;
				}
				// Each plot becomes one slice named by its index; clearing changes lets its window
				// close without a save prompt.
				stack.addSlice(""+i,ip2);
				images2[i].changes = false;
				images2[i].close();
			}
			
			ImagePlus imp2 = new ImagePlus("MTF plots", stack);
			if (imp2.getType()==ImagePlus.GRAY16 || imp2.getType()==ImagePlus.GRAY32)
				imp2.getProcessor().setMinAndMax(min, max);
			if (calibration!=null)
				imp2.setCalibration(calibration);
			if (fi!=null) {
				fi.fileName = "";
				fi.nImages = imp2.getStackSize();
				imp2.setFileInfo(fi);
			}
			imp2.show();
		}
	}
	
	/**
	 * Scans the selection bounds column by column and keeps the first pixel strictly brighter than
	 * the best so far, so ties keep the earliest. The result stays (0,0) when no pixel beats the
	 * top-left one; run calls it with the whole image selected, where that corner is (0,0).
	 */
	public double[] getmaxpos() {
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		double max1 = ip.getPixelValue(r.x, r.y);
		double[] maxpos = new double[2];
		maxpos[0]=0;
		maxpos[1]=0;
		for(int x=r.x;x<(r.x+r.width);x++) {
			for(int y=r.y;y<(r.y+r.height);y++) {
				if ((ip.getPixelValue(x,y))>max1) {
					max1 = (ip.getPixelValue(x,y));
					maxpos[0]=x;
					maxpos[1]=y;
				}
			}
		}
		return maxpos;
	}

	/**
	 * With headersOnly, returns the fixed list of column names; otherwise builds the matching
	 * values for the current slice, each looked up as text by getTag. Text fields are wrapped in
	 * double quotes so commas inside them do not split the CSV line, and a missing tag leaves an
	 * empty column.
	 */
	public String ctHeaderInfo(boolean headersOnly) {
		String returnedstring="";
		if(headersOnly) 
			returnedstring=" z position,mA,kVp,slice thickness,pitch,filter,kernel,protocol name,studyID,seriesNo,acquisitionNo,Image number,exposure time,focal spot,scan options,image type,generator power,tilt,manufacturer,model,station name,patient name,spacing between slices,data collection diameter,reconstruction diameter,pixel spacing,software version,filename,acquisition date,acquisition time, image time,single data channel width (mm),total collimation(mm)";
		else
		{
			ImageProcessor ip = imp.getProcessor();
			// The first line of the image information text fills the filename column.
			String[] imgInfo = (new Info()).getImageInfo(imp, ip).split("\n");
			String filename = imgInfo[0];
			String kVp = getTag("0018,0060", ip);
			String tubecurrent = getTag("0018,1151", ip);
			String slicethk = getTag("0018,0050", ip);
			String filter = getTag("0018,1160", ip);
			String kernel = getTag("0018,1210", ip);
			String studyID = getTag("0020,0010", ip);
			String seriesNo = getTag("0020,0011", ip);
			String acqNo = getTag("0020,0012", ip);
			String imgNo = getTag("0020,0013", ip);
			String exposuretime = getTag("0018,1150", ip);
			String zpos = getTag("0020,1041", ip);
			getTag("0018,1152", ip);
			String focalspot = getTag("0018,1190", ip);
			String manufacturer = getTag("0008,0070", ip);
			String modelname = getTag("0008,1090", ip);
			String stationname = getTag("0008,1010", ip);
			String patientsname = getTag("0010,0010", ip);
			String spacingbetweenslices = getTag("0018,0088", ip);
			String datacollectiondiameter = getTag("0018,0090", ip);
			String reconstructiondiameter = getTag("0018,1100", ip);
			String pixelspacing = getTag("0028,0030", ip);
			String softwareversion = getTag("0018,1020", ip);
			String protocolname = getTag("0018,1030", ip);
			String gantrytilt = getTag("0018,1120", ip);
			String generatorpower = getTag("0018,1170", ip);
			String scanoptions = getTag("0018,0022", ip);
			String imagetype = getTag("0008,0008", ip);
			String acquisitiondate = getTag("0008,0022", ip);
			String pitch = getTag("0018,9311", ip);
			String acquisitiontime = getTag("0008,0032", ip);
			String imgtime = getTag("0008,0033", ip);
			String totalcollimationwidth = getTag("0018,9307", ip);
			String singledatachannelwidth = getTag("0018,9306", ip);

			returnedstring+=zpos;
			returnedstring+=","+tubecurrent;
			returnedstring+=","+kVp;
			returnedstring+=","+slicethk;
			returnedstring+=","+pitch;
			returnedstring+=",\""+filter+"\"";
			returnedstring+=",\""+kernel+"\"";
			returnedstring+=",\""+protocolname+"\"";
			returnedstring+=","+studyID;
			returnedstring+=","+seriesNo;
			returnedstring+=","+acqNo;
			returnedstring+=","+imgNo;
			returnedstring+=","+exposuretime;
			returnedstring+=","+focalspot;
			returnedstring+=",\""+scanoptions+"\"";
			returnedstring+=",\""+imagetype+"\"";
			returnedstring+=","+generatorpower;
			returnedstring+=","+gantrytilt;
			returnedstring+=",\""+manufacturer+"\"";
			returnedstring+=",\""+modelname+"\"";
			returnedstring+=",\""+stationname+"\"";
			returnedstring+=",\""+patientsname+"\"";
			returnedstring+=","+spacingbetweenslices;
			returnedstring+=","+datacollectiondiameter;
			returnedstring+=","+reconstructiondiameter;
			returnedstring+=","+pixelspacing;
			returnedstring+=",\""+softwareversion+"\"";
			returnedstring+=",\""+filename+"\"";
			returnedstring+=",\""+acquisitiondate+"\"";
			returnedstring+=","+acquisitiontime;
			returnedstring+=","+imgtime;
			returnedstring+=","+singledatachannelwidth;
			returnedstring+=","+totalcollimationwidth;
		}
		return(returnedstring);
	}
	
	
	/**
	 * Linear interpolation of ydata at x, with xdata ascending. Below the first or above the last
	 * sample it extends the line through the two end samples; an exact match returns that sample;
	 * otherwise it uses the first sample greater than x and the one before it. Example: xdata {0,
	 * 0.5, 0.707}, ydata {100, 60, 20} and x 0.6 give 60 - 193.2*0.1 = 40.7. A zero gap between
	 * the two samples used throws RuntimeException.
	 */
	double interpolate(double[] xdata, double[] ydata, double x) {
		double y = -100000;
		if (x<xdata[0]) {
			if ((xdata[1] - xdata[0])!=0) {
				double gradient = (ydata[1] - ydata[0])/(xdata[1] - xdata[0]);
				double intercept = ydata[0] - gradient*xdata[0];
				y = gradient*x + intercept;
			} 
			else
				throw new RuntimeException("Duplicate x positions found cannot interpolate in x data");
		
		} 
		else
			if (x>xdata[(xdata.length-1)]) {
				if((xdata[(xdata.length-1)] - xdata[(xdata.length-2)])!=0) {
					double gradient = (ydata[(ydata.length-1)] - ydata[(ydata.length-2)])/(xdata[(xdata.length-1)] - xdata[(xdata.length-2)]);
					double intercept = ydata[(ydata.length-1)] - gradient*xdata[(xdata.length-1)];
					y = gradient*x + intercept;
				}
				else
					throw new RuntimeException("Duplicate x positions found cannot interpolate in x data");
			} 
			else
				for (int i=0;i<xdata.length;i++) {
					if (xdata[i]==x) {
						y=ydata[i];
						break;
					} 
					else
						if (xdata[i]>x) {
							if((xdata[i] - xdata[i-1])!=0) {
								double gradient = (ydata[i] - ydata[i-1])/(xdata[i] - xdata[i-1]);
								double intercept = ydata[i] - gradient*xdata[i];
								y = gradient*x + intercept;
								break;
							}
							else
								throw new RuntimeException("Duplicate x positions found cannot interpolate in x data");
						}
				}
			return y;
	}
			
	/**
	 * The starting value is the box's first pixel.
	 */
	double max() {
		
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		double temp_value;
		double max = ip.getPixelValue(r.x, r.y);
		// Scans the bounding rectangle, so a non-rectangular selection still has its whole box
		// searched.
		for(int x=r.x;x<(r.x+r.width);x++) {
			for(int y=r.y;y<(r.y+r.height);y++) {
				temp_value=ip.getPixelValue(x,y);
				if(temp_value>max) {
					max=temp_value;
				}
			}
		}
		return max;
	}
	
	/**
	 * Smallest value in the selection's bounding rectangle, starting from its top-left pixel.
	 */
	double min() {
		
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		double min = ip.getPixelValue(r.x, r.y);
		double temp_value;
		for(int x=r.x;x<(r.x+r.width);x++) {
			for(int y=r.y;y<(r.y+r.height);y++) {
				temp_value=ip.getPixelValue(x,y);
				if(temp_value<min) {
					min=temp_value;
				}
			}
		}
		return min;
	}


	/**
	 * Intensity-weighted centroid of the pixels at or above threshold inside the selection bounds,
	 * returned as {x, y} in pixel coordinates. If no pixel passes, total stays 0 and both
	 * coordinates come out NaN.
	 */
	public double[] centreOfMass(double threshold) {

		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		double[] result = new double[2];
		double pixelvalue;
		double total=0;
		result[0]=0; // x
		result[1]=0; // y

		for(int x=r.x;x<(r.x+r.width);x++) {
			for(int y=r.y;y<(r.y+r.height);y++) {
				pixelvalue = ip.getPixelValue(x,y);
				if(pixelvalue>=threshold) {
					result[0]+=x*pixelvalue;
					result[1]+=y*pixelvalue;
					total+=pixelvalue;
				}
			}
		}

		result[0]=result[0]/total; // x
		result[1]=result[1]/total; // y

		return(result);
		
	}

	/**
	 * Same centroid with the threshold at three quarters of the selection maximum, e.g. 750 for a
	 * maximum of 1000, so only the bright core weighs in. For a positive maximum that pixel always
	 * passes, so total is positive.
	 */
	public double[] centreOfMass() {
		double threshold, max_value;

		max_value = max();
		threshold = 3*max_value/4;

		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		double[] result = new double[2];
		double pixelvalue;
		double total=0;
		result[0]=0; // x
		result[1]=0; // y

		for(int x=r.x;x<(r.x+r.width);x++) {
			for(int y=r.y;y<(r.y+r.height);y++) {
				pixelvalue = ip.getPixelValue(x,y);
				if(pixelvalue>=threshold) {
					result[0]+=x*pixelvalue;
					result[1]+=y*pixelvalue;
					total+=pixelvalue;
				}
			}
		}

		result[0]=result[0]/total; // x
		result[1]=result[1]/total; // y

		return(result);
	}

	/**
	 * Finds where a curve given as (inputx, inputy) meets the level yvalue on the inputx axis and
	 * returns the interpolated inputy there. index_of_lowest is the first index at or below the
	 * level (an exact hit returns at once), index_of_highest the first above it. For a falling MTF
	 * index 0 is above, so the else branch interpolates between index_of_lowest-1 and
	 * index_of_lowest: amplitudes 0.6 and 0.4 at 0.30 and 0.35 give 0.325 for 0.5. A curve that
	 * never reaches the level extrapolates its first two points.
	 */
	public double interpolateyvalue(double[] inputx, double[] inputy, double yvalue) {
		double outvalue=-1;
		int index_of_lowest = -1, index_of_highest = -1;
		double gradient, intersect;
		for(int i=0;i<inputx.length;i++) {
			if (index_of_lowest<0 && inputx[i]<=yvalue) {
				if (inputx[i]==yvalue) {
					index_of_lowest = i;
					return(inputy[i]);
					}
					else
					{
						index_of_lowest = i;
						}
				}
			}
		for(int i=0;i<inputx.length;i++) {
			if (index_of_highest<0 && inputx[i]>yvalue) {
				index_of_highest = i;
				}
			}
		if(index_of_highest>index_of_lowest) {
			if(index_of_highest>=0) {
				if(index_of_highest>0) 
				{	
					gradient = (inputy[index_of_highest]-inputy[index_of_highest-1])/(inputx[index_of_highest]-inputx[index_of_highest-1]);
					intersect = inputy[index_of_highest] - gradient*inputx[index_of_highest];
				}
				else
				{
				gradient = (inputy[index_of_highest+1]-inputy[index_of_highest])/(inputx[index_of_highest+1]-inputx[index_of_highest]);
				intersect = inputy[index_of_highest] - gradient*inputx[index_of_highest];
				}
				outvalue = gradient*yvalue + intersect;
			}
			else 
			{
				outvalue = Double.POSITIVE_INFINITY;
			}
		}
		else 
		{
			if(index_of_lowest>=0) 
			{
				if(index_of_lowest>0) 
				{	
					gradient = (inputy[index_of_lowest]-inputy[index_of_lowest-1])/(inputx[index_of_lowest]-inputx[index_of_lowest-1]);
					intersect = inputy[index_of_lowest] - gradient*inputx[index_of_lowest];
				}
				else
				{
					gradient = (inputy[index_of_lowest+1]-inputy[index_of_lowest])/(inputx[index_of_lowest+1]-inputx[index_of_lowest]);
					intersect = inputy[index_of_lowest] - gradient*inputx[index_of_lowest];
				}
				outvalue = gradient*yvalue + intersect;
			}
			else 
			{
				outvalue = Double.POSITIVE_INFINITY;
			}
		}

		return(outvalue);
	}
/*
 * Notes:
 * Pass in an array of data (data )
 * Return a copy of the data smoothed using a moving average general filter n average in and n average out 
 */

	public double[] moving_average (double[] data, int range) {

		// Each output is the mean of a value and range neighbours on each side, with the ends
		// padded by repeating the first and last value. Example: range 1 on {1, 2, 9} gives {1.33,
		// 4, 6.67}; range 0 returns a copy.
		int arraysize = data.length; 
		double[] smoothed_data = new double[arraysize];
		
		double[] padded_array = new double[arraysize + 2*range];
		
		for(int i = 0; i < arraysize; ++i) {
			padded_array[i+range] = data[i];
		}

		for(int i = 0; i < range; ++i) {
			padded_array[i] = data[0];
			padded_array[arraysize+2*range-1-i] = data[arraysize-1];
		}

		for(int i = 0; i < arraysize; ++i) {
			smoothed_data[i]=data[i];
			for(int j = 1; j <= range; ++j) {
				smoothed_data[i]+=padded_array[i+j+range]+padded_array[i-j+range];
			}
			smoothed_data[i]/=(2*range+1);
		}

		return(smoothed_data);
	}
	
	/**
	 * Get image X calibration.
	 * @return double Width of pixels, in units.
	 */
	double PixelWidth() {
		// Read fresh on each call, so values set by calibrateImage show up on the next call.
		Calibration cal = imp.getCalibration();
		return cal.pixelWidth;
	}
	
	/**
	 * Get image Y calibration.
	 * @return double Height of pixels, in units.
	 */
	double PixelHeight() {
		Calibration cal = imp.getCalibration();
		return cal.pixelHeight;
	}

	/**
	 * Get image calibration units (eg. microns).
	 * @return String calibration units.
	 */
	String PixelUnits() {
		Calibration cal = imp.getCalibration();
		return cal.getUnits();
	}
	
	/**
	 * Plain mean over the selection's bounding rectangle, divided by width times height.
	 */
	double mean() {
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();
		double mean_value=0;

		for(int x=r.x;x<(r.x+r.width);x++) {
			for(int y=r.y;y<(r.y+r.height);y++) {
				mean_value+=ip.getPixelValue(x,y);			}
		}
		return mean_value/((double)r.width*(double)r.height);
	}
	
	/**
	 * Population standard deviation over the same rectangle: square root of the mean squared
	 * deviation from mean(), without an n-1 correction.
	 */
	double stdev() {
		double mean_value, std_value=0;
		mean_value = mean();
		Rectangle r = imp.getRoi().getBounds();
		ImageProcessor ip = imp.getProcessor();

		for(int x=r.x;x<(r.x+r.width);x++) {
			for(int y=r.y;y<(r.y+r.height);y++) {
				std_value+=(mean_value - ip.getPixelValue(x,y))*(mean_value - ip.getPixelValue(x,y));
			}
		}
		return Math.sqrt(std_value/((double)r.width*(double)r.height));
	}

	/**
	 * Walks input2 from start_pos, records the first index that reaches value_of_pos and the first
	 * later index that falls below it, then turns both into positions on the input axis by linear
	 * interpolation with the preceding sample. Both crossings must exist after start_pos, and an
	 * overshooting first crossing must lie beyond index 0, since index -1 would otherwise be read.
	 */
	double[] getposition(double[] input, double[] input2, int start_pos, double value_of_pos) {
		double[] returnpos = new double[2];
		// returnpos[0] is the position of the first crossing of the value of pos
		// returnpos[1] is the position of the last crossing of the value of pos

		int last_pos=-1,first_pos=-1;
		for(int i=start_pos;i<input2.length;i++) {
			if(input2[i]>=value_of_pos) {
				if(first_pos<0) {
					first_pos=i;
				}
			} 
			else
				if(first_pos>=0&&input2[i]<=value_of_pos&&last_pos<0) {
					last_pos=i;
				}
		}

		double gradient=0, intercept=0;
		
		if(input2[first_pos]>value_of_pos) {
			gradient = (input[first_pos]-input[first_pos-1])/(input2[first_pos]-input2[first_pos-1]);
			intercept = input[first_pos] - gradient*input2[first_pos];
			returnpos[0] = gradient*value_of_pos + intercept;
		}
		else
		{
			returnpos[0] = input[first_pos];
		}
		
		if(input2[last_pos]<value_of_pos) {
			gradient = (input[last_pos]-input[last_pos-1])/(input2[last_pos]-input2[last_pos-1]);
			intercept = input[last_pos] - gradient*input2[last_pos];
			returnpos[1] = gradient*value_of_pos + intercept;
		}
		else
		{
			returnpos[1] = input[last_pos];
		}
		
		return(returnpos);
	}
	
	
	/**
	 * Like the other overload but on one array, returning positions as indices. The rising
	 * crossing is interpolated: input[f-1] 2, input[f] 6 and level 4 give f - 0.5. For the falling
	 * crossing returnpos[1] is last_pos itself whenever input[last_pos] differs from
	 * input[first_pos]; when they are equal, multiplier and position stay 0 and the result is 0.
	 */
	double[] getposition(double[] input, int start_pos, double value_of_pos) {
		double[] returnpos = new double[2];
		// returnpos[0] is the interpolated index of the first crossing of the value of pos

		int last_pos=-1,first_pos=-1;
		for(int i=start_pos;i<input.length;i++) {
			if(input[i]>=value_of_pos) {
				if(first_pos<0) {
					first_pos=i;
				}
			} 
			else
				if(first_pos>=0&&input[i]<=value_of_pos&&last_pos<0) {
					last_pos=i;
				}
		}

		double multiplier=0, position=0;
		double firstpos_interpolated;
		
		if(input[first_pos]>value_of_pos) {
			double firstmultiplier = -1.0/(input[first_pos-1]-input[first_pos]);
			firstpos_interpolated = firstmultiplier*value_of_pos + (first_pos - firstmultiplier*input[first_pos]);
		}
		else
		{
			firstpos_interpolated = first_pos;
		}

		int lastpos_flipped=0;
		
		if(input[last_pos]>input[first_pos]) {
			multiplier = 1.0/(input[last_pos+1]-input[last_pos]);
			position = last_pos - multiplier*input[last_pos];
			lastpos_flipped=1;
		}
		else
			if(input[last_pos]<input[first_pos]) {
				multiplier = 1.0/(input[last_pos]-input[last_pos-1]);
				position = last_pos - multiplier*input[last_pos];
				lastpos_flipped=1;
			}
		
		if(lastpos_flipped<1) {
			returnpos[1] = multiplier*input[first_pos]+position;
		}
		else
		{
			returnpos[1] = last_pos;
		}
		returnpos[0] = firstpos_interpolated;

		return(returnpos);
	}
	
	
	/**
	 * Intensity-weighted centroid of the given rectangle with no threshold, so every pixel counts,
	 * unlike centreOfMass; it reads through imp's current processor for each pixel.
	 */
	double[] centreofmass(int startx, int starty, int width, int height) {
		double[] result = new double[2];
		double total=0, pixelvalue=0;
		result[0]=0; // x
		result[1]=0; // y
		for(int x=startx;x<startx+width;x++) {
			for(int y=starty;y<starty+height;y++) {
				
				pixelvalue=imp.getProcessor().getPixelValue(x,y);
				result[0]+=x*pixelvalue;
				result[1]+=y*pixelvalue;
				total+=pixelvalue;
			}
		}
		result[0]=result[0]/total; // x
		result[1]=result[1]/total; // y
		
		return(result);
	}
	
	
	/**
	 * Each term sums over all samples, so the cost grows with the square of the length; the sine
	 * sum is subtracted, following the exp(-2*pi*i*i*k/n) convention.
	 */
	double[][] slowRFT1D(double[] sampledfuncs) {	// Direct discrete Fourier transform; [k][0] is the real part, [k][1] the imaginary part
	
		int sizeoffunction = sampledfuncs.length;
		double real=0;
		double imaginary=0;
		double transform [][] = new double [sizeoffunction][sizeoffunction];
		for (int k = 0; k < sizeoffunction; k++) {
			IJ.showStatus("Performing Fourier Transform...");
			IJ.showProgress(k,sizeoffunction-1);
			real=0;
			imaginary=0;
			for(int i = 0; i < sizeoffunction; i++) {
				real+=sampledfuncs[i]*Math.cos(2*Math.PI*i*k/sizeoffunction);
				imaginary-=sampledfuncs[i]*Math.sin(2*Math.PI*i*k/sizeoffunction);
			}
			transform[k][0] = real;
			transform[k][1] = imaginary;
		}
		return(transform);
		
	}
	
	/**
	 * If the value read into kvp is 0, the calibration is left unchanged. Otherwise it sets a
	 * straight-line function, value = coeff[0] + coeff[1]*raw, named "CTnos": coeff[0] comes from
	 * one tag, lowered by 32768 when pixeltype reads 1, and coeff[1] from another, with 1 used for
	 * 0. Pixel width and height both take pixelwidthinmm, or 1 when it reads 0.
	 */
	public void calibrateImage() {
		Calibration cal = imp.getCalibration();
		double kvp = getNumericTag("0018,0060", imp.getProcessor());
		if(kvp==0)
			IJ.log("Detected Image without DICOM header - assuming averaged stack of DICOM images");
		else
		{
			int pixeltype = (int)getNumericTag("0028,0103", imp.getProcessor());
			double[] coeff = new double[2];
			if(pixeltype==1) {
				coeff[0] = -32768 + getNumericTag("0028,1052", imp.getProcessor());
				IJ.log("Detected Signed Short pixel data!");
			}
			else
			{
				coeff[0] = getNumericTag("0028,1052", imp.getProcessor());
			}
			coeff[1] = getNumericTag("0028,1053", imp.getProcessor());
			double pixelwidthinmm = getNumericTag("0028,0030", imp.getProcessor());
			if(coeff[1]==0) {
				coeff[1]=1;
			}
			cal.setFunction (Calibration.STRAIGHT_LINE, coeff, "CTnos");
			if(pixelwidthinmm!=0.0) {
				cal.pixelWidth = pixelwidthinmm;
				cal.pixelHeight = pixelwidthinmm;
			}
			else { cal.pixelWidth = 1;
				cal.pixelHeight = 1;
			}
			imp.setCalibration(cal);
		}
	}
	
	/**
	 * Parses the trimmed text and prints the result to standard output; text that is not a number
	 * prints the exception message and returns positive infinity.
	 */
	public  double ConvertStringToDouble(String input) {
		double d = Double.POSITIVE_INFINITY;

		try {
			d = Double.valueOf(input.trim()).doubleValue();
			System.out.println("double d = " + d);
		} catch(NumberFormatException nfe) {
			System.out.println("NumberFormatException: " + nfe.getMessage());
		}
		return(d);
	}
	
	/**
	 * Searches the whole image information text for the first occurrence of tagNo and returns
	 * everything after the next colon up to the end of that line, leading space included; a
	 * missing tag or colon gives "". The text is rebuilt on every call.
	 */
	public String getTag(String tagNo, ImageProcessor ip) {
		// Returns strings
		String returnstring = "", infoProperty="";
		infoProperty = (new Info()).getImageInfo(imp, ip);
		int tagstart = infoProperty.indexOf(tagNo);

		if(tagstart==-1) return ""; // Tag doesnt exist.
		
		int tagend = infoProperty.indexOf(":", tagstart);
		if(tagend==-1) return "";
		tagstart = tagend+1;
		tagend = infoProperty.indexOf("\n", tagstart);
		returnstring = infoProperty.substring(tagstart, tagend);
	
		return returnstring;
	}
	
	public double getNumericTag(String tagNo, ImageProcessor ip) {
		// Returns numbers as doubles
		String returnstring = "";
		double returnval=0;
		returnstring = getTag(tagNo, ip);
		// A missing tag gives 0.
		if(returnstring=="")
			return 0.0;
		// Only the first of several backslash-separated values is kept, e.g. "0.5\0.5" becomes
		// "0.5"; ConvertStringToDouble then trims the leading space.
		int tagend = returnstring.indexOf("\\");
		if(tagend>0)
			returnstring = returnstring.substring(0,tagend);
		returnval = ConvertStringToDouble(returnstring);

		return returnval;
	}
	
	/**
	 * Rounds to the given number of decimals with IJ.d2s, e.g. 1.0 with 2 gives "1.00".
	 */
	public String ToString(double doublevalue, int places) {
		return IJ.d2s(doublevalue,places);
	}
	
	/**
	 * Decimal text of an integer, used for the slice labels on the plots.
	 */
	public String ToString(int integervalue) {
		return String.format ("%d", integervalue);
	}
}
