import ij.IJ;
import ij.ImagePlus;
import ij.gui.ProfilePlot;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.filter.Info;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/* CT imaged slice thickness and sensitometry plugin for ImageJ */

public class CT_nos_Imaged_thickness implements PlugInFilter {
    ImagePlus imp; // the target image

    public int setup(String arg, ImagePlus imp){
        this.imp=imp;
        // Accepts every image type.
        return DOES_ALL; // supported image types
    }
    
    //main program for sensitometry
    public void run(ImageProcessor iproc){
        int size = imp.getStackSize();
         
        if(IJ.versionLessThan("1.44p")) 
        return;

        if (size>1) {
           // Slices are numbered from 1, so the loop runs 1 to size.
           for(int i=1;i<size+1;i++){
               imp.setSlice(i);
               // Calibration is reread each slice, since the tags come from that slice's header
               // info.
               calibrateImage();
               sensitometry(iproc);
           }
        }
        else
        {
        calibrateImage();
        sensitometry(iproc);
        }
       
    }

    /**
     * Returns 1 for the Catphan 600 layout, 2 for the Catphan 500 layout, 0 when values are
     * reported by position.
     */
    public int sensitometry(ImageProcessor ip){
    int w=ip.getWidth();
    int h=ip.getHeight();

    double[] p=getCatphanCentre();

    //locate slice thickness ramps
    int x=(int) Math.round(p[0]);
    int y=(int) Math.round(p[1]);
    // Sizes in mm become pixels, e.g. at 0.5 mm: l 24, w_ramp 100, z 76, y_ramp 12.
    int l=(int) Math.round(12/PixelHeight());
    int w_ramp=(int) Math.round(50/PixelHeight());
    int z=(int) Math.round(38/PixelHeight());
    int y_ramp=(int) Math.round(6/PixelHeight());

    // Searches above the centre, z pixels up; the brightest pixel there anchors that ramp's
    // profile.
    IJ.makeRectangle(x-w_ramp/2, y-z-l/2, w_ramp, l);
    int[] maxpos = new int[2];
    // maxpos reads the current selection, so the makeRectangle above must come first.
    maxpos=maxpos();
    int ave_x=Math.round(maxpos[0]);
    int ave_y=Math.round(maxpos[1]);
    IJ.makeRectangle(ave_x-w_ramp/2, ave_y-y_ramp/2, w_ramp, y_ramp);
    // thickness replaces the selection with a line through (ave_x, ave_y) along the longer size.
    double thickness_north=thickness(ave_x,ave_y,w_ramp,y_ramp);


    IJ.makeRectangle(x+z-l/2, y-w_ramp/2, l, w_ramp);
    maxpos = new int[2];
    maxpos=maxpos();
    ave_x=Math.round(maxpos[0]);
    ave_y=Math.round(maxpos[1]);
    IJ.makeRectangle(ave_x-y_ramp/2, ave_y-w_ramp/2, y_ramp, w_ramp);
    double thickness_east=thickness(ave_x,ave_y,y_ramp,w_ramp);

    // The southern search box is 2 pixels narrower and shorter than the others.
    IJ.makeRectangle(x-(w_ramp-2)/2, y+z-2-(l-2)/2, w_ramp-2, l-2);
    maxpos = new int[2];
    maxpos=maxpos();
    ave_x=Math.round(maxpos[0]);
    ave_y=Math.round(maxpos[1]);
    IJ.makeRectangle(ave_x-w_ramp/2, ave_y-y_ramp/2, w_ramp, y_ramp);
    double thickness_south=thickness(ave_x,ave_y,w_ramp,y_ramp);

    IJ.makeRectangle(x-z-l/2, y-w_ramp/2, l, w_ramp);
    maxpos = new int[2];
    maxpos=maxpos();
    ave_x=Math.round(maxpos[0]);
    ave_y=Math.round(maxpos[1]);
    IJ.makeRectangle(ave_x-y_ramp/2, ave_y-w_ramp/2, y_ramp, w_ramp);
    double thickness_west=thickness(ave_x,ave_y,y_ramp,w_ramp);

    // East and west average into the vertical figure, north and south into the horizontal one;
    // thickness_head lists them in this order.
    double thickness_vert=(thickness_east+thickness_west)/2.0;
    double thickness_horz=(thickness_north+thickness_south)/2.0;
    double thickness_mean=(thickness_east+thickness_west+thickness_north+thickness_south)/4.0;

    //window locations in mm
    double r = 58.5;//mm radius at which rods are found

    // These distances are rounded to whole pixels before rotation.
    int r2=(int) Math.round(r/PixelHeight());//radius in units of pixels
    int off_pix=(int) Math.round(2/PixelHeight());//offsets from window centre in units of pixels
    // 50.66 and 29.25 are 58.5 times sin 60 and cos 60, so the diagonal rods sit 60 degrees off
    // the horizontal on the same 58.5 mm circle.
    int rod_y=(int) Math.round(50.66/PixelHeight());
    int rod_x=(int) Math.round(29.25/PixelHeight());

    //  Get CT numbers for each rod
    int ir=(int) Math.round(11/PixelHeight());
    // Search boxes are 2*ir (22 mm) a side, centred on the nominal rod spots.
    IJ.makeRectangle(x-ir, y+r2-ir, 2*ir, 2*ir); //rod below centre
    double av=mean();

    //threshold inverted for rods darker than background
    double[] pe  = new double[2];
    // A negative box mean selects the inverted centroid, so the darkest pixels carry the weight.
    if (av<0.0) pe=centreOfMass(true); else pe=centreOfMass();
    
    IJ.makeRectangle(x-ir-r2, y-ir, 2*ir, 2*ir); 
    double av_14=mean();
    double[] pe4  = new double[2];
    if (av_14<0.0) pe4=centreOfMass(true); else pe4=centreOfMass();

    IJ.makeRectangle(x-ir+r2, y-ir, 2*ir, 2*ir); 
    double av_10=mean();
    double[] pe10  = new double[2];
    if (av_10<0.0) pe10=centreOfMass(true); else pe10=centreOfMass();

    IJ.makeRectangle(x-ir-rod_x, y-ir+rod_y, 2*ir, 2*ir); 
    double av_47=mean();
    double[] pe47  = new double[2];
    if (av_47<0.0) pe47=centreOfMass(true); else pe47=centreOfMass();

    IJ.makeRectangle(x-ir+rod_x, y-ir+rod_y, 2*ir, 2*ir);
    double av_29=mean();
    double[] pe29  = new double[2];
    if (av_29<0.0) pe29=centreOfMass(true); else pe29=centreOfMass();       

    //tilt corrections: angle between nominal and found rod position (law of cosines)
    double a14=Math.sqrt((p[0]-pe4[0])*(p[0]-pe4[0])+(p[1]-pe4[1])*(p[1]-pe4[1]));//centre to found left rod
    // Uses pixel width where the rest uses pixel height; calibrateImage sets both to the same
    // value.
    double s14=r/PixelWidth();//nominal radius to left rod
    double x14=p[0]-s14;
    double y14=p[1];
    double c14=Math.sqrt((x14-pe4[0])*(x14-pe4[0])+(y14-pe4[1])*(y14-pe4[1]));//nominal to found left rod
    // Law of cosines at the phantom centre, e.g. s=a=100 and c=10 give cos 0.995, about 5.73
    // degrees. If the found centroid is on the centre, a is 0 and the angle is NaN. The sign of
    // the cross product of nominal and found positions makes clockwise in the image (y down)
    // positive, the direction rotateCoordinates turns by a positive angle.
    double A14=Math.acos((s14*s14+a14*a14-c14*c14)/(2*s14*a14))*360/(2*Math.PI)*Math.signum((x14-p[0])*(pe4[1]-p[1])-(y14-p[1])*(pe4[0]-p[0]));//signed angle in degrees

    double x47=p[0]-29.25/PixelWidth();
    double y47=p[1]+50.66/PixelHeight();
    double s47=Math.sqrt((p[0]-x47)*(p[0]-x47)+(p[1]-y47)*(p[1]-y47));//nominal lower left
    double a47=Math.sqrt((p[0]-pe47[0])*(p[0]-pe47[0])+(p[1]-pe47[1])*(p[1]-pe47[1]));//found lower left
    double c47=Math.sqrt((x47-pe47[0])*(x47-pe47[0])+(y47-pe47[1])*(y47-pe47[1]));//nominal to found lower left
    double B47=Math.acos((s47*s47+a47*a47-c47*c47)/(2*s47*a47))*360/(2*Math.PI)*Math.signum((x47-p[0])*(pe47[1]-p[1])-(y47-p[1])*(pe47[0]-p[0]));//signed angle in degrees

    double xBot=p[0];
    double yBot=p[1]+r/PixelHeight();
    double sBot=Math.sqrt((p[0]-xBot)*(p[0]-xBot)+(p[1]-yBot)*(p[1]-yBot));//nominal bottom
    double aBot=Math.sqrt((p[0]-pe[0])*(p[0]-pe[0])+(p[1]-pe[1])*(p[1]-pe[1]));//found bottom
    double cBot=Math.sqrt((xBot-pe[0])*(xBot-pe[0])+(yBot-pe[1])*(yBot-pe[1]));//nominal to found bottom
    double ABot=Math.acos((sBot*sBot+aBot*aBot-cBot*cBot)/(2*sBot*aBot))*360/(2*Math.PI)*Math.signum((xBot-p[0])*(pe[1]-p[1])-(yBot-p[1])*(pe[0]-p[0]));//signed angle in degrees

    double x29=p[0]+29.25/PixelWidth();
    double y29=p[1]+50.66/PixelHeight();
    double s29=Math.sqrt((p[0]-x29)*(p[0]-x29)+(p[1]-y29)*(p[1]-y29));//nominal lower right
    double a29=Math.sqrt((p[0]-pe29[0])*(p[0]-pe29[0])+(p[1]-pe29[1])*(p[1]-pe29[1]));//found lower right
    double c29=Math.sqrt((x29-pe29[0])*(x29-pe29[0])+(y29-pe29[1])*(y29-pe29[1]));//nominal to found lower right
    double B29=Math.acos((s29*s29+a29*a29-c29*c29)/(2*s29*a29))*360/(2*Math.PI)*Math.signum((x29-p[0])*(pe29[1]-p[1])-(y29-p[1])*(pe29[0]-p[0]));//signed angle in degrees

    double x10=p[0]+r/PixelWidth();
    double y10=p[1];
    double s10=Math.sqrt((p[0]-x10)*(p[0]-x10)+(p[1]-y10)*(p[1]-y10));//nominal right
    double a10=Math.sqrt((p[0]-pe10[0])*(p[0]-pe10[0])+(p[1]-pe10[1])*(p[1]-pe10[1]));//found right
    double c10=Math.sqrt((x10-pe10[0])*(x10-pe10[0])+(y10-pe10[1])*(y10-pe10[1]));//nominal to found right
    double A10=Math.acos((s10*s10+a10*a10-c10*c10)/(2*s10*a10))*360/(2*Math.PI)*Math.signum((x10-p[0])*(pe10[1]-p[1])-(y10-p[1])*(pe10[0]-p[0]));//signed angle in degrees

    //mean rotation, clockwise in the image +ve
    double new_theta=(A14+B47+ABot+B29+A10)/5;
    //use stdevs on angles
    double sd_theta=(A14-new_theta)*(A14-new_theta)+(B47-new_theta)*(B47-new_theta)+(ABot-new_theta)*(ABot-new_theta)+(B29-new_theta)*(B29-new_theta)+(A10-new_theta)*(A10-new_theta);
    // Five angles, so dividing by 4 gives the n-1 variance.
    sd_theta=Math.sqrt(sd_theta/4);//n-1
    sd_theta=sd_theta/Math.sqrt(5);
    sd_theta=sd_theta*1.96;//95% CI


    String direction;
    if(new_theta>0) direction = " clockwise"; else direction = " anti-clockwise";
    
    IJ.log("Measured CATPHAN rotation as "+Math.abs(new_theta)+" +/- "+sd_theta+" degrees"+direction);

    //calc coordinates using new rotation
    double[] topRight = new double[2];
    double[] topLeft = new double[2];
    double[] bottomLeft = new double[2];
    double[] bottomRight = new double[2];
    double[] left = new double[2];
    double[] bottom = new double[2];
    double[] right = new double[2];
    double[] top = new double[2];

    // Nominal spots before rotation: cardinal ones at radius r2, diagonals at plus or minus rod_x
    // and rod_y.
    top[0] = p[0];
    top[1] = p[1]-r2;
    bottom[0] = p[0];
    bottom[1] = p[1]+r2;
    right[0] = p[0]+r2;
    right[1] = p[1];
    left[0] = p[0]-r2;
    left[1] = p[1];
    topRight[0] = p[0]+rod_x;
    topRight[1] = p[1]-rod_y;
    topLeft[0] = p[0]-rod_x;
    topLeft[1] = p[1]-rod_y;
    bottomRight[0] = p[0]+rod_x;
    bottomRight[1] = p[1]+rod_y;
    bottomLeft[0] = p[0]-rod_x;
    bottomLeft[1] = p[1]+rod_y;

    //calc based on new rotation
    double[] t = rotateCoordinates(top,p,new_theta);
    // Every spot turns about p by the same mean measured angle.
    double[] rRot = rotateCoordinates(right,p,new_theta);
    double[] b = rotateCoordinates(bottom,p,new_theta);
    double[] lRot = rotateCoordinates(left,p,new_theta);
    double[] tR = rotateCoordinates(topRight,p,new_theta);
    double[] tL = rotateCoordinates(topLeft,p,new_theta);
    double[] bR = rotateCoordinates(bottomRight,p,new_theta);
    double[] bL = rotateCoordinates(bottomLeft,p,new_theta);

    // Each box is 2*off_pix square; mean and stdev read the current selection, so each must follow
    // its makeRectangle.
    IJ.makeRectangle((int) Math.round(t[0])-off_pix, (int) Math.round(t[1])-off_pix, 2*off_pix, 2*off_pix);
    double av_top=mean();
    double std_top=stdev(av_top);

    IJ.makeRectangle((int) Math.round(b[0])-off_pix, (int) Math.round(b[1])-off_pix, 2*off_pix, 2*off_pix);
    double av_bottom=mean();
    double std_bottom=stdev(av_bottom);

    IJ.makeRectangle((int) Math.round(lRot[0])-off_pix, (int) Math.round(lRot[1])-off_pix, 2*off_pix, 2*off_pix);
    double av_left=mean();
    double std_left=stdev(av_left);

    IJ.makeRectangle((int) Math.round(rRot[0])-off_pix, (int) Math.round(rRot[1])-off_pix, 2*off_pix, 2*off_pix);
    double av_right=mean();
    double std_right=stdev(av_right);

    IJ.makeRectangle((int) Math.round(tL[0])-off_pix, (int) Math.round(tL[1])-off_pix, 2*off_pix, 2*off_pix);
    double av_tl=mean();
    double std_tl=stdev(av_tl);

    IJ.makeRectangle((int) Math.round(tR[0])-off_pix, (int) Math.round(tR[1])-off_pix, 2*off_pix, 2*off_pix);
    double av_tr=mean();
    double std_tr=stdev(av_tr);

    IJ.makeRectangle((int) Math.round(bL[0])-off_pix, (int) Math.round(bL[1])-off_pix, 2*off_pix, 2*off_pix);
    double av_bl=mean();
    double std_bl=stdev(av_bl);

    IJ.makeRectangle((int) Math.round(bR[0])-off_pix, (int) Math.round(bR[1])-off_pix, 2*off_pix, 2*off_pix);
    double av_br=mean();
    double std_br=stdev(av_br);

    //draw on ROIs
    ip.setColor(32900); 
    // Outlines are written into the pixel data, so they must follow every measurement on this
    // slice.
    ip.drawRect((int) Math.round(t[0])-off_pix, (int) Math.round(t[1])-off_pix, 2*off_pix, 2*off_pix);
    ip.drawRect((int) Math.round(b[0])-off_pix, (int) Math.round(b[1])-off_pix, 2*off_pix, 2*off_pix);
    ip.drawRect((int) Math.round(lRot[0])-off_pix, (int) Math.round(lRot[1])-off_pix, 2*off_pix, 2*off_pix);
    ip.drawRect((int) Math.round(rRot[0])-off_pix, (int) Math.round(rRot[1])-off_pix, 2*off_pix, 2*off_pix);
    ip.drawRect((int) Math.round(tL[0])-off_pix, (int) Math.round(tL[1])-off_pix, 2*off_pix, 2*off_pix);
    ip.drawRect((int) Math.round(tR[0])-off_pix, (int) Math.round(tR[1])-off_pix, 2*off_pix, 2*off_pix);
    ip.drawRect((int) Math.round(bL[0])-off_pix, (int) Math.round(bL[1])-off_pix, 2*off_pix, 2*off_pix);
    ip.drawRect((int) Math.round(bR[0])-off_pix, (int) Math.round(bR[1])-off_pix, 2*off_pix, 2*off_pix);

    //draw line across phantom as sanity check on rotation angle
    IJ.makeLine((int) (pe10[0] + 0.5), (int) (pe10[1] + 0.5), (int) (pe4[0] + 0.5), (int) (pe4[1] + 0.5));

    // otherinfo is the tag values followed by the seven thickness values, matching head then
    // thickness_head.
    String header ="";
    String otherinfo = "";
    header=ctHeaderInfo(false);
    otherinfo=header+","+thickness_north+","+thickness_east+","+thickness_south+","+thickness_west+","+thickness_vert+","+thickness_horz+","+thickness_mean;
    String thickness_head="Northern ramp slice thickness measurement,Eastern  ramp slice thickness measurement,Southern  ramp slice thickness measurement,Western  ramp slice thickness measurement, mean vertical slice thickness measurement,mean horizontal slice thickness measurement, mean slice thickness measurement";

    // Bottom-left and bottom-right rods differing by 600 or more are taken as the Catphan 600
    // layout.
    if(Math.abs(av_bl-av_br) >= 600){
        //lower rods differ enough to tell Teflon from PMP: Catphan 600, log results by rod name
        IJ.log("Detected Catphan 600");
        String head=ctHeaderInfo(true);
        IJ.log("Sensitometry,target substance,mean pixel value, standard deviation, standard error in the mean,"+head+","+thickness_head);

        // A water box at or below -800 reads like air, so the row is labelled as possibly
        // unfilled.
        if (av_top<=-800){
           // Standard error divides by the box side 2*off_pix, the square root of the pixel count,
           // e.g. an 8 by 8 box has 64 pixels and divides by 8.
           IJ.log("Sensitometry,Water (not full?)"+","+ToString(av_top,2)+","+ToString(std_top,2)+","+ToString(std_top/(2*off_pix),2)+","+otherinfo);
        } else {
           IJ.log("Sensitometry,Water"+","+ToString(av_top,2)+","+ToString(std_top,2)+","+ToString(std_top/(2*off_pix),2)+","+otherinfo);
        }

        // The lower-left rod above 200 fixes orientation; the else branch swaps every left and
        // right assignment.
        if (av_bl>200){
           IJ.log("Sensitometry,Acrylic"+","+ToString(av_tl,2)+","+ToString(std_tl,2)+","+ToString(std_tl/(2*off_pix),2)+","+otherinfo);
           IJ.log("Sensitometry,Delrin"+","+ToString(av_left,2)+","+ToString(std_left,2)+","+ToString(std_left/(2*off_pix),2)+","+otherinfo);
           IJ.log("Sensitometry,Teflon"+","+ToString(av_bl,2)+","+ToString(std_bl,2)+","+ToString(std_bl/(2*off_pix),2)+","+otherinfo);
           IJ.log("Sensitometry,Air"+","+ToString(av_bottom,2)+","+ToString(std_bottom,2)+","+ToString(std_bottom/(2*off_pix),2)+","+otherinfo);
           IJ.log("Sensitometry,PMP"+","+ToString(av_br,2)+","+ToString(std_br,2)+","+ToString(std_br/(2*off_pix),2)+","+otherinfo);
           IJ.log("Sensitometry,LDPE"+","+ToString(av_right,2)+","+ToString(std_right,2)+","+ToString(std_right/(2*off_pix),2)+","+otherinfo);
           IJ.log("Sensitometry,Polystryrene"+","+ToString(av_tr,2)+","+ToString(std_tr,2)+","+ToString(std_tr/(2*off_pix),2)+","+otherinfo);
        } else {
           //phantom mirrored: rods swap sides
           IJ.log("Sensitometry,Acrylic"+","+ToString(av_tr,2)+","+ToString(std_tr,2)+","+ToString(std_tr/(2*off_pix),2)+","+otherinfo);
           IJ.log("Sensitometry,Delrin"+","+ToString(av_right,2)+","+ToString(std_right,2)+","+ToString(std_right/(2*off_pix),2)+","+otherinfo);
           IJ.log("Sensitometry,Teflon"+","+ToString(av_br,2)+","+ToString(std_br,2)+","+ToString(std_br/(2*off_pix),2)+","+otherinfo);
           IJ.log("Sensitometry,Air"+","+ToString(av_bottom,2)+","+ToString(std_bottom,2)+","+ToString(std_bottom/(2*off_pix),2)+","+otherinfo);
           IJ.log("Sensitometry,PMP"+","+ToString(av_bl,2)+","+ToString(std_bl,2)+","+ToString(std_bl/(2*off_pix),2)+","+otherinfo);
           IJ.log("Sensitometry,LDPE"+","+ToString(av_left,2)+","+ToString(std_left,2)+","+ToString(std_left/(2*off_pix),2)+","+otherinfo);
           IJ.log("Sensitometry,Polystryrene"+","+ToString(av_tl,2)+","+ToString(std_tl,2)+","+ToString(std_tl/(2*off_pix),2)+","+otherinfo);
        }
        // Water is flagged whenever its mean is 5 or more away from 0 in either direction.
        if( av_top>=5 | av_top<=-5 ) IJ.log("Water value is suspicious");
        return 1;
    }

    //no 600 to differentiate teflon from pmp. assume this is a catphan 500
    IJ.log("Catphan 600 sensitometry not found, assuming Catphan 500");
    //capture unstable values (sometimes on first frames of series):
    if (Math.abs(av_top-av_bottom) > 500 && Math.abs(av_left-av_right) > 500){ 
        //use nominal rod values
        IJ.log("Sensitometry,target substance,mean pixel value, standard deviation, standard error in the mean,"+ctHeaderInfo(true)+","+thickness_head);
        // Reached only when top and bottom differ by over 500 and left and right by over 500; the
        // four cardinal boxes get fixed names.
        IJ.log("Sensitometry,Air"+","+ToString(av_top,2)+","+ToString(std_top,2)+","+ToString(std_top/(2*off_pix),2)+","+otherinfo);
        IJ.log("Sensitometry,Teflon"+","+ToString(av_right,2)+","+ToString(std_right,2)+","+ToString(std_right/(2*off_pix),2)+","+otherinfo);
        IJ.log("Sensitometry,Acrylic"+","+ToString(av_bottom,2)+","+ToString(std_bottom,2)+","+ToString(std_bottom/(2*off_pix),2)+","+otherinfo);
        IJ.log("Sensitometry,LDPE"+","+ToString(av_left,2)+","+ToString(std_left,2)+","+ToString(std_left/(2*off_pix),2)+","+otherinfo);
        return 2;
    }

    //log based on location and forget about rod names
    IJ.log("Catphan 500 sensitometry not found either..Reporting values by location clockwise from top");
    String head=ctHeaderInfo(true);
    IJ.log("Sensitometry,target location,mean pixel value, standard deviation, standard error in the mean,"+head+","+thickness_head);
    IJ.log("Sensitometry,position 1 (top of image)"+","+ToString(av_top,2)+","+ToString(std_top,2)+","+ToString(std_top/(2*off_pix),2)+","+otherinfo);
    IJ.log("Sensitometry,position 2"+","+ToString(av_tr,2)+","+ToString(std_tr,2)+","+ToString(std_tr/(2*off_pix),2)+","+otherinfo);
    IJ.log("Sensitometry,position 3 (right of image)"+","+ToString(av_right,2)+","+ToString(std_right,2)+","+ToString(std_right/(2*off_pix),2)+","+otherinfo);
    IJ.log("Sensitometry,position 4"+","+ToString(av_br,2)+","+ToString(std_br,2)+","+ToString(std_br/(2*off_pix),2)+","+otherinfo);
    IJ.log("Sensitometry,position 5 (bottom of image)"+","+ToString(av_bottom,2)+","+ToString(std_bottom,2)+","+ToString(std_bottom/(2*off_pix),2)+","+otherinfo);
    IJ.log("Sensitometry,position 6"+","+ToString(av_bl,2)+","+ToString(std_bl,2)+","+ToString(std_bl/(2*off_pix),2)+","+otherinfo);
    IJ.log("Sensitometry,position 7 (left of image)"+","+ToString(av_left,2)+","+ToString(std_left,2)+","+ToString(std_left/(2*off_pix),2)+","+otherinfo);
    IJ.log("Sensitometry,position 8"+","+ToString(av_tl,2)+","+ToString(std_tl,2)+","+ToString(std_tl/(2*off_pix),2)+","+otherinfo);
    return 0;
    }


    //rotate a point about a centre by theta degrees
    public double[] rotateCoordinates(double[] points, double[] centre, double theta){
    //convert theta to rads
    theta=theta*2*Math.PI/360;
    //--------------ROTATE ROI CO-ORDINATES-----------------
    double[] out = new double[2];
    // Rotation about centre with y increasing downwards, e.g. theta 90 moves a point 10 px right
    // of centre to 10 px below it.
    out[0]=(points[0]-centre[0])*Math.cos(theta)-(points[1]-centre[1])*Math.sin(theta);
    out[1]=(points[1]-centre[1])*Math.cos(theta)+(points[0]-centre[0])*Math.sin(theta);

    //translate back to image coordinate
    out[0] = out[0]+centre[0];
    out[1] = out[1]+centre[1];
    //---------------------------------------------------
    return out;
    }

   

    //moving average program
    public double[] moving_average(double[] x,int n){
    //extend array size for edges
    double y[] = new double[x.length];
    // z pads x by n samples each side, repeating the end values. Example n=1, x {1,2,6}: z
    // {1,1,2,6,6}, y {4/3, 3, 14/3}.
    double z[] = new double[x.length+2*n];
  
    //shift values
    for (int i=0;i<x.length;i++){
        z[i+n]=x[i];
    }

    //duplicate edges
    for (int i=0;i<n;i++){
        z[i]=x[0];
        z[x.length+2*n-1-i]=x[x.length-1];
    }

    //calculate average
    for (int i=0;i<x.length;i++){
        y[i]=x[i];
        for (int j=1;j<=n;j++){
            y[i]=y[i]+(z[i+j+n]+z[i-j+n]);
        }
        // Each output averages 2n+1 values; x must hold at least one value when n is above 0.
        y[i]=y[i]/(2*n+1);
    }

    return y;

    }

  
    //generic get pixel size in X program
    double PixelWidth(){
    final Calibration cal = imp.getCalibration();
    double res = cal.pixelWidth;
    return res;
    }
    double PixelHeight(){
    final Calibration cal = imp.getCalibration();
    double res = cal.pixelHeight;
    return res;
    }
    String PixelUnits(){
    final Calibration cal = imp.getCalibration();
    String res = cal.getUnits();
    return res;
    }


    //programs to get phantom position
    public double[] getCatphanCentre(){
    int w=imp.getProcessor().getWidth();
    int h=imp.getProcessor().getHeight();
    double x_pixwidth=PixelWidth();
    double y_pixheight = PixelHeight();
    double[] CatphancentrePos = new double[2];
    //phantom touching any image edge needs manual positioning
    if(imp.getProcessor().getPixelValue(w/2,0)>-800 | imp.getProcessor().getPixelValue(w/2,h-1)>-800 | imp.getProcessor().getPixelValue(0,h/2)>-800 | imp.getProcessor().getPixelValue(w-1,h/2)>-800){
          //ask user to draw roi to locate centre
          IJ.showMessage("Manual positioning required","Draw a rectangular roi from the centre of the Teflon roi (SW) to the centre of the Polystryene roi (NE). You will have 10s to do so after clicking OK.");

          // Waits a fixed 10 s, then reads whatever selection exists.
          IJ.wait(10000);

          //find centre
          Roi roi = imp.getRoi();
          if (roi!=null) {
             Rectangle r=roi.getBounds();
             // Centre of the drawn rectangle's bounds, halfway between the two rods.
             CatphancentrePos[0]= r.x + r.width/2.0;
             CatphancentrePos[1]= r.y + r.height/2.0;
             }
          else
          {
             //no ROI drawn. Assume centre of image is near centre of phantom
             IJ.showMessage("User failed to provide manual positioning. Assuming centre of image is phantom centre...");
             // Integer division, e.g. width 511 gives 255.
             CatphancentrePos[0] = imp.getWidth()/2;
             CatphancentrePos[1] = imp.getHeight()/2;
          }
    } else {
    //Now calculate centre using half-height method
    IJ.makeRectangle(0, Math.round(h/2)-50, w, 100);
    // With a rectangle selection the profile averages each column over the band's 100 rows.
    ProfilePlot pp = new ProfilePlot(imp,false);
    
    final double[] vals = pp.getProfile();
    // 9-sample moving average before the edge search.
    double[] vals_s = moving_average(vals,4);
    // -800 separates air from phantom: the first smoothed sample at or above it is the left edge,
    // the first later one below it is the right edge.
    double[] posarray;
    posarray = getposition(vals_s,0,-800);
    
    //check if overrun
    if (posarray[1]<0) {posarray[1]=w;IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");}
    // getposition fills both slots with -1 together, so both clamps fire together.
    if (posarray[0]<0) {posarray[0]=0;IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");}
    // Example: edges at 100.5 and 399.5 give midpoint 250.
    int midpoint = (int) Math.round((posarray[1]-posarray[0])/2+posarray[0]);

    // A vertical band 100 px wide centred on the horizontal midpoint.
    IJ.makeRectangle(midpoint-50,0,100, h);
    ProfilePlot q = new ProfilePlot(imp,true);
    final double[] values = q.getProfile();
    vals_s = moving_average(values,4);
    double[] posarray_y = getposition(vals_s,0,-800);
    
    //check if overrun
    if (posarray_y[1]<0) {posarray_y[1]=h;}
    // Only the upper-edge clamp logs a warning.
    if (posarray_y[0]<0) {posarray_y[0]=0;IJ.log("Either phantom or phantom position invalid. Check phantom is completely within image");}
    int midpoint_y = (int) Math.round((posarray_y[1]-posarray_y[0])/2+posarray_y[0]);
    CatphancentrePos[0] = midpoint;
    CatphancentrePos[1] = midpoint_y;
    
    //Now calculate width and height of phantom, then check difference between the two is within 1%
    double phantomWidth = posarray[1]-posarray[0];
    double phantomHeight = posarray_y[1]-posarray_y[0];
    //convert to mm
    phantomWidth=phantomWidth*x_pixwidth;
    // Example: 400 px at 0.5 mm is 200 mm. Widths and heights strictly between 100 and 300 mm that
    // differ by over 1%, e.g. 200 and 196, trigger the whole-image centroid.
    phantomHeight=phantomHeight*y_pixheight;

    //plausible size but width and height differ: recalculate from centre of mass
    if(!(phantomWidth>=300) && !(phantomHeight>=300) && !(phantomWidth<=100) && !(phantomHeight<=100) && (phantomHeight<0.99*phantomWidth || phantomWidth<0.99*phantomHeight)) {
        IJ.log("Phantom partially out of view... performing centre of mass correction.");
        //change roi size to whole image, not just where phantom thinks it is
        IJ.makeRectangle(0,0,w,h);
        //recalculate using this new info: the centroid of the phantom, the pixels above air
        double n=0;
        CatphancentrePos = new double[2];
        for (int i=0;i<w;i++) for (int j=0;j<h;j++) if (imp.getProcessor().getPixelValue(i,j)>-800) {n++; CatphancentrePos[0]+=i; CatphancentrePos[1]+=j;}
        CatphancentrePos[0]/=n; CatphancentrePos[1]/=n;
    }


    }
     
    return CatphancentrePos;
    }

    double mean(){
    // Averages over the bounding rectangle, not the ROI shape; an empty rectangle gives NaN.
    Rectangle r = imp.getRoi().getBounds();
    ImageProcessor ip = imp.getProcessor();

    double ave=0;

    for (int row = r.x; row < (r.x+r.width); row++) {
         for (int col = r.y; col < (r.y+r.height); col++) {
             ave=ave+ip.getPixelValue(row,col);
         }
    }
    ave=ave/((double) r.width*r.height);
    return ave;
    }

    double stdev(){
    double ave=mean();
    Rectangle r = imp.getRoi().getBounds();
    ImageProcessor ip = imp.getProcessor();

    double stdv=0;
    for (int row = r.x; row < (r.x+r.width); row++) {
         for (int col = r.y; col < (r.y+r.height); col++) {
             stdv=stdv+(ave-ip.getPixelValue(row,col))*(ave-ip.getPixelValue(row,col));
         }
    }
    // Population standard deviation: divides by the pixel count, not count minus 1.
    stdv=Math.sqrt((stdv)/((double) r.width*r.height));
    return stdv;
    }

    /**
     * The caller passes the mean of the same selection, which saves a second scan.
     */
    double stdev(double ave){
    Rectangle r = imp.getRoi().getBounds();
    ImageProcessor ip = imp.getProcessor();

    double stdv = 0;
    for (int row = r.x; row < (r.x+r.width); row++) {
         for (int col = r.y; col < (r.y+r.height); col++) {
             stdv=stdv+(ave-ip.getPixelValue(row,col))*(ave-ip.getPixelValue(row,col));
         }
    }
    stdv=Math.sqrt((stdv)/((double) r.width*r.height));
    return stdv;
    }

    /**
     * Same edge search as the overload below, but the result is read from y, e.g. mm positions
     * rather than indices.
     */
    double[] getposition(double[] y,double[] r_array,int row_offset,double value){
    //positions (taken from y) where r_array crosses value on its rising and falling edges

    double[] out = new double[2];
    int i,high_pos,low_pos;
    high_pos=-1;
    low_pos = -1;


    // high_pos is the first index at or above value from row_offset on; low_pos is the first index
    // below value after that. Later dips and rises are ignored.
    for (i=row_offset;i<r_array.length;i++){
        if (r_array[i]>=value){
           //increasing direction of roi found
           if (high_pos<0) {
              high_pos = i;
           }
        } else {
            //detected decreasing direction
            if (high_pos>=0 && r_array[i]<=value && low_pos<0){
               low_pos=i;
            }
        }

    }
    double grad = 0;
    double k = 0;

    //no edge found: use array ends
    if (low_pos<0) low_pos = r_array.length-1;
    if (high_pos<0) high_pos = 0;

    // Example: y {0, 0.5} and r_array {50, 150} around value 100 give out[0] = 0.25, halfway
    // between the two samples.
    if (r_array[high_pos]>value && high_pos>0){
        //interpolate between high_pos-1 and high_pos
        grad = (y[high_pos]-y[high_pos-1])/(r_array[high_pos]-r_array[high_pos-1]);
        out[0] = grad*value+(y[high_pos]-grad*r_array[high_pos]);
    } else {
        out[0] = y[high_pos];
    }

    if (r_array[low_pos]<value && low_pos>0 && low_pos<r_array.length){
        //interpolate between low_pos-1 and low_pos
        grad = (y[low_pos]-y[low_pos-1])/(r_array[low_pos]-r_array[low_pos-1]);
        k = y[low_pos]-grad*r_array[low_pos];
        out[1] = grad*value+k;
    } else {
        out[1] = y[low_pos];
    }
    return out;
    }

    double[] getposition(double[] r_array,int row_offset,double value){
    //input single array, returns index positions of edges crossing value, or -1 if none found

    double[] out = new double[2];
    int i,high_pos,low_pos;
    high_pos=-1;
    low_pos = -1;


    for (i=row_offset;i<r_array.length;i++){
        if (r_array[i]>=value){
           //increasing direction of roi found
           if (high_pos<0) {
              high_pos = i;
           }
        } else {
            //detected decreasing direction
            if (high_pos>=0 && r_array[i]<=value && low_pos<0){
               low_pos=i;
            }
        }

    }
    double grad = 0;
    double k = 0;

    // If either edge is missing, both slots are -1, so callers must test for it before using
    // either.
    if(low_pos<0 | high_pos <0){
        out[0] = -1;
        out[1] = -1;
        return out;
    } else {
        double high_edge;
        if (r_array[high_pos]>value){
            double grad_high;
            if (high_pos>0){
            //calculate gradient between high_pos and high_pos-1
            grad_high = -1.0/(r_array[high_pos-1]-r_array[high_pos]);
            } else {
            //try calculating using a pt further off the scale
            grad_high = -1.0/(-1000-r_array[high_pos]);
            }
            // Linear interpolation in index space, e.g. -900 at high_pos-1, -700 at high_pos and
            // value -800 give high_pos-0.5. At index 0, -1000 stands in for the previous sample.
            high_edge=grad_high*value+(high_pos-grad_high*r_array[high_pos]);
        } else {
            high_edge=high_pos;
        }

        int edge_found=0;
        if (r_array[low_pos] > r_array[high_pos]){
           if(low_pos < r_array.length-1){
           //calculate gradient between low_pos and low_pos+1 if possible
           grad = 1.0/(r_array[low_pos+1]-r_array[low_pos]);//reverse direction
           } else {
           //try calculating using a value off the scale
           grad = 1.0/(-1000-r_array[low_pos]);//reverse direction
           }
           k=low_pos-grad*r_array[low_pos];
           edge_found=1;
        } else if (r_array[low_pos] < r_array[high_pos]){
           //calculate gradient between low_pos and low_pos-1
           grad = 1.0/(r_array[low_pos]-r_array[low_pos-1]);
           k=low_pos-grad*r_array[low_pos];
           edge_found=1;
        }

        // When the values at low_pos and high_pos differ, edge_found is 1 and the falling edge is
        // reported as the whole index low_pos.
        if (edge_found<1){
           out[1] = grad*r_array[high_pos]+k;
        } else {
          //use low pixel
          out[1] = low_pos;
        }
        out[0] = high_edge;
    }
    return out;
    }

    //program to convert IQ from pixel values to CT numbers
    public void calibrateImage(){
    final Calibration cal = imp.getCalibration();

    // Pixel representation 1 marks signed data, which ImageJ stores offset by 32768; the rescale
    // intercept is then taken 32768 lower.
    int pixelType = (int) getNumericTag("0028,0103",imp.getProcessor());//pixel representation
    double[] func = new double[2];
    if(pixelType==1) { 
           func[0] = -32768 + getNumericTag("0028,1052",imp.getProcessor());//signed
           IJ.log("Detected Signed Short pixel data!");
        } else {
           func[0] = getNumericTag("0028,1052",imp.getProcessor());//rescale intercept
        }
    func[1] = getNumericTag("0028,1053",imp.getProcessor());//rescale slope

    // Only the first pixel spacing value is read and it is used for both axes.
    double pxwidth = getNumericTag("0028,0030",imp.getProcessor());

    //use unit slope if no slope given
    if (func[1]==0) func[1]=1;

    // STRAIGHT_LINE with {intercept, slope} maps raw to intercept + slope*raw, e.g. -1024 and 1
    // show raw 1024 as 0.
    cal.setFunction(Calibration.STRAIGHT_LINE,func,"CTnos");

    if(pxwidth !=0 ){
        // A non-numeric spacing tag arrives here as +infinity, since only 0 selects the 1 mm
        // fallback.
        cal.pixelWidth = pxwidth;
        cal.pixelHeight = pxwidth;
    } else {
      //don't know pixel width..assume pixels are square 1mm
      cal.pixelWidth = 1;
      cal.pixelHeight = 1;
    }
    imp.setCalibration(cal);
    }

    //ramp FWHM along a line through the ramp, scaled to slice thickness
    double thickness(int ave_x, int ave_y,int w, int h){

    double thickness = 0;

    //line along the longer side of the roi
    if (h>w){
       // The line spans h or w pixels centred on the brightest pixel, which sets the profile
       // length.
       IJ.makeLine(ave_x,ave_y-h/2,ave_x,ave_y+h/2);
    } else {
       IJ.makeLine(ave_x-w/2,ave_y,ave_x+w/2,ave_y);
    }

    ProfilePlot rampPlot = new ProfilePlot(imp,false);
    double[] profile = rampPlot.getProfile();
    // 3-sample moving average.
    profile = moving_average(profile,1);
    double[] positions = new double[profile.length];

    for (int i = 0; i < profile.length; i++){
        // Profile indices become mm using the pixel height, e.g. index 20 at 0.5 mm pixels is 10
        // mm, so getposition below returns edges in mm.
        positions[i]=i*PixelHeight();//get mm pixel coordinates
    }

    //find max HU value
    double ct_high=max(profile);

    //background level
    double ct_tail=0;
    // Needs a profile of at least 4 samples; the first 4 are taken as the background level.
    for(int i=0;i<4;i++){
        ct_tail=ct_tail+profile[i];
    }
        ct_tail=ct_tail/4;//mean of first 4 pixels

    //half maximum above background
    ct_high = (ct_high-ct_tail)/2 + ct_tail;

    //find position where mid-high value occurs
    double[] out = new double[2];
    // Example: peak 300 and background 50 give a half level of 175; out holds the rising and
    // falling crossings of that level.
    out = getposition(positions,profile,0,ct_high);

    //scale FWHM to slice thickness
    thickness = (out[1]-out[0])*0.42;
    return thickness;
    }

    //find location of maximum
    int[] maxpos(){

    // Needs an active selection, since getRoi returns null without one.
    Rectangle r = imp.getRoi().getBounds();
    ImageProcessor ip = imp.getProcessor();

    int centrepos_x = 0;
    int centrepos_y = 0;
    double maxval=ip.getPixelValue(r.x,r.y);

    centrepos_x = r.x;
    centrepos_y = r.y;

    for (int row = r.x; row < (r.x+r.width); row++) {
        for (int col = r.y; col < (r.y+r.height); col++) {
            // Strict greater-than keeps the first maximum in x-then-y scan order.
            if (ip.getPixelValue(row,col) > maxval){
            maxval = ip.getPixelValue(row,col);
            centrepos_x=row;
            centrepos_y=col;
           }
        }
    }

    int[] out = new int[2];
    out[0]=centrepos_x;
    out[1]=centrepos_y;
    return out;
    }

    //find maximum value
    double max(double[] r_array){
    double max = r_array[0];

    for (int i=0;i<r_array.length;i++){
        if(r_array[i]>max) max=r_array[i];
    }
    return max;
    }

    public double geometry()
 {
    double[] centreA = new double[2];
    double[] centreB = new double[2];
    //locate centre of phantom
    double[] p = getCatphanCentre();
    int x = (int) Math.round(p[0]);
    int y = (int) Math.round(p[1]);//convert to integers for placing roi

    // 20 mm boxes. The NW one covers -35 to -15 mm from the centre on both axes, the NE one +15 to
    // +35 mm in x.
    double mm = 20;//size of each roi in mm
    double pixwidth = getNumericTag("0028,0030",imp.getProcessor());
    //place roi over each location

    ImageProcessor ip = imp.getProcessor();

    //top left (NW) most beads
    IJ.makeRectangle(x-(int) (35/pixwidth + 0.5),y-(int) (35/pixwidth + 0.5),(int) (mm/pixwidth + 0.5),(int) (mm/pixwidth + 0.5));
    double[] acom = centreOfMass(true);
    double ax = acom[0];
    double ay = acom[1];

    //refine position
    IJ.makeRectangle((int) (acom[0] + 0.5) - (int) (mm/(2*pixwidth) + 0.5), (int) (acom[1] + 0.5) - (int) (mm/(2*pixwidth) + 0.5),(int) (mm/pixwidth + 0.5),(int) (mm/pixwidth + 0.5));

    //move to final dimensions
    ip.drawRect((int) (acom[0] + 0.5) - (int) (mm/(2*pixwidth) + 0.5), (int) (acom[1] + 0.5) - (int) (mm/(2*pixwidth) + 0.5),(int) (mm/pixwidth + 0.5),(int) (mm/pixwidth + 0.5));

    //top right (NE) most bead
    IJ.makeRectangle(x+(int) (15/pixwidth + 0.5),y-(int) (35/pixwidth + 0.5),(int) (mm/pixwidth + 0.5),(int) (mm/pixwidth + 0.5));
    double[] bcom = centreOfMass(true);
    double bx = bcom[0];
    double by = bcom[1];

    //refine position
    IJ.makeRectangle((int) (bcom[0] + 0.5) - (int) (mm/(2*pixwidth) + 0.5), (int) (bcom[1] + 0.5) - (int) (mm/(2*pixwidth) + 0.5),(int) (mm/pixwidth + 0.5),(int) (mm/pixwidth + 0.5));

    //move to final dimensions
    ip.drawRect((int) (bcom[0] + 0.5) - (int) (mm/(2*pixwidth) + 0.5), (int) (bcom[1] + 0.5) - (int) (mm/(2*pixwidth) + 0.5),(int) (mm/pixwidth + 0.5),(int) (mm/pixwidth + 0.5));

    //bottom right (SE) most bead
    IJ.makeRectangle(x+(int) (15/pixwidth + 0.5),y+(int) (15/pixwidth + 0.5),(int) (mm/pixwidth + 0.5),(int) (mm/pixwidth + 0.5));
    double[] ccom = centreOfMass(true);
    double cx = ccom[0];
    double cy = ccom[1];

    //refine position
    IJ.makeRectangle((int) (ccom[0] + 0.5) - (int) (mm/(2*pixwidth) + 0.5), (int) (ccom[1] + 0.5) - (int) (mm/(2*pixwidth) + 0.5),(int) (mm/pixwidth + 0.5),(int) (mm/pixwidth + 0.5));

    //move to final dimensions
    ip.drawRect((int) (ccom[0] + 0.5) - (int) (mm/(2*pixwidth) + 0.5), (int) (ccom[1] + 0.5) - (int) (mm/(2*pixwidth) + 0.5),(int) (mm/pixwidth + 0.5),(int) (mm/pixwidth + 0.5));

    //bottom left (SW) most bead
    IJ.makeRectangle(x-(int) (35/pixwidth + 0.5),y+(int) (15/pixwidth + 0.5),(int) (mm/pixwidth + 0.5),(int) (mm/pixwidth + 0.5));
    double[] dcom = centreOfMass();
    double dx = dcom[0];
    double dy = dcom[1];

    //refine position
    IJ.makeRectangle((int) (dcom[0] + 0.5) - (int) (mm/(2*pixwidth) + 0.5), (int) (dcom[1] + 0.5) - (int) (mm/(2*pixwidth) + 0.5),(int) (mm/pixwidth + 0.5),(int) (mm/pixwidth + 0.5));

    //move to final dimensions
    ip.drawRect((int) (dcom[0] + 0.5) - (int) (mm/(2*pixwidth) + 0.5), (int) (dcom[1] + 0.5) - (int) (mm/(2*pixwidth) + 0.5),(int) (mm/pixwidth + 0.5),(int) (mm/pixwidth + 0.5));

    // G averages the four side lengths in pixels and scales by the raw spacing tag, e.g. four 100
    // px sides at 0.5 mm give 50 mm.
    double geo_val = 0;
    //G = [(x2-x1)+(y3-y2)+(x3-x4)+(y4-y1)]/4
    geo_val = (bx-ax + (cy-by) + (cx-dx) +(dy-ay))/4*pixwidth;

     return geo_val;
    }

    //get centre of mass
    public double[] centreOfMass(double value){
    //cut below value pixels

    Rectangle r = imp.getRoi().getBounds();
    // Pixels below value are ignored and each kept pixel weighs its own value; if none pass, the
    // result is NaN.
    ImageProcessor ip = imp.getProcessor();

    double[] centroid = new double[2];//x,y
    double ave=0;
    centroid[0] = 0;
    centroid[1] = 0;

    for (int row = r.x; row < (r.x+r.width); row++) {
        for (int col = r.y; col < (r.y+r.height); col++) {
            double p_val=ip.getPixelValue(row,col);
            if(p_val>=value){
                centroid[0] = centroid[0] + p_val*row;
                centroid[1] = centroid[1] + p_val*col;
                ave = ave + p_val;
            }
        }
    }

    centroid[0] = centroid[0]/ave;
    centroid[1] = centroid[1]/ave;

    return centroid;
    }

    /**
     * Subtracting from 99999999 reverses the order, so the lowest original value gets the largest
     * weight.
     */
    public double invertPixelValue(double value){
    return 99999999-value;
    }


    //get centre of mass
    public double[] centreOfMass(){
    //threshold at 3/4 of max
    double value = 3.0*max()/4.0;

     // Threshold is three quarters of the ROI maximum. A negative maximum puts the threshold above
     // it, no pixel passes and the result is NaN.
     Rectangle r = imp.getRoi().getBounds();
     ImageProcessor ip = imp.getProcessor();

    double[] centroid = new double[2];//x,y
    double ave=0;
    centroid[0] = 0;
    centroid[1] = 0;

    for (int row = r.x; row < (r.x+r.width); row++) {
        for (int col = r.y; col < (r.y+r.height); col++) {
            double p_val=ip.getPixelValue(row,col);
            if(p_val>=value){
                centroid[0] = centroid[0] + p_val*row;
                centroid[1] = centroid[1] + p_val*col;
                ave = ave + p_val;
            }
        }
    }

    centroid[0] = centroid[0]/ave;
    centroid[1] = centroid[1]/ave;

    return centroid;
    }

    //get centre of mass
    public double[] centreOfMass(Boolean below){
    
    //inverted values imply the threshold was below a certain value not above..
    //cut below value pixels
    double value=0;
    if (below){
        // Pixels at or below three quarters of the ROI minimum pass, compared as inverted values.
        value = invertPixelValue(3.0*min()/4.0);
    } else {
        //go from the top down
        value = max()*3.0/4.0;

    }
    

    Rectangle r = imp.getRoi().getBounds();
    ImageProcessor ip = imp.getProcessor();

    double[] centroid = new double[2];//x,y
    double ave=0;
    centroid[0] = 0;
    centroid[1] = 0;

    for (int row = r.x; row < (r.x+r.width); row++) {
        for (int col = r.y; col < (r.y+r.height); col++) {

            double p_val=ip.getPixelValue(row,col);

            //invert when thresholding for low values
            if (below) p_val=invertPixelValue(p_val);

            // When below is true, both the comparison and the weights use inverted values.
            if(p_val >= value){
                
                centroid[0] = centroid[0] + p_val*row;
                centroid[1] = centroid[1] + p_val*col;
                ave = ave + p_val;

            }
        }
    }

    centroid[0] = centroid[0]/ave;
    centroid[1] = centroid[1]/ave;

    return centroid;
    }

    double max(){
    Rectangle r = imp.getRoi().getBounds();
    ImageProcessor ip = imp.getProcessor();

    double maxval=ip.getPixelValue(r.x,r.y);

    for (int row = r.x; row < (r.x+r.width); row++) {
        for (int col = r.y; col < (r.y+r.height); col++) {
            double value=ip.getPixelValue(row,col);
            if (value > maxval){
                maxval = value;
           }
        }
    }
    return maxval;
    }

    double min(){
    Rectangle r = imp.getRoi().getBounds();
    ImageProcessor ip = imp.getProcessor();

    double minval=ip.getPixelValue(r.x,r.y);

    for (int row = r.x; row < (r.x+r.width); row++) {
        for (int col = r.y; col < (r.y+r.height); col++) {
            double value=ip.getPixelValue(row,col);
            if (value < minval){
                minval = value;
           }
        }
    }
    return minval;
    }

    //parse a double, +infinity if not numeric
    public double ConvertStringToDouble (String str){
    // Input is trimmed; the result or the parse error goes to standard output.
    double d;
    try{
        d = Double.valueOf(str.trim());
        System.out.println("double d = "+d);
    }catch (NumberFormatException nfe){
        System.out.println("NumberFormatException: " + nfe.getMessage());
        // Non-numeric input gives +infinity, not 0, so callers cannot mistake it for a missing
        // tag.
        d = Double.POSITIVE_INFINITY;

    }
    return d;
    }

    //get value of first matching tag from the image info
    public String getTag(String key,ImageProcessor ip){
    // Returns "" when the key or the colon after it is not found.
    String tag="";
    int n;
    int found;
    
    String info=new Info().getImageInfo(imp,ip);

    // Takes the first occurrence of key anywhere in the info text.
    found=info.indexOf(key);
    if(found==-1) return tag;
    
    // The value is the text after the first colon following the key, up to the next newline,
    // leading space included; the number parser trims it.
    n=info.indexOf(":",found);//find colon
    if (n==-1) {
        return tag;
    } else {
        //find EOL
        tag=info.substring(n+1,info.indexOf("\n",n));
    }
    return tag;
    }

    public double getNumericTag(String key,ImageProcessor ip)
    {
    double value=0;

    String tag=getTag(key,ip);
    // Reference comparison; it matches getTag's not-found returns, which hand back the literal "".
    if (tag=="") return value;

    //convert to numeric form
    int slash=tag.indexOf("\\");
    // Multi-valued tags are backslash separated, e.g. "0.5\0.5" keeps 0.5.
    if(slash>0) tag=tag.substring(0,slash);//take first value up to the slash (if present)

    value=ConvertStringToDouble(tag);

    return value;
    }

    public String ToString(double d,int a){
        return IJ.d2s(d,a);
    }

    //  Convert an int to a  string                 
    public String ToString(int d){
        return String.format("%d", d);
      
    }

    /**
     * false gives one CSV row of tag values, true gives the column names. Both have 33 fields
     * matched by position, so change them together.
     */
    public String ctHeaderInfo(boolean headersOnly){
        String out = ""; 
        if(headersOnly == false){
            ImageProcessor ip=imp.getProcessor();
            String info=new Info().getImageInfo(imp,ip);
 
            //take only first line
            info = info.split("\n")[0];
                    
            String kvp = getTag("0018,0060",ip);
            String mA = getTag("0018,1151",ip); //mA
            String slice_thickness = getTag("0018,0050",ip);
            String filter = getTag("0018,1160",ip);
            String kernel = getTag("0018,1210",ip);
		
            String studyID = getTag("0020,0010",ip);
            String series_number = getTag("0020,0011",ip);
            String acquis_number = getTag("0020,0012",ip);
            String img_number = getTag("0020,0013", ip);
                
            String expo_time = getTag("0018,1150", ip);
            String z_position = getTag("0020,1041", ip);
            String exposure = getTag("0018,1152",ip);
            String focal_spot_size = getTag("0018,1190",ip);
                
            String manufacturer = getTag("0008,0070",ip);
            String model = getTag("0008,1090",ip);
            String station_name = getTag("0008,1010", ip);
            String patient_name = getTag("0010,0010", ip);
                
            String slice_spacing = getTag("0018,0088", ip);
            String data_collection_diameter = getTag("0018,0090", ip);
            String recon_diameter = getTag("0018,1100", ip);
            String pixel_spacing = getTag("0028,0030", ip);
            String software_version = getTag("0018,1020", ip);
            String protocol_name = getTag("0018,1030", ip);
                
            String gantry_tilt = getTag("0018,1120",ip);
            String generator_power = getTag("0018,1170", ip);
            String scan_opt = getTag("0018,0022", ip);
            String img_type = getTag("0008,0008",ip);
                
            String acq_date = getTag("0008,0022", ip);
            String pitch = getTag("0018,9311",ip);
            String acquis_time = getTag("0008,0032",ip);
            
            String image_time = getTag("0008,0033",ip);
            String total_collimation = getTag("0018,9307", ip);
            String data_channel_width = getTag("0018,9306", ip);
                
            // Free-text fields are quoted so commas inside them stay in one column.
            out = out + z_position+","+mA+","+kvp+","+slice_thickness+","+pitch+",\""+filter+"\",\""+kernel+"\",\""+protocol_name+"\",";
                out = out + studyID+","+series_number+","+ acquis_number+","+img_number+","+expo_time+","+focal_spot_size+","+"\""+scan_opt+"\","+"\""+img_type+"\",";
                out = out + generator_power+","+gantry_tilt+","+"\""+manufacturer+"\","+"\""+model+"\","+"\""+station_name+"\","+"\""+patient_name+"\","; 
                    // The first line of the image info fills the filename column.
                    out = out + slice_spacing+","+data_collection_diameter+","+recon_diameter+","+pixel_spacing+",\""+software_version+"\""+",\""+info+"\",\""+acq_date+"\"";
                    out = out + ","+acquis_time+","+image_time+","+data_channel_width+","+total_collimation;
              
        } else {
            //Catphan headings for reported data
            out = out + " z position,mA,kVp,slice thickness,pitch,filter,kernel,protocol name,studyID,seriesNo,acquisitionNo,Image number,exposure time,focal spot,scan options,image type,generator power,tilt,manufacturer,model,station name,patient name,spacing between slices,data collection diameter,reconstruction diameter,pixel spacing,software version,filename,acquisition date,acquisition time, image time,single data channel width (mm),total collimation(mm)";
        }

    return out;
    }
}
