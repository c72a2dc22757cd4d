import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.Info;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class Remove_slices implements PlugInFilter {
	ImagePlus imp;
	ImageStack kept;
	int stackCount;
	/**
	 * conversion[m] is the current position of original slice m after earlier deletions.
	 */
	int[] conversion;
	/** Set when a filter would remove the last slice, which is kept instead. */
	boolean emptied;

	public int setup(String arg, ImagePlus imp) 
	{
		this.imp = imp;
		return DOES_8G + DOES_8C + DOES_16 + DOES_32 + DOES_RGB;
	}

	public void run(ImageProcessor ip) 
	{
		stackCount=0;
		emptied=false;
		kept=new ImageStack(imp.getWidth(), imp.getHeight());

		Info info = new Info();
		String metadata = info.getImageInfo(imp, ip);
	 	String[] details = metadata.split("\n");
		
		int pixelDataLine=-1;

	    // Scan through the image info looking for the start of the pixel data tag;
	    // the lines above it hold the DICOM tags offered as filter details.
	    for (int i = 0; i < details.length; i++)
	    {
	    	// The last line holding the pixel data tag wins. If it is missing, only "Slice number
	    	// in stack" is offered.
	    	if (details[i].indexOf("7FE0,0010")>=0) // look for the start of the tag data in the string
	    	{
	    		pixelDataLine=i;
	    	}
	    }
	    if (pixelDataLine<0){
	    	pixelDataLine=1;
	    }
		String[] detailNames = new String[pixelDataLine];
		String[] detailTags = new String[pixelDataLine];
		// 'details'[0] has no tags!!
	    for (int i = 1; i < pixelDataLine;i++){      
	    	if (details[i].length()>= 10){  
				detailTags[i]=details[i].substring(0, 10).trim();// this is the string with the DICOM tag in it at this point - need to trim it
			detailNames[i]=getTagName(detailTags[i], ip);
			}
	    	else
	    	{
	    	detailTags[i]="INVALID TAG";
			detailNames[i]="INVALID TAG";
	    	}
	    }


	    GenericDialog dialog = new GenericDialog("Remove slices");
	    // Choice 0 selects the slice-number mode; any other index selects detailTags at that
	    // index.
	    detailTags[0]="";
        detailNames[0]="Slice number in stack";
	    dialog.addChoice("Detail to filter images using:", detailNames, detailNames[0]);
	    dialog.addCheckbox("Discard images where specified details are not matched (Default is to discard images where specified details are matched):", false);	
	    dialog.addStringField("Filter details", "", 50);
		dialog.showDialog();
	    int detailIndex=dialog.getNextChoiceIndex(); //retain user selection
	    boolean keepMatches=dialog.getNextBoolean(); //retain user selection
	    String filterText=dialog.getNextString(); // filter details entered
		String s1;
		
		int index_of_match; // counts the slices affected by the filter

		int count=imp.getStackSize(); // work out how many slices there are in the stack
		conversion=new int[count+1];// conversion array will keep track of the slice number changes as slices are removed/kept from the stack
	
		for	(int i=0;i< count+1; i++) {
		 conversion[i]=i; // initialise to an offset of zero - this will change as slices are removed
		}
	// Empty filter text leaves the stack unchanged.
	if (!"".equals(filterText)) // no processing if text box is empty
	{
			
		// The 'Slice number in stack' option keeps or removes slices by their number rather than by tag contents
		
		String[] multiedit;
 	    if (detailIndex==0)
	    {
	    if (filterText.equals(""))
		{
    		IJ.log("No slices specified to delete or keep.");
		}
    	else
    	{
    		s1="";
		/* Scan through the slice number entry, which is a string like
		"1-5," or "1-5,7,9-4," or "1," or "10,1,2,3,4,9,6" and removes those images from the stack (or keeps them,
		depending on the setting of keepMatches (remove the listed images if false, keep the listed images if true)
		
		*/
		int m=0;
		// Ranges are inclusive, e.g. "2-4" covers slices 2, 3 and 4.
		multiedit=filterText.split(",");
		for	(int i=0;i< multiedit.length;i++)  
		{															
			if (multiedit[i].indexOf("-") >= 0) // looking for a dash in the string
			{ // was a dash - handling this differently by finding the number either side of the dash marker...
			int s=(int)ConvertStringToDouble(multiedit[i].substring(0, multiedit[i].indexOf("-"))); // first slice of the range, e.g. 50 in 50-60
			int e=(int)ConvertStringToDouble(multiedit[i].substring(multiedit[i].indexOf("-")+1)); // last slice of the range, e.g. 60 in 50-60
			for (int f=s;f<(e+1);f++)
			{
				if (keepMatches==true)
				{
					// Kept slices are copied in the order listed, and a slice listed twice is
					// added twice.
					keepSlice(f);
				}
				else
				{
					deleteSlice(f);
				}
			}
			}
			else
			{
				m=(int)ConvertStringToDouble(multiedit[i]);
				if (keepMatches==true)
				{
					keepSlice(m);
				}
				else
				{
					deleteSlice(m);
				}
			}
		}
		if (keepMatches==true)
		{
			if (stackCount>0)
			{
				// The image is only replaced when at least one slice was kept.
				imp.setStack(kept); // generate new stack from the kept slices
			}
			else
			{ 
				IJ.log("No slices match criteria");

			}
				
		}
		}

    }
	else // using a tag approach of some sort
	{		
		index_of_match= 0;
	int c1=1;
	count=imp.getStackSize();
	// c1 advances only when the slice stays. After a deletion the next slice moves into position
	// c1, so the count is read again.
	while (c1 < count+1 && !emptied)
	{
		imp.setSlice(c1);
		s1=getTag(detailTags[detailIndex],imp.getProcessor()).trim(); // retrieve the tag contents of this slice
		filterText=filterText.trim();

		if (filterText.equals(s1))// compare contents to the match...													
		{
			index_of_match=index_of_match+1;
			if (keepMatches == true) // Only want 'filterText' matches to be kept - we're keeping a match, so...
			{
				c1=c1+1; // moves on to next slice if no slices are deleted
				// nothing else to do
			}
			else
			{
		
				deleteSlice2(c1);
			}
		}
		else //we have a test for inequality
		{
		
			// Non-numeric text converts to infinity. A numeric filter therefore also matches text
			// such as "1.0" against "1".
			if (!Double.valueOf(ConvertStringToDouble(filterText)).isInfinite()) // the filter text is a number
			{
			if (ConvertStringToDouble(filterText) == ConvertStringToDouble(s1))
			{
				if (keepMatches == true) // Only want 'filterText' matches to be kept - we're keeping a match, so...
				{
					c1=c1+1; // moves on to next slice if no slices are deleted
				}
				else
				{
					deleteSlice2(c1);
				}
				index_of_match=index_of_match+1;
			}
			else // we have a numerical non-match
			{
				if (keepMatches == true) // The box 'Discard images where specified details are not matched' is CHECKED...
				{
					deleteSlice2(c1);
					index_of_match=index_of_match+1;
				}
				else
				{
					c1=c1+1; // moves on to next slice if no slices are deleted
				}
			}
			}
			else
			{
				if (keepMatches == true) // box is CHECKED...
				{
					deleteSlice2(c1);
					index_of_match=index_of_match+1;
				}
				else
				{
					c1=c1+1; // moves on to next slice if no slices are deleted
				}
			}
		}
		count=imp.getStackSize(); // slices may have been deleted
	}
	if (index_of_match<1) // no matches - report this...
	{
	IJ.log("No slices were filtered based on specified criteria");
	}
	
	}
	}
	}
	public void keepSlice (int m)
	{
		ImageStack stack = imp.getImageStack();
		ImageProcessor ip = stack.getProcessor(m);
		kept.addSlice(stack.getSliceLabel(m), ip);
		stackCount++;

	}
	
	/**
	 * E.g. deleting 2 and then 4 from 5 slices removes original slice 4 at position 3. A slice
	 * outside the stack or deleted already is skipped, and the last slice is kept.
	 */
	public void deleteSlice (int m)
	{
		if (m<1 || m>=conversion.length || conversion[m]<1) return;
		ImageStack stack = imp.getImageStack();
		if (stack.getSize()==1) {IJ.log("The last slice is kept: a stack cannot be emptied"); return;}
		imp.setSlice(conversion[m]); // set the cursor to the slice we want
		stack.deleteSlice(conversion[m]); // delete the slice
		// remove this contribution to the offset AND all other higher slices...
		// Entry m and every higher entry shift down by one.
		for	(int x=m;x<conversion.length; x++)
		{
			conversion[x]--;
		}
		conversion[m]=0; // slice m is gone
		imp.setStack(stack); // generate new stack and display it
	}

	public void deleteSlice2 (int m)
	{
		ImageStack stack = imp.getImageStack();
		if (stack.getSize()==1) {emptied=true; IJ.log("The last slice is kept: a stack cannot be emptied"); return;}
		stack.deleteSlice(m); // delete the slice
		imp.setStack(stack); // generate new stack and display it
	}

/**
 * Text that is not a number returns positive infinity instead of throwing.
 */
public double ConvertStringToDouble(String s)
	{
	double d = 0;
	try{
		d =  Double.valueOf(s.trim());
		System.out.println("double d = " + d);
		}
		catch(NumberFormatException nfe)
		{
		System.out.println("NumberFormatException: " + nfe.getMessage());
		d =  Double.POSITIVE_INFINITY;
		}
	return d;
    }
    /**
     * Returns the rest of the line after the first colon following the tag, or "" when either is
     * missing.
     */
    public String getTag(String tag,ImageProcessor ip) //gets the string contents of a particular tag
    {
		Info info = new Info();
		String metadata = info.getImageInfo(imp, ip);
			int index=metadata.indexOf(tag);
			if (index==-1)
	           {
				return "";
	            }
			index=metadata.indexOf(":",index);
			if (index==-1)
	           {
				return "";
	            }
			else
				{// return the value
				return metadata.substring(index+1,metadata.indexOf("\n",index));
				}
    }
	public double getNumericTag(String t1,ImageProcessor ip) //gets the numerical (but string) contents of a particular tag
    {
		double n=0;
		String ss=getTag(t1,ip);
		if (ss==""){
			return n;
		}
		int c=ss.indexOf("\\");
		// E.g. "1.5\2\3" gives 1.5.
		if (c>0) // just take the first number in the list! (for example, ImagePositionPatient)
		{
			ss=ss.substring(0,(c)); // keep only the part before the first backslash
		}
		n= ConvertStringToDouble(ss);// convert to double
		return n;
    }
	
	public String getTagName(String tag,ImageProcessor ip) //gets the name of a particular tag
    {
		Info info = new Info();
		String metadata = info.getImageInfo(imp, ip);
			int index=metadata.indexOf(tag);
			if (index==-1)
	           {
				return "";
	            }
			// add 11 to the index to skip the tag 
			return metadata.substring (index+11,(metadata.indexOf(":",index)));// the text between the tag and the following colon
    }
}
