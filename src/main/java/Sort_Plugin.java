import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.VirtualStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.io.OpenDialog;
import ij.io.Opener;
import ij.io.SaveDialog;
import ij.measure.Calibration;
import ij.plugin.DICOM;
import ij.plugin.PlugIn;
import ij.plugin.filter.Info;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Font;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class Sort_Plugin implements PlugIn {static final String HEXES = "0123456789ABCDEF";
/**
 * Shared queue of file paths. The virtual-stack and copy paths add to it. makeVirtualStackFromList
 * and the single-image branches clear it.
 */
private ArrayList<String> filesToOpen = new ArrayList<String>();
/**
 * "LABEL, path" lines added by the acquisition log methods. saveSortedImages writes them to the
 * file and then clears them.
 */
private ArrayList<String> sortData = new ArrayList<String>();
boolean isOutOfMemory;
/**
 * Becomes false only when the memory prompt is cancelled, which suppresses the final "Done."
 * status.
 */
boolean isNotAborted = true;
String fromDir = "";
/**
 * Sum of the lengths of every file logged to the sort data, as returned by getFileSize.
 */
int memoryRequired;

public void run(String arg) {
if(IJ.versionLessThan("1.44p")){if(isNotAborted)IJ.showStatus("Done."); return;}
isOutOfMemory = false;

// These indices are the openChoice values used by openSortedDataFile and
// copyImagesFromSortedDataFile. Index 9 does not include choices 6, 7 or 8.
String[] moduleChoices = new String[10];
moduleChoices[0] = "Sensitometry and slice thickness" ;
moduleChoices[1] = "MTF" ;
moduleChoices[2] = "Uniformity and noise (Norm and CATPHAN central slices only)"; 
moduleChoices[3] = "Helical z-sensitivity";
moduleChoices[4] = "Gantry tilt";
moduleChoices[5] = "Geometry and alignment";
moduleChoices[6] = "Uniformity and noise (CATPHAN central slices only)";
moduleChoices[7] = "Uniformity and noise (Norm)";
moduleChoices[8] = "Uniformity and noise (all)";
moduleChoices[9] = "All possible";

String[] taskChoices = new String[3];
taskChoices[0] = "Sort images";
taskChoices[1] = "Open sorted images";
taskChoices[2] = "Copy sorted images to new location";

GenericDialog gd = new GenericDialog("Automatic CT image sorting");
gd.addChoice("Task to perform:   ", taskChoices, taskChoices[0]);
gd.addChoice("Images to sort:      ",moduleChoices,moduleChoices[9]);
gd.addNumericField("Z position of centre of sensitometry module (mm)",0,2);
gd.addCheckbox("Run tests on sorted images?", false);
gd.addCheckbox("Treat images as virtual stacks?", false);
gd.addCheckbox("Save sort data?", false);
gd.addMessage("Warning continuing will close all currently opened images");
gd.showDialog();
if(gd.wasCanceled()){IJ.showStatus("Cancelled");return;}
int task = gd.getNextChoiceIndex();
int choice = gd.getNextChoiceIndex();
boolean continueWithTesting = gd.getNextBoolean();
boolean asVirtual = gd.getNextBoolean();
boolean isSort = true;
boolean saveData = gd.getNextBoolean();
boolean isOpen = false;
boolean isCopy = false;
if(task == 0){isSort = true; isOpen = false; isCopy = false;
OpenDialog od = new OpenDialog("Select the starting directory", OpenDialog.getLastDirectory(), "test.txt");
fromDir = od.getDirectory();
if(fromDir == null){IJ.showStatus("Cancelled"); return;}
}
if(task == 1){isSort = false; saveData = false; isOpen = true; isCopy = false;}
if(task == 2){isSort = false; continueWithTesting = false; saveData = false; isOpen = false; isCopy = true;}
// GenericDialog keeps a separate read order for each field type, so this still returns the z
// position field even though it is read after the checkboxes.
double zpos = gd.getNextNumber() ;

OpenDialog.setLastDirectory(fromDir);
IJ.showStatus("Reading directory structure...");
//get an object that contains pointers to headers of images
if(isSort){sortedAcquisitions sortA = new sortedAcquisitions(fromDir, zpos);
if(sortA.getNoAcquisitions() == 0){IJ.showMessage("Sort Plugin", "No images were found in " + fromDir); return;}
// Builds a temp file name not already in use by appending "$1" until no file exists. Example: if
// "asfknsao.jon" exists, the next name tried is "asfknsao$1.jon".
String tempFileName = "asfknsao" ;
String saveDataPath = "";
boolean isTempName = false;
saveDataPath = IJ.getDirectory("temp");
while(isTempName == false){
File f = new File(saveDataPath + tempFileName + ".jon");
if(f.exists())tempFileName = tempFileName + "$1";
else {tempFileName = tempFileName + ".jon"; isTempName = true;}
}
// memoryRequired gathers file lengths during saveSortedImages, so it must be reset before that
// call and read only after it.
memoryRequired = 0;
saveSortedImages(sortA, zpos, saveDataPath + tempFileName);

//open all of contents of sorted file
if(asVirtual == false){//check if can fit in memory
if(isEnoughMemory() == true){
openSortedDataFile(saveDataPath + tempFileName, choice, asVirtual, continueWithTesting);
}
else{//test if want to abort and prompt user for course of action
isNotAborted = IJ.showMessageWithCancel("Warning!", "Sort plugin will be close to exceeding memory allocated for ImageJ.\nToo many images will be  opened. Click okay to change to virtual stacks or cancel to abort the sort.");
if(isNotAborted == true){//open images as virtual stacks
// All images are closed before reopening as virtual stacks, because makeStackFromImages would
// otherwise stack whatever single images are already open.
IJ.run("Close All");
asVirtual = true;
openSortedDataFile(saveDataPath + tempFileName, choice, asVirtual, continueWithTesting);
}
else IJ.showStatus("Aborted!");
}
}
else{openSortedDataFile(saveDataPath + tempFileName, choice, asVirtual, continueWithTesting);}

// The temporary sort file is no longer needed once its images are open. The result of delete is
// not used.
new File (saveDataPath + tempFileName).delete();

if(saveData == true ){//save data into a user specified file
SaveDialog sd = new SaveDialog("Please choose a directory and filename for the sortedDataFile", OpenDialog.getLastDirectory(), "sortedDataFile.jon", ".jon");
// Saving runs saveSortedImages again on the same acquisitions, which re-processes them and adds
// their file sizes to memoryRequired again.
if(sd.getFileName() == null){IJ.showStatus("Save cancelled.");}
else   saveSortedImages(sortA, zpos, sd.getDirectory() + sd.getFileName());
}
}//end of save and open cycle

//process requests to open or copy sorted images from a previously created sortedDataFile.jon
if(isOpen){
//prompt for location and filename of sorted data file
String openFileList = "";
OpenDialog d = new OpenDialog("Please choose the sortedDataFile to use...", OpenDialog.getLastDirectory(), "sortedDataFile.jon");
if(d.getDirectory() == null || d.getFileName() == null){IJ.showStatus("Cancelled.");return;}
openFileList = d.getDirectory() + d.getFileName();
openSortedDataFile(openFileList, choice, asVirtual, continueWithTesting);
}

if(isCopy){
//prompt for location and filename of sorted data file to use
String openFileList = "";
OpenDialog d = new OpenDialog("Please choose the sortedDataFile to use...", OpenDialog.getLastDirectory(), "sortedDataFile.jon");
if(d.getDirectory() == null || d.getFileName() == null){IJ.showStatus("Cancelled.");return;}
openFileList = d.getDirectory() + d.getFileName();

//prompt for location to copy images to
OpenDialog dirDialog = new OpenDialog("Please choose the location to save the copies...", OpenDialog.getLastDirectory(), "test.txt");
String dir = "" ;
if(dirDialog.getDirectory() == null ||  dirDialog.getFileName() == null){IJ.showStatus("Cancelled.");return;}
dir = dirDialog.getDirectory();
copyImagesFromSortedDataFile(openFileList, choice, dir);
}
{if(isNotAborted)IJ.showStatus("Done.");}
return;
}//end of run


/**
 * Parses the IJ.freeMemory() text, shaped like "120MB of 1000MB (12%)". The first figure is the
 * text before the first "MB" and the second is between "of" and the last "MB". Example:
 * ceil(100*120/1000) = 12.
 */
public int percentageOfMemoryUsed(){
String memStatus = IJ.freeMemory() ;

int mbLocation = memStatus.indexOf("MB");
int lastMbLocation = memStatus.lastIndexOf("MB");
double freeMem = ConvertStringToDouble(memStatus.substring(0,mbLocation));
double maxMem = ConvertStringToDouble(memStatus.substring(memStatus.indexOf("of")+2,lastMbLocation));
int memPercent  = (int)Math.ceil(100*freeMem/maxMem);

return memPercent;}


public boolean isEnoughMemory(){
boolean letsOpenImages = false;
//get information on memory available in java heap
String memStatus = IJ.freeMemory() ;

int mbLocation = memStatus.indexOf("MB");
int lastMbLocation = memStatus.lastIndexOf("MB");
double freeMem = ConvertStringToDouble(memStatus.substring(0,mbLocation)); 
double maxMem = ConvertStringToDouble(memStatus.substring(memStatus.indexOf("of")+2,lastMbLocation));

// Images open in memory only when the first figure plus memoryRequired, both in MB, stays below
// the maximum less 50 MB.
if((freeMem + memoryRequired/1048576.0) < (maxMem - 50)) letsOpenImages = true;
return letsOpenImages;
}

public void openSortedDataFile(String openFileList, int openChoice, boolean useVirtual, boolean continueWithTesting){
// Only files whose last four characters contain ".jon" are read. A path shorter than four
// characters throws here.
if(openFileList.substring(openFileList.length()-4).indexOf(".jon")>=0){
//open file as a string
String sortedDataText = IJ.openAsString(openFileList);

//parse string into an array of file paths with pointers to lines
String[] sortedDataArray = sortedDataText.split("\n");
int totalAcquisitions = sortedDataArray.length;

int filesOpened = 0;
int totalCount = 0 ;
// Progress estimate only: choice 9 walks the lines once for each of its six modules.
if(openChoice == 9)totalCount = totalAcquisitions * 6;
else totalCount = totalAcquisitions;

//open all sensitometry
int fileCount = 0;
if(openChoice == 9 || openChoice == 0){//open sensitometry images
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("SENSITOMETRY") == 0){
// Each line is "LABEL, path", so the path starts two characters after the first comma. A label
// must open the line, because every match uses indexOf == 0.
if(useVirtual)filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));
else{
IJ.open(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
fileCount = fileCount + 1;}
//update status
filesOpened = filesOpened + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesOpened, totalCount-1 );}


//important to make a stack out of images
if(fileCount > 1)makeStackFromImages("Sensitometry", useVirtual);
else if(fileCount > 0){if(useVirtual){IJ.open((String) filesToOpen.toArray()[0]); filesToOpen.clear();} IJ.getImage().setTitle("Sensitometry");}

//run tests on sensitometry to get slice thickness
if(fileCount > 0){
// The test plugin acts on the current image, which is the stack just built or the single image
// just titled.
if(continueWithTesting){IJ.run(IJ.getImage(), "CT nos Imaged thickness", "");}
}
}

//open all helical z sensitivity
int heliCount = 0;
int helicalZSet = 0;
if(openChoice == 3 || openChoice == 9){//open helical-z images
//determine number of different slice widths
int lastHeliZIndex = sortedDataArray.length;
for(int a = 0; a < sortedDataArray.length; a++){
// The set number is the text from index 23, just after the 23-character prefix "HELICAL
// Z-SENSITIVITY (", up to ")". After this loop helicalZSet holds the last set number seen and
// lastHeliZIndex the line it was on.
if(sortedDataArray[a].indexOf("HELICAL Z-SENSITIVITY (") == 0){helicalZSet = (int)ConvertStringToDouble(sortedDataArray[a].substring(23, sortedDataArray[a].indexOf(")")));
lastHeliZIndex = a;}//get position of last helical-z set
}

//open helical-z images
if(helicalZSet >0){
int currentHeliZSet = helicalZSet;
heliCount = heliCount + 1;
// Walks back from the last helical line, opening each image of the current set. When the set
// number changes, the images gathered so far become one stack and the optional test runs on it
// before the next set starts.
for(int a = lastHeliZIndex; a >-1; a--){
if(sortedDataArray[a].indexOf("HELICAL Z-SENSITIVITY (") == 0){//get helical-z set number of image
int lastHeliZSet = (int)ConvertStringToDouble(sortedDataArray[a].substring(23, sortedDataArray[a].indexOf(")")));
if(lastHeliZSet != currentHeliZSet){//helicalZSet has changed
//run z sens test for the previous set of data
if(heliCount > 1)makeStackFromImages("Helical-Z sensitivity (" + currentHeliZSet + ")", useVirtual);
else if(heliCount > 0){if(useVirtual){IJ.open((String) filesToOpen.toArray()[0]); filesToOpen.clear();} IJ.getImage().setTitle("Helical-Z sensitivity (" + currentHeliZSet + ")");}
if(heliCount > 0){if(continueWithTesting){IJ.run(IJ.getImage(), "z sensitivity no plot", "");}}
heliCount = 0;
currentHeliZSet = lastHeliZSet;
}
//open image from current z-sensitivity set
if(useVirtual)filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));
else{
IJ.open(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
heliCount = heliCount + 1;
}
//update status
filesOpened = filesOpened + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesOpened, totalCount-1);
}

//important to make a stack out of images
if(heliCount > 1)makeStackFromImages("Helical-Z sensitivity (" + currentHeliZSet + ")", useVirtual);
else if(heliCount > 0){if(useVirtual){IJ.open((String) filesToOpen.toArray()[0]); filesToOpen.clear();} IJ.getImage().setTitle("Helical-Z sensitivity (" + currentHeliZSet + ")");}
if(heliCount > 0){if(continueWithTesting){IJ.run(IJ.getImage(), "z sensitivity no plot", "");}}
}//end of helical-Z opening and testing
}

//open all mtf images
int mtfCount = 0;
if(openChoice == 1 || openChoice == 9){//open mtf images
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("MTF") == 0){
if(useVirtual)filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));
else{
IJ.open(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
mtfCount = mtfCount + 1;}
//update status
filesOpened = filesOpened + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesOpened, totalCount-1);}

//important to make a stack out of images
if(mtfCount > 1)makeStackFromImages("MTF bead", useVirtual);
else if(mtfCount > 0){if(useVirtual){IJ.open((String) filesToOpen.toArray()[0]); filesToOpen.clear();} IJ.getImage().setTitle("MTF bead");}

if(mtfCount > 0){if(continueWithTesting){IJ.run(IJ.getImage(), "Catphan MTF zero padded csvOut", "");}}
}

//open all uniformity and norm images
int unifCount = 0;
// Choice 8 takes the whole uniformity acquisitions and Norm images. Choices 2 and 9 take only the
// central slices.
if(openChoice == 8){//open uniformity and norm images
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("UNIFORMITY AND NOISE (CATPHAN)" ) == 0 || sortedDataArray[a].indexOf("UNIFORMITY AND NOISE (NORM)") == 0 ){
if(useVirtual)filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));
else{
IJ.open(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
unifCount = unifCount + 1;}
//update status
filesOpened = filesOpened + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesOpened, totalCount-1);}

//important to make a stack out of individual Catphan images
if(unifCount > 1)makeStackFromImages("Uniformity and Noise", useVirtual);
else  if(unifCount > 0){if(useVirtual){IJ.open((String) filesToOpen.toArray()[0]); filesToOpen.clear();} IJ.getImage().setTitle("Uniformity and Noise");}
if(unifCount > 0){if(continueWithTesting){IJ.run(IJ.getImage(), "NoiseUnif analysis csvOut", "");}}
}

//open all central uniformity and norm images
int unifCount2 = 0;
if(openChoice == 2 || openChoice == 9){//open uniformity/norm
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("UNIFORMITY AND NOISE (CATPHAN CENTRAL SLICES)" ) == 0 || sortedDataArray[a].indexOf("UNIFORMITY AND NOISE (NORM)") == 0 ){
if(useVirtual)filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));
else{
IJ.open(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
unifCount2 = unifCount2 + 1;}
//update status
filesOpened = filesOpened + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesOpened, totalCount-1);}

//important to make a stack out of individual Catphan images
if(unifCount2 > 1)makeStackFromImages("Uniformity and Noise", useVirtual);
else  if(unifCount2 > 0){if(useVirtual){IJ.open((String) filesToOpen.toArray()[0]); filesToOpen.clear();} IJ.getImage().setTitle("Uniformity and Noise");}
if(unifCount2 > 0){if(continueWithTesting){IJ.run(IJ.getImage(), "NoiseUnif analysis csvOut", "");}}
}

//open gantry tilt images
int gantryCount = 0;
if(openChoice == 4 || openChoice == 9){//open gantry tilt images
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("GANTRY TILT") == 0){
if(useVirtual)filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));
else{
IJ.open(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
gantryCount = gantryCount + 1;}
//update status
filesOpened = filesOpened + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesOpened, totalCount-1);}

//important to make a stack out of images
if(gantryCount > 1)makeStackFromImages("Gantry tilt", useVirtual);
else if(gantryCount > 0){if(useVirtual){IJ.open((String) filesToOpen.toArray()[0]); filesToOpen.clear();} IJ.getImage().setTitle("Gantry tilt");}

if(gantryCount > 0){if(continueWithTesting){IJ.run(IJ.getImage(), "Gantry angle", "");}}
}

//open all central uniformity images only
int unifCount3 = 0;
if(openChoice == 6){//open central uniformity images only
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("UNIFORMITY AND NOISE (CATPHAN CENTRAL SLICES)" ) == 0 ){
if(useVirtual)filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));
else{
IJ.open(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
unifCount3 = unifCount3 + 1;}
//update status
filesOpened = filesOpened + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesOpened, totalCount-1);}

//important to make a stack out of individual Catphan images
if(unifCount3 > 1)makeStackFromImages("Uniformity and Noise", useVirtual);
else  if(unifCount3 > 0){if(useVirtual){IJ.open((String) filesToOpen.toArray()[0]); filesToOpen.clear();} IJ.getImage().setTitle("Uniformity and Noise");}
if(unifCount3 > 0){if(continueWithTesting){IJ.run(IJ.getImage(), "NoiseUnif analysis csvOut", "");}}
}

//open all norm images only
int unifCount4 = 0;
if(openChoice == 7){//open norm images only
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("UNIFORMITY AND NOISE (NORM)") == 0 ){
if(useVirtual)filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));
else{
IJ.open(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
unifCount4 = unifCount4 + 1;}
//update status
filesOpened = filesOpened + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesOpened, totalCount-1);}

//important to make a stack out of individual Catphan images
if(unifCount4 > 1)makeStackFromImages("Uniformity and Noise", useVirtual);
else  if(unifCount4 > 0){if(useVirtual){IJ.open((String) filesToOpen.toArray()[0]); filesToOpen.clear();} IJ.getImage().setTitle("Uniformity and Noise");}
if(unifCount4 > 0){if(continueWithTesting){IJ.run(IJ.getImage(), "NoiseUnif analysis csvOut", "");}}
}

//open geometry images
int geoCount = 0;
if(openChoice == 5 || openChoice == 9){//open geometry images
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("GEOMETRY AND ALIGNMENT") == 0){
if(useVirtual)filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));
else{
IJ.open(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
geoCount = geoCount + 1;}
//update status
filesOpened = filesOpened + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesOpened, totalCount-1);}

//important to make a stack out of geometry images
if(geoCount > 1)makeStackFromImages("Geometry & alignment", useVirtual);
else if(geoCount > 0){if(useVirtual){IJ.open((String) filesToOpen.toArray()[0]); filesToOpen.clear();} IJ.getImage().setTitle("Geometry & alignment");}

if(geoCount > 0){if(continueWithTesting){IJ.run(IJ.getImage(), "Geometry and alignment", "");}}
}//end of all opening/testing methods

// Forces the progress bar to finish, since the running count rarely reaches the estimate.
IJ.showProgress(1, 1);
IJ.showStatus("Done.");
}
else IJ.showStatus("Invalid sortedDataFile");
}

public void copyImagesFromSortedDataFile(String openFileList, int openChoice, String dir){
if(openFileList.substring(openFileList.length()-4).indexOf(".jon")>=0){

//open file as a string
String sortedDataText = IJ.openAsString(openFileList);

//parse string into an array of file paths with pointers to lines
String[] sortedDataArray = sortedDataText.split("\n");
int totalAcquisitions = sortedDataArray.length;

int filesCopied = 0;
int totalCount = 0 ;
// Progress estimate for the collection passes only. The copying loop keeps its own progress.
if(openChoice == 9)totalCount = totalAcquisitions * 7;
else totalCount = totalAcquisitions * 2;

//open all sensitometry
int fileCount = 0;
if(openChoice == 9 || openChoice == 0){//collect sensitometry images
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("SENSITOMETRY") == 0){
filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
//update status
filesCopied = filesCopied + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesCopied, totalCount-1);
}
}

//open all helical z sensitivity
int helicalZSet = 0;
if(openChoice == 3 || openChoice == 9){//open helical-z images
//determine number of different slice widths
int heliCount = 0;
int n = sortedDataArray.length;
for(int a = 0; a < sortedDataArray.length; a++){
if(sortedDataArray[a].indexOf("HELICAL Z-SENSITIVITY (") == 0){helicalZSet = (int)ConvertStringToDouble(sortedDataArray[a].substring(23, sortedDataArray[a].indexOf(")")));
n = a;}//get position of last helical-z set
}

//open helical-z images
if(helicalZSet >0){
int currentHeliZSet = helicalZSet;
heliCount = heliCount + 1;
for(int a = n; a >-1; a--){
if(sortedDataArray[a].indexOf("HELICAL Z-SENSITIVITY (") == 0){//get helical-z set number of image
int lastHeliZSet = (int)ConvertStringToDouble(sortedDataArray[a].substring(23, sortedDataArray[a].indexOf(")")));
if(lastHeliZSet != currentHeliZSet){//helicalZSet has changed    
heliCount = 0;
currentHeliZSet = lastHeliZSet;}
//copy image from current z-sensitivity set
filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));
}
//update status
filesCopied = filesCopied + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesCopied, totalCount-1);
}
}
}

//open all mtf images
int mtfCount = 0;
if(openChoice == 1 || openChoice == 9){//open mtf images
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("MTF") == 0){
filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
//update status
filesCopied = filesCopied + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesCopied, totalCount-1);
}
}

//open all uniformity and norm images
int unifCount = 0;
if(openChoice == 8 ){//collect uniformity and norm images
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("UNIFORMITY AND NOISE (CATPHAN)" ) == 0 || sortedDataArray[a].indexOf("UNIFORMITY AND NOISE (NORM)") == 0 ){
filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
//update status
filesCopied = filesCopied + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesCopied, totalCount-1);
}
}

//open all central uniformity and norm images
int unifCount2 = 0;
if(openChoice == 2 || openChoice == 9){//collect central uniformity and norm images
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("UNIFORMITY AND NOISE (CATPHAN CENTRAL SLICES)" ) == 0 || sortedDataArray[a].indexOf("UNIFORMITY AND NOISE (NORM)") == 0 ){
filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
//update status
filesCopied = filesCopied + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesCopied, totalCount-1);
}
}

//open gantry tilt images
int gantryCount = 0;
if(openChoice == 4 || openChoice == 9){//open gantry tilt images
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("GANTRY TILT") == 0){
filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
//update status
filesCopied = filesCopied + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesCopied, totalCount-1);
}
}

//open all central uniformity images only
int unifCount3 = 0;
if(openChoice == 6 ){//open central uniformity images only
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("UNIFORMITY AND NOISE (CATPHAN CENTRAL SLICES)" ) == 0 ){
filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
//update status
filesCopied = filesCopied + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesCopied, totalCount-1);
}
}

//open all norm images only
int unifCount4 = 0;
if(openChoice == 7 ){//open norm images only
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("UNIFORMITY AND NOISE (NORM)") == 0 ){
filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
//update status
filesCopied = filesCopied + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesCopied, totalCount-1);
}
}

//open geometry images
int geoCount = 0;
if(openChoice == 5 || openChoice == 9){//open geometry images
for(int a = 0; a < totalAcquisitions; a++){
if(sortedDataArray[a].indexOf("GEOMETRY AND ALIGNMENT") == 0){
filesToOpen.add(sortedDataArray[a].substring(sortedDataArray[a].indexOf(",")+2));}
//update status
filesCopied = filesCopied + 1;
IJ.showStatus("Loading sorted files...");
IJ.showProgress(filesCopied, totalCount-1);
}
}
IJ.showProgress(1, 1);
//copy saved files to new location
Object[] fileToSave = filesToOpen.toArray();
String line;
for(int a = 0; a < fileToSave.length; a++){
line = (String)fileToSave[a];
try {
// The destination name is the file's own name, whatever the platform's separator.
copyFile(line, dir + new File(line).getName());
}catch (IOException e) {
IJ.log("Failed to copy file.");
}
IJ.showStatus("Copying requested files...");
IJ.showProgress(a, fileToSave.length-1);
}
IJ.showStatus("Done.");
}
else IJ.showStatus("Invalid sortedDataFile");
}

/**
 * IOExceptions from opening, copying or closing are caught and logged here, so callers never
 * receive one despite the throws clause.
 */
public static void copyFile(String sourceFile, String destinationFile)
         throws IOException {
try {
   File inputFile = new File(sourceFile);
   File outputFile = new File(destinationFile);
    FileChannel inChannel = null;
    FileChannel outChannel = null;
    try {
        inChannel = new FileInputStream(inputFile).getChannel();
        // FileOutputStream truncates an existing file, so copying onto an existing name replaces
        // its contents. transferFrom writes from position 0 for the whole source size.
        if(outputFile.exists() == false){outputFile.createNewFile();}
        outChannel = new FileOutputStream(outputFile).getChannel();
         outChannel.transferFrom(inChannel, 0, inChannel.size());  
    } finally {
    //close the channels after making the copy  
         if (inChannel != null)    
           inChannel.close();  
     if (outChannel != null)   
            outChannel.close();
        }
} catch(IOException ioe){
IJ.log("Fault loading files");
}
}

public void saveSortedImages( sortedAcquisitions sortedAcq, double zpos, String saveDataPath){
int fileCount = 0;
// Only a progress estimate. The three loops run over acquisitions, then all headers, then
// acquisitions again.
int totalCount = sortedAcq.getNoAcquisitions()*3;
int filesOpened = 0;
//index of helical z-sensitivity sets
int heliIndex = 1;
sortData.clear();
//cycle through sorted acquisitions looking for files to save
for(int a = 0; a < sortedAcq.getNoAcquisitions(); a++){
acquisition a1 = sortedAcq.getAcquisition(a);
a1.processAcquisition(sortedAcq.getHeaders(), zpos);
// Every log branch requires slice thickness > 0. That leaves out localizers, unreadable files,
// non-DICOM files and the dummy row, whose thickness is set to 0.
if(a1.getModule() == Module.SENSITOMETRY && a1.getSliceThickness() > 0.0){
a1.logClosestSliceToCentre(sortedAcq.getHeaders(), "SENSITOMETRY");
fileCount = fileCount + 1;
}

//log MTF bead data
if(a1.getModule() ==  Module.MTF_BEAD && a1.getSliceThickness() > 0.0){
// This compares a double for exact equality, so only a spacing that parses to 0.5 exactly is
// routed to the helical z-sensitivity label.
if(a1.getSliceSpacing() == 0.5){//helical z bead for helical z-sensitivity tests
a1.logAcquisition(sortedAcq.getHeaders(), "HELICAL Z-SENSITIVITY (" + heliIndex + ")");
fileCount = fileCount + a1.getNoImages();
heliIndex = heliIndex + 1;
}
else{
a1.logAcquisition(sortedAcq.getHeaders(), "MTF");
fileCount = fileCount + a1.getNoImages();
}
}

if(a1.getModule() ==  Module.NORM && a1.getSliceThickness() > 0.0){
a1.logAcquisition(sortedAcq.getHeaders(), "UNIFORMITY AND NOISE (NORM)");
fileCount = fileCount + a1.getNoImages();
}

if(a1.getModule() ==  Module.UNIFORMITY && a1.getSliceThickness() > 0.0){
a1.logAcquisition(sortedAcq.getHeaders(), "UNIFORMITY AND NOISE (CATPHAN)");
fileCount = fileCount + a1.getNoImages();
}
// Uniformity acquisitions are logged twice: the whole run under the CATPHAN label and the central
// slice under the central-slices label. The open choices pick one or the other.
if(a1.getModule() ==  Module.UNIFORMITY && a1.getSliceThickness() > 0.0){
a1.logClosestSliceToCentre(sortedAcq.getHeaders(), "UNIFORMITY AND NOISE (CATPHAN CENTRAL SLICES)");
fileCount = fileCount + 1;
}

//update status
filesOpened = filesOpened + 1;
IJ.showStatus("Producing sorted data file...");
IJ.showProgress(filesOpened, totalCount-1);
}

//log every image with a gantry tilt
for(int b = 0; b < sortedAcq.getHeaders().length; b++){
// Gantry tilt lines are taken per image, not per acquisition, from every header with a non-zero
// tilt of either sign.
if(Math.abs(((headerRow)sortedAcq.getHeaders()[b]).gettilt()) > 0){
sortData.add("GANTRY TILT, " + ((headerRow)sortedAcq.getHeaders()[b]).getfileName());
fileCount = fileCount + 1;
}
//update status
filesOpened = filesOpened + 1;
IJ.showStatus("Producing sorted data file...");
IJ.showProgress(filesOpened, totalCount-1);
}

//find the thinnest sensitometry acquisition for geometry and alignment
int thinnestIndex = 0;
acquisition geoAcq1 = sortedAcq.getAcquisition(0);
double thinnestThickness = 9.999999999999E11;
for(int a = 0; a < sortedAcq.getNoAcquisitions(); a++){
acquisition geoAcq = sortedAcq.getAcquisition(a);
// Finds the thinnest sensitometry acquisition for geometry and alignment. The <= sends ties to the
// later acquisition.
if(geoAcq.getModule() == Module.SENSITOMETRY && geoAcq.getSliceThickness() <= thinnestThickness && geoAcq.getSliceThickness() > 0.0){
thinnestThickness = geoAcq.getSliceThickness();
thinnestIndex = a;}

//update status
filesOpened = filesOpened + 1;
IJ.showStatus("Producing sorted data file...");
IJ.showProgress(filesOpened, totalCount-1);
}
geoAcq1 = sortedAcq.getAcquisition(thinnestIndex);
// The check is repeated because thinnestIndex stays 0 when no acquisition qualifies. It keeps
// acquisition 0 from being logged unless it meets the same test.
if(geoAcq1.getModule() == Module.SENSITOMETRY && geoAcq1.getSliceThickness() <= thinnestThickness && geoAcq1.getSliceThickness() > 0.0){
geoAcq1.logClosestSliceToCentre(sortedAcq.getHeaders(), "GEOMETRY AND ALIGNMENT");
fileCount = fileCount + 1;
} 

//write the data to file in appropriate directory
String textToWrite = "";
Object[] lines = sortData.toArray();
for(int a = 0; a < lines.length; a++){
String s = (String)lines[a];
textToWrite = textToWrite + s + "\n";
}
IJ.saveString(textToWrite, saveDataPath);
sortData.clear();//clean
}//end of save images method

public enum Module {
SENSITOMETRY, BEAD_RAMPS, HIGH_CONTRAST, MTF_BEAD, LOW_CONTRAST, UNIFORMITY, NORM;
public static Module getModule(int o){return Module.values()[o];}
};

/**
 * Reads headers from every file under fromDir, including subdirectories, sorts them and splits
 * them into acquisitions.
 */
public class sortedAcquisitions{
int noAcquisitions;
ArrayList<acquisition> aq = new ArrayList<acquisition>();
Object[] headers;

sortedAcquisitions(String fromDir, double zpos){
IJ.showStatus("Reading directory structure...");
//get list of file names
String[] fileNames = getFileNameArray(fromDir, true);
ArrayList<headerRow> headerRows = new ArrayList<headerRow>();
for(int a = 0; a < fileNames.length; a++){
IJ.showProgress(a, fileNames.length-1);
IJ.showStatus("Loading files...");
headerRows.add(new headerRow(fileNames[a]));
}
// The dummy row has zero slice thickness, so it is never logged. It exists so the grouping loop
// sees one final change of series.
headerRows.add(new headerRow());//add dummy header row
IJ.showStatus("Identifying acquisitions and corresponding modules...");
headers = headerRows.toArray();
//sort array

Arrays.sort(headers, new Sort_Plugin.OrderByComparator());
ArrayList<headerRow> sortedHeaders = new ArrayList<headerRow>();
sortedHeaders.add((headerRow)headers[0]);
int acquisitionCount = 1 ;
int noImages = 1;
int startNo = 0 ;

// The headers are sorted, so one acquisition is a run of neighbours that compareHeaderRows ranks
// as equal. When a run ends at index a, the acquisition covers [a - noImages, a). The dummy row at
// the end forces a break after the last real run, so that run is added too.
for(int a = 1; a < headers.length; a++){//test if next in series has the patient name to decide if a new acquisition has been found
headerRow h1 = (headerRow)headers[a-1];
headerRow h2 = (headerRow)headers[a];
if(compareHeaderRows(h2, h1) == 0){//data from same series, different image
noImages = noImages + 1;
}
else{//new series
//process last known acquisition information , then start new acquisition
aq.add(new acquisition(a, noImages));
noImages = 1;
sortedHeaders.add((headerRow)headers[a]);
acquisitionCount = acquisitionCount + 1;
}
}
// acquisitionCount also counts the run that starts at the break before the dummy row. That run is
// never added, so noAcquisitions equals aq.size(). Example: rows A,A,B,dummy breaks at 2 (A, 2
// images) and 3 (B, 1 image), so the count is 3 and noAcquisitions is 2.
noAcquisitions = acquisitionCount - 1;
}

acquisition getAcquisition(int a){return (acquisition) aq.toArray()[a];}
Object[] getHeaders(){return headers;}
int getNoAcquisitions(){return noAcquisitions;}
}

public class acquisition{
int startIndex;
int endIndex;
int noImages;

Module module;
int closestSliceToCentreOfModule;
double sliceSpacing;
double sliceThickness;
double acquisitionNo;


/**
 * i is the exclusive end index in the sorted headers and j the image count, so startIndex is i -
 * j.
 */
acquisition(int i, int j){//get information to characterize acquistion
endIndex = i;
startIndex = i - j;
noImages = j;
}

int getNoImages(){return noImages;}
int getStartIndex(){return startIndex;}
int getEndIndex(){return endIndex;}
Module getModule(){return module;}


/**
 * The module comes from the mean z of all images in the acquisition. The representative slice is
 * the one nearest that module's centre; ties go to the later index because of <=.
 */
void processAcquisition(Object[] headers, double zpos){//checks the mean position of the acquisition and determines in which module is closest to the centre of
double total = 0;
for(int a = startIndex; a< (startIndex + noImages); a++){
total = total + ((headerRow)headers[a]).getzPosition();
}
double meanZ = total/noImages;
module = getmodule(zpos, meanZ);//get module type
int closestIndex = startIndex;//determine which image is closest to the centre of the module of interest
double closestDistance = distanceToCentreOfModule(zpos, ((headerRow)headers[startIndex]).getzPosition(), module);

for(int a = startIndex; a< (startIndex + noImages); a++){
double distance = distanceToCentreOfModule(zpos, ((headerRow)headers[a]).getzPosition(), module);
if(distance <= closestDistance){
closestDistance = distance;
closestIndex = a;}
}
closestSliceToCentreOfModule = closestIndex;

//determine slice spacing of acquisition
if(noImages > 1)sliceSpacing = Math.abs(((headerRow)headers[startIndex+1]).getzPosition() - ((headerRow)headers[startIndex]).getzPosition());
else sliceSpacing = 0.0;
//determine slice thickness of acquisition
sliceThickness = ((headerRow)headers[startIndex]).getsliceThickness();
//determine acquisition number
acquisitionNo = ((headerRow)headers[startIndex]).getacquisitionNo();
}


void openAcquisition(Object[] headers, boolean isVirtual){
for(int a = startIndex; a< (startIndex + noImages); a++){if(isVirtual)filesToOpen.add(((headerRow)headers[a]).getfileName());
else    IJ.open(((headerRow)headers[a]).getfileName());}
}

void logAcquisition(Object[] headers, String acquisitionName){//log entire acquisition to the sort data
for(int a = startIndex; a< (startIndex + noImages); a++){
sortData.add(acquisitionName + ", " + ((headerRow)headers[a]).getfileName());
memoryRequired = memoryRequired + getFileSize(((headerRow)headers[a]).getfileName());
}
}

void logClosestSliceToCentre(Object[] headers, String acquisitionName){//log image closest to centre of module
sortData.add(acquisitionName + ", " + ((headerRow)headers[closestSliceToCentreOfModule]).getfileName());
memoryRequired = memoryRequired + getFileSize(((headerRow)headers[closestSliceToCentreOfModule]).getfileName());}

void openClosestSliceToCentre(Object[] headers, boolean isVirtual){//open image closest to centre of module
if(isVirtual)filesToOpen.add(((headerRow)headers[closestSliceToCentreOfModule]).getfileName());
else    IJ.open(((headerRow)headers[closestSliceToCentreOfModule]).getfileName());}

int getClosestSliceToCentreOfModule(Object headers){return closestSliceToCentreOfModule;}
double getSliceSpacing(){return sliceSpacing;}
double getSliceThickness(){return sliceThickness;}
double getAcquisitionNo(){return acquisitionNo;}

String tostring(){return "" + acquisitionNo + ", "  + sliceThickness + ", "+ sliceSpacing + ", "+ closestSliceToCentreOfModule + ", " + module   + ", "  + startIndex + ", " + endIndex;}

}//end of acquisition class

public class headerRow{
double zPosition;
double mA;
double kVp;
double sliceThickness;
double pitch;
double studyID;
double seriesNo;
double acquisitionNo;
double imageNo;
double exposureTime;
double generatorPower;
double tilt;
double spacingBetweenSlices;
double dataCollectionDiameter;
double reconDiameter;
double pixelSpacing;
String filter;
String kernel;
String protocol;
String focalSpot;
String scanOptions;
String imageType;
String manufacturer;
String model;
String stationName;
String patientName;
String softwareVersion;
String fileName;
String acquisitionDate;
int sliceNumber;
int module;
int noImages;
boolean isClosestToCentre;

headerRow(String fileName){

//get last 8 characters of image name
String endOfName = null;
// Names shorter than 8 characters get a fixed 8-character placeholder, so the substring call
// cannot fail and the DICOMDIR test cannot match.
if(fileName.length() < 8)endOfName = "dsfdsgff";
else endOfName = fileName.substring(fileName.length()-8, fileName.length());
// DICOMDIR index files are skipped by name before the DICM check, so only the headers of image
// files are parsed.
if(endOfName.indexOf("DICOMDIR")  < 0  && checkDicom(fileName) == true ){//make sure it is not a DICOMDIR before parsing header

try{
zPosition = parseTag("0020,1041", fileName);
mA = parseTag("0018,1151", fileName);
kVp = parseTag("0018,0060", fileName);
sliceThickness = parseTag("0018,0050", fileName);
pitch = parseTag("0018,9311", fileName);
studyID = parseTag("0020,0010", fileName);
seriesNo = parseTag("0020,0011", fileName);
acquisitionNo = parseTag("0020,0012", fileName);
imageNo = parseTag("0020,0013", fileName);
exposureTime = parseTag("0018,1150", fileName);
generatorPower = parseTag("0018,1170", fileName);
tilt = parseTag("0018,1120", fileName);
spacingBetweenSlices = parseTag("0018,0088", fileName);
dataCollectionDiameter = parseTag("0018,0090", fileName);
reconDiameter = parseTag("0018,1100", fileName);
pixelSpacing = parseTag("0028,0030", fileName);
filter = parseStringTag("0018,1160", fileName);
kernel = parseStringTag("0018,1210", fileName);
protocol = parseStringTag("0018,1030", fileName);
focalSpot = parseStringTag("0018,1190", fileName);
scanOptions = parseStringTag("0018,0022", fileName);
imageType = parseStringTag("0008,0008", fileName);
manufacturer = parseStringTag("0008,0070", fileName);
model = parseStringTag("0008,1090", fileName);
stationName = parseStringTag("0008,1010", fileName);
patientName = parseStringTag("0010,0010", fileName);
softwareVersion = parseStringTag("0018,1020", fileName);
this.fileName = fileName;
acquisitionDate = parseStringTag("0008,0022", fileName);
isClosestToCentre = false;
//do not allow locaiser to be sorted
if(imageType.indexOf("LOCALIZER") >= 0)sliceThickness = 0;
}
catch(Exception e){
IJ.log("Failed to open file: " + fileName);
zPosition = 0.0;
mA = 0.0;
kVp = 0.0;
sliceThickness = 0.0;
pitch = 0.0;
studyID = 0.0; 
seriesNo = 0.0; 
acquisitionNo = 0.0; 
imageNo = 0.0; 
exposureTime = 0.0;
generatorPower = 0.0;
tilt = 0.0;
spacingBetweenSlices = 0.0;
dataCollectionDiameter = 0.0;
reconDiameter = 0.0;
pixelSpacing = 0.0;
filter = "Failed to open file.";
kernel = "Failed to open file.";
protocol = "Failed to open file.";
focalSpot = "Failed to open file.";
scanOptions = "Failed to open file.";
imageType = "Failed to open file.";
manufacturer = "Failed to open file.";
model = "Failed to open file.";
stationName = "Failed to open file.";
patientName = "Failed to open file.";
softwareVersion = "Failed to open file.";
this.fileName = fileName;
acquisitionDate = "Failed to open file.";
isClosestToCentre = false;
}
}
else {
IJ.log("Not a DICOM file: " + fileName);
zPosition = 0.0;
mA = 0.0;
kVp = 0.0;
sliceThickness = 0.0;
pitch = 0.0;
studyID = 0.0; 
seriesNo = 0.0; 
acquisitionNo = 0.0; 
imageNo = 0.0; 
exposureTime = 0.0;
generatorPower = 0.0;
tilt = 0.0;
spacingBetweenSlices = 0.0;
dataCollectionDiameter = 0.0;
reconDiameter = 0.0;
pixelSpacing = 0.0;
filter = "Not a DICOM file.";
kernel = "Not a DICOM file.";
protocol = "Not a DICOM file.";
focalSpot = "Not a DICOM file.";
scanOptions = "Not a DICOM file.";
imageType = "Not a DICOM file.";
manufacturer = "Not a DICOM file.";
model = "Not a DICOM file.";
stationName = "Not a DICOM file.";
patientName = "Not a DICOM file.";
softwareVersion = "Not a DICOM file.";
this.fileName = fileName;
acquisitionDate = "Not a DICOM file.";
isClosestToCentre = false;
}
}

headerRow(ImagePlus imp, int sliceNo){
//set the correct slice
imp.setSlice(sliceNo);
sliceNumber = sliceNo;
//parse header
zPosition =  getNumericTag("0020,1041", imp);
mA = getNumericTag("0018,1151", imp);
kVp = getNumericTag("0018,0060", imp);
sliceThickness = getNumericTag("0018,0050", imp);
pitch = getNumericTag("0018,9311", imp);
studyID = getNumericTag("0020,0010", imp);
seriesNo = getNumericTag("0020,0011", imp);
acquisitionNo = getNumericTag("0020,0012", imp);
imageNo = getNumericTag("0020,0013", imp);
exposureTime = getNumericTag("0018,1150", imp);
generatorPower = getNumericTag("0018,1170", imp);
tilt = getNumericTag("0018,1120", imp);
spacingBetweenSlices = getNumericTag("0018,0088", imp);
dataCollectionDiameter = getNumericTag("0018,0090", imp);
reconDiameter = getNumericTag("0018,1100", imp);
pixelSpacing = getNumericTag("0028,0030", imp);

filter = getTag("0018,1160", imp);
kernel = getTag("0018,1210", imp);
protocol = getTag("0018,1030", imp);
focalSpot = getTag("0018,1190", imp);
scanOptions = getTag("0018,0022", imp);
imageType = getTag("0008,0008", imp);
manufacturer = getTag("0008,0070", imp);
model = getTag("0008,1090", imp);
stationName = getTag("0008,1010", imp);
patientName = getTag("0010,0010", imp);
softwareVersion = getTag("0018,1020", imp);
// The file name is taken as the first line of the ImageJ image info text.
fileName = new Info().getImageInfo(imp, imp.getProcessor()).split("\n")[0];
acquisitionDate = getTag("0008,0022", imp);
isClosestToCentre = false;
}

headerRow(){//add dummy header row
zPosition = 0.0;
mA = 0.0;
kVp = 0.0;
sliceThickness = 0.0;
pitch = 0.0;
studyID = 999999999.9; 
seriesNo = 999999999.9;
acquisitionNo = 999999999.9;
imageNo = 999999999.9; 
exposureTime = 0.0;
generatorPower = 0.0;
tilt = 0.0;
spacingBetweenSlices = 0.0;
dataCollectionDiameter = 0.0;
reconDiameter = 0.0;
pixelSpacing = 0.0;
filter = "Not a DICOM file.";
kernel = "Not a DICOM file.";
protocol = "Not a DICOM file.";
focalSpot = "Not a DICOM file.";
scanOptions = "Not a DICOM file.";
imageType = "Not a DICOM file.";
manufacturer = "Not a DICOM file.";
model = "Not a DICOM file.";
stationName = "Not a DICOM file.";
patientName = "Not a DICOM file.";
softwareVersion = "Not a DICOM file.";
fileName = "Not a DICOM file.";
acquisitionDate = "Not a DICOM file.";
isClosestToCentre = false;

}

double getzPosition(){return zPosition;}
double getmA(){return mA;}
double getkVp(){return kVp;}
double getsliceThickness(){return sliceThickness;}
double getpitch(){return pitch;}
double getstudyID(){return studyID;}
double getseriesNo(){return seriesNo;}
double getacquisitionNo(){return acquisitionNo;}
double getimageNo(){return imageNo;}
double getexposureTime(){return exposureTime;}
double getgeneratorPower(){return generatorPower;}
double gettilt(){return tilt;}
double getspacingBetweenSlices(){return spacingBetweenSlices;}
double getdataCollectionDiameter(){return dataCollectionDiameter;}
double getreconDiameter(){return reconDiameter;}
double getpixelSpacing(){return pixelSpacing;}
String getfilter(){return filter;}
String getkernel(){return kernel;}
String getprotocol(){return protocol;}
String getfocalSpot(){return focalSpot;}
String getscanOptions(){return scanOptions;}
String getimageType(){return imageType;}
String getmanufacturer(){return manufacturer;}
String getmodel(){return model;}
String getstationName(){return stationName;}
String getpatientName(){return patientName;}
String getsoftwareVersion(){return softwareVersion;}
String getfileName(){return fileName;}
String getacquisitionDate(){return acquisitionDate;}
int getSliceNumber(){return sliceNumber;}

void setModule(int a){module = a;}
void setNoImages(int i){noImages = i;}
void markClosestToCentre(){isClosestToCentre = true;}
boolean checkIfClosestToCentre(){return isClosestToCentre;}

int getModule(){return module;}
int getNoImages(){return noImages;}

String getHeaderRowTitles(){
String out; 
out = "z position,mA,kVp,slice thickness,pitch,filter,kernel,protocol name,studyID,seriesNo,acquisitionNo,Image number,exposure time,focal spot,scan options,image type,generator power,tilt,manufacturer,model,station name,patient name,spacing between slices,data collection diameter,reconstruction diameter,pixel spacing,software version,filename,acquisition date";
return out;}

public String toString(){
String out; 
// Text fields are wrapped in double quotes for CSV. Focal spot is written unquoted. The column
// order must match getHeaderRowTitles.
out = "" + zPosition + "," + mA + "," + kVp + "," + sliceThickness + "," + pitch + ",\"" + filter + "\",\"" + kernel + "\",\"" + protocol + "\"," +  studyID + "," + seriesNo + "," + acquisitionNo + "," + imageNo + "," + exposureTime  + "," + focalSpot + ",\"" + scanOptions + "\",\"" + imageType + "\"," + generatorPower + "," + tilt + ",\"" + manufacturer + "\",\"" +  model + "\",\"" + stationName + "\",\"" + patientName + "\"," + spacingBetweenSlices + "," + dataCollectionDiameter + "," +  reconDiameter + "," + pixelSpacing + ",\"" + softwareVersion + "\"" + ",\"" + fileName + "\",\"" +  acquisitionDate + "\"";
return out;}

}//end of header class

class OrderByComparator implements Comparator{
public int compare(Object o1, Object o2){
headerRow h1 = (headerRow)o1;
headerRow h2 = (headerRow)o2;
int out = 0;
// Rows with the same patient name are ordered by study ID, then series, acquisition and image
// number. Rows whose names differ are ordered by the names.
if(h1.getpatientName().equals(h2.getpatientName())){
if(h1.getstudyID() < h2.getstudyID())out =  -1 ;//names match
else{if(h1.getstudyID() > h2.getstudyID())out = 1;
else{if(h1.getseriesNo() < h2.getseriesNo()) out = -1;
else{if(h1.getseriesNo() > h2.getseriesNo()) out = 1;
else{if(h1.getacquisitionNo() < h2.getacquisitionNo()) out = -1;
else{if(h1.getacquisitionNo() > h2.getacquisitionNo()) out = 1;
else{if(h1.getimageNo() < h2.getimageNo()) out = -1;
else{if(h1.getimageNo() > h2.getimageNo())  out = 1;
else out = 0;
}
}
}
}
}
}
}
}
else{//names differ
out = h1.getpatientName().compareTo(h2.getpatientName());
}
return out;
}
}

/**
 * Like OrderByComparator but without image number, so 0 means two rows belong to the same
 * acquisition.
 */
public int compareHeaderRows(Object o1, Object o2){
headerRow h1 = (headerRow)o1;
headerRow h2 = (headerRow)o2;
int out = 0;
if(h1.getpatientName().equals(h2.getpatientName())){
if(h1.getstudyID() < h2.getstudyID())out =  -1 ;//names match
else{if(h1.getstudyID() > h2.getstudyID())out = 1;
else{if(h1.getseriesNo() < h2.getseriesNo()) out = -1;
else{if(h1.getseriesNo() > h2.getseriesNo()) out = 1;
else{if(h1.getacquisitionNo() < h2.getacquisitionNo()) out = -1;
else{if(h1.getacquisitionNo() > h2.getacquisitionNo()) out = 1;
else{out = 0;
}
}
}
}
}
}
}
else{//names differ
out = 1;
}
return out;
}


/**
 * Multi-valued tags keep only the first value. Example: "0.488\0.488" becomes 0.488. An absent tag
 * gives 0.0, and text that won't parse becomes positive infinity through ConvertStringToDouble.
 */
public double parseTag(String tag, String filePath){double val = 0;
String line = parseStringTag(tag, filePath);
if(line == "") return (0.0);
int bs = line.indexOf("\\");
if(bs > 0 )line = line.substring(0, line.indexOf("\\"));
val = ConvertStringToDouble(line);
return (val);}


//extract information
public String parseStringTag(String tag, String filePath){
String info = null;
// The file's DICOM info is read again on every call, so each headerRow(String) reads its file once
// per tag.
info = new DICOM().getInfo(filePath);
// Searches the whole DICOM info text for the first occurrence of the tag. It returns what follows
// the next ":" up to the next newline, with any leading space left for the caller to trim.
int tagIndex = info.indexOf(tag);
if(tagIndex == -1)  return "";
int startIndex = info.indexOf(":", tagIndex);
if(startIndex == -1)  return "";
int endIndex = info.indexOf("\n", startIndex);
return (info.substring(startIndex + 1, endIndex));
}


//return a double from an imageplus image and a specified tag
public double getNumericTag(String tag, ImagePlus imp){
double out = 0 ;
int bs = 0 ;
String val = getTag(tag, imp);
if(val == "") return (0.0);
bs = val.indexOf("\\");
if(bs > 0 )val = val.substring(0, val.indexOf("\\"));
out = ConvertStringToDouble(val);
return (out);}

//converts a string to a double
public double ConvertStringToDouble(String stringToConvert)
{
double returnValue = 0;
try {
// The input is trimmed first. Any NumberFormatException yields positive infinity rather than 0,
// and a null argument is not caught.
double d = Double.valueOf(stringToConvert.trim()).doubleValue();
System.out.println ("double d = " + d);
returnValue = d;
} catch (NumberFormatException nfe) {
System.out.println("NumberFormatException: " + nfe.getMessage());
returnValue = Double.POSITIVE_INFINITY;
}
return returnValue;
}



public int getFileSize(String file){
int size = 0; 
// File.length() is 0 for a missing file, and the long is cast to int.
size = (int)new File(file).length();
return size;
}

//extract information from open image

public String getTag(String tag, ImagePlus imp){
String info = null;
info = new Info().getImageInfo(imp, imp.getProcessor());
int tagIndex = info.indexOf(tag);
if(tagIndex == -1)  return "";
int startIndex = info.indexOf(":", tagIndex);
if(startIndex == -1)  return "";
int endIndex = info.indexOf("\n", startIndex);
return (info.substring(startIndex + 1, endIndex));
}


//distance of a slice from the centre of the given module
public double distanceToCentreOfModule(double zpos, double sliceZpos, Module m){
double out = 0;
// Each module centre sits a fixed offset below zpos. Example: with zpos 0, a slice at -80 is 0
// from the MTF_BEAD centre, and a slice at -75 is 5 from it. NORM falls to the default offset of
// 900.
switch (m){
case SENSITOMETRY : out =  ( Math.abs( sliceZpos - zpos )      );break;
case BEAD_RAMPS : out =  ( Math.abs( sliceZpos - zpos + 32.5 ) );break;
case HIGH_CONTRAST : out =  ( Math.abs( sliceZpos - zpos + 70 )    );break;
case MTF_BEAD : out =  ( Math.abs( sliceZpos - zpos + 80 )    );break;
case LOW_CONTRAST : out =  ( Math.abs( sliceZpos - zpos + 110 )   );break;
case UNIFORMITY : out =  ( Math.abs( sliceZpos - zpos + 160 )   );break;
default : out =  ( Math.abs( sliceZpos - zpos + 900 )   );
};
return out;};
public int getModule(double zpos, double sliceZpos){
Module m = null;
double distToCentreOfModule = Math.abs( zpos - sliceZpos );
// Same bands as getmodule, but this returns the enum ordinal, so the Module declaration order must
// stay as listed.
if(distToCentreOfModule <= 12.5)m = Module.SENSITOMETRY;
else{if(distToCentreOfModule <= 52.5)m = Module.BEAD_RAMPS;
else{if(distToCentreOfModule <= 70)m = Module.HIGH_CONTRAST;
else{if(distToCentreOfModule <= 92.5)m = Module.MTF_BEAD;
else{if(distToCentreOfModule <= 132.5)m = Module.LOW_CONTRAST;
else{if(distToCentreOfModule <= 187.5)m = Module.UNIFORMITY;
else m = Module.NORM;
}
}
}
}
}
return m.ordinal();
}



public Module getmodule(double zpos, double sliceZpos){
Module m = Module.SENSITOMETRY;
double distToCentreOfModule = Math.abs( zpos - sliceZpos );
// Bands on the unsigned distance between the dialog z position and the acquisition's mean z: up to
// 12.5 is SENSITOMETRY, 52.5 BEAD_RAMPS, 70 HIGH_CONTRAST, 92.5 MTF_BEAD, 132.5 LOW_CONTRAST,
// 187.5 UNIFORMITY, and anything further is NORM. Example: zpos 0 and mean z -80 give MTF_BEAD.
if(distToCentreOfModule <= 12.5)m = Module.SENSITOMETRY;
else{if(distToCentreOfModule <= 52.5)m = Module.BEAD_RAMPS;
else{if(distToCentreOfModule <= 70)m = Module.HIGH_CONTRAST;
else{if(distToCentreOfModule <= 92.5)m = Module.MTF_BEAD;
else{if(distToCentreOfModule <= 132.5)m = Module.LOW_CONTRAST;
else{if(distToCentreOfModule <= 187.5)m = Module.UNIFORMITY;
else m = Module.NORM;
}
}
}
}
}
return m;
}

/**
 * Writes the queued paths to "tempList.jon" in the temp directory, replacing it on every call, and
 * opens them with "Stack From List..." using the virtual ("use") option. The queue is emptied
 * afterwards.
 */
public void makeVirtualStackFromList(String name){//save array list to a temporary file;
Object[] lines = filesToOpen.toArray();
String textToWrite = "";
String[] list = new String[lines.length];
for(int a = 0; a < lines.length; a++){
String s = (String)lines[a];
textToWrite = textToWrite + s + "\n";
list[a] = (String)lines[a];
}
String fileName = IJ.getDirectory("temp") + "tempList.jon";

//open an image stack from image list array
IJ.saveString(textToWrite, fileName);
IJ.run("Stack From List...", "open=[" + fileName + "] use");
IJ.getImage().setTitle(name);

//blank the filesToOpen array list
filesToOpen.clear();
return;
}//end of stack from list method


public void makeStackFromImages(String name, boolean isVirtual){
if(isVirtual)makeVirtualStackFromList(name);
else{
int[] wList = WindowManager.getIDList();
if (wList==null) {
IJ.error("No images are open.");
return;
}

int n = 0;
ImagePlus[] images = new ImagePlus[wList.length];
for (int i=0; i<wList.length; i++) {
ImagePlus imp = WindowManager.getImage(wList[i]);
// Only single-slice images still titled with their own file name are gathered, so stacks and
// single images already titled for other modules stay open and are not folded into this one.
FileInfo ofi = imp.getOriginalFileInfo();
if (imp.getStackSize()==1 && ofi!=null && imp.getTitle().equals(ofi.fileName))
images[n++] = imp;
}

if (n<2) {
IJ.error("There must be at least two open images.");
return;
}

// Calibration is kept only if each compared image's calibration equals the first one's.
Calibration cal0 = images[0].getCalibration();
for (int i=0; i<n-1; i++) {
if (images[i].getType()!=images[i+1].getType()) {
IJ.error("All open images must be the same type.");
return;
}
if (images[i].getWidth()!=images[i+1].getWidth() || images[i].getHeight()!=images[i+1].getHeight()) {
IJ.error("All open images must be the same size.");
return;
}
Calibration cal = images[i].getCalibration();
if (!images[i].getCalibration().equals(cal0))
cal0 = null;
}

double min = Double.MAX_VALUE;
double max = -Double.MAX_VALUE;
int width = images[0].getWidth();
int height = images[0].getHeight();
ImageStack stack = new ImageStack(width, height);
// The file info is carried over only when every slice came from the same directory. A null
// directory drops it from the start.
FileInfo fi = images[0].getOriginalFileInfo();
if (fi!=null && fi.directory==null)
fi = null;
for (int i=0; i<n; i++) {
ImageProcessor ip = images[i].getProcessor();
if (ip.getMin()<min) min = ip.getMin();
if (ip.getMax()>max) max = ip.getMax();
FileInfo fi1 = images[i].getOriginalFileInfo();
// Each slice label is the source directory plus file name, followed by the image's Info property
// when there is one.
String label = ""+fi1.directory+fi1.fileName;
String info = (String)images[i].getProperty("Info");
if (info!=null)
label += "\n" + info;
if (fi!=null) {
FileInfo fi2 = images[i].getOriginalFileInfo();
if (fi2!=null) {
if (!fi.directory.equals(fi2.directory))
fi = null;
}
}
stack.addSlice(label, ip);
images[i].changes = false;
images[i].close();
}

ImagePlus imp = new ImagePlus(name, stack);
// For 16- and 32-bit stacks, the display range is set to the min and max across all slices.
if (imp.getType()==ImagePlus.GRAY16 || imp.getType()==ImagePlus.GRAY32)
imp.getProcessor().setMinAndMax(min, max);
if (cal0!=null)
imp.setCalibration(cal0);
if (fi!=null) {
fi.fileName = "";
fi.nImages = imp.getStackSize();
imp.setFileInfo(fi);
}
imp.show();
}
}

/**
 * The array is pre-sized by countFiles. With includeSubdirectories true, files in subdirectories
 * are placed in order at the point where each directory is met. path must be a readable directory,
 * because listFiles returns null otherwise.
 */
public String[] getFileNameArray(String path, boolean includeSubdirectories){
int noFiles = countFiles(path, includeSubdirectories); 
String[] fileNames = new String[noFiles]; 
File[] listOfFiles = new File(path).listFiles(); 
int fileIndex = 0;
int arrayIndex = 0;
for (int i = 0; i < listOfFiles.length; i++) {
if (listOfFiles[i].isDirectory()){
//return current directory and sub directories
if(includeSubdirectories){
String[] subList = getFileNameArray(listOfFiles[i].getPath(), includeSubdirectories); 
fileIndex = arrayIndex;
arrayIndex = arrayIndex + countFiles(listOfFiles[i].getPath(), includeSubdirectories);
for(int b = fileIndex; b < arrayIndex; b++){
fileNames[b] = subList[b-fileIndex]; 
}
}
}
else{
fileNames[arrayIndex] = listOfFiles[i].getPath(); 
arrayIndex = arrayIndex + 1;} 
//show status
IJ.showStatus("Reading directory structure...");
IJ.showProgress(arrayIndex, noFiles);
}
return fileNames;
}//end of method

public int countFiles(String path, boolean includeSubdirectories){
int fileNo = 0;
File[] listOfFiles = new File(path).listFiles();
for (int i = 0; i < listOfFiles.length; i++) {
if (listOfFiles[i].isDirectory()){
if(includeSubdirectories){
fileNo = fileNo + countFiles(listOfFiles[i].getPath(), includeSubdirectories); 
}
}
else fileNo = fileNo + 1; }


return fileNo;}

public Boolean checkDicom(String imagePath){ 
try { 
	  String fileName = null;
File file = null;
RandomAccessFile raf = null;
 fileName = imagePath; 
file = new File(fileName);
raf = new RandomAccessFile(file, "r");
byte[] b0 = new byte[4],
b1=new byte[1] ; 
// A DICOM Part 10 file has a 128-byte preamble followed by the four bytes "DICM". A shorter file
// reads fewer bytes and simply fails the match.
raf.seek(128);
raf.read(b0);
String t = new String(b0);
raf.close();
file = null;
if(t.indexOf("DICM") >= 0)return true;
else return false;

 }
catch (IOException e) {
e.printStackTrace();
IJ.log("File not found");
return false;
 } 


}//end of method








//add a virtual stack class
	public class VirtualStackJohn extends VirtualStack  {
		private int INITIAL_SIZE = 100;
		private String[] names;
		private String[] labels;
		private int nSlices;
		private int bitDepth;
		private String path;
		
		/** Creates a new, empty virtual stack.*/
		public VirtualStackJohn() {
		}
		

		/** Creates a new, empty virtual stack with the specified dimensions.*/
		public VirtualStackJohn(int width, int height, ColorModel cm) {
		super(width, height, cm, "test");
		names = new String[INITIAL_SIZE];
		labels = new String[INITIAL_SIZE];
		this.path = "";
		}


		
		/** Returns the number of slices in this stack */
		public int  getSize() {
			return nSlices;
		}
		
		/** Returns the bit depth of this virtual stack. */
		public int getBitDepth() {
			return bitDepth;
		}
		
		/** Set the bit depth. */
		public void setBitDepth(int bitDepth) {
			this.bitDepth = bitDepth;
		}

		/** Returns the pixel array for the specified slice, were 1<=n<=nslices. */
		public Object getPixels(int n) {
			ImageProcessor ip = getProcessor(n);
			if (ip!=null)
				return ip.getPixels();
			else
				return null;
		}
	
		/** Deletes the specified slice, were 1<=n<=nslices. */
		public void deleteSlice(int n) {
			// Slice numbers run from 1 to nSlices.
			if (n<1 || n>nSlices) {
				throw new IllegalArgumentException("Argument out of range: "+n);
			} else {
				if (nSlices<1) return;
				for (int i=n; i<nSlices; i++) {
					names[i-1] = names[i];
				}
				names[nSlices-1] = null;	
				nSlices--;
			}
		}
		
		public ImageStack sortDicom(String[] strings, String[] info, int maxDigits) {
			return this;
		}
		
		/** Returns the label of the specified slice, were 1<=n<=nslices. */
		public String getSliceLabel(int n) {
			return labels[n-1];
		}
		
		/* Returns the file name of the specified slice, were 1<=n<=nslices. */
		public String getFileName(int n) {
			return names[n-1];
		}


		/** Adds a slice to this virtual stack, where 'fileName' is
		an absolute file path. */
		public void addSlice(String fileName) {
			if (fileName==null)
				throw new IllegalArgumentException("'name' is null!");
			nSlices++;
			// The stack's bit depth comes from the first file added, or 8 if that file cannot be
			// opened.
			if (nSlices==1) {
				Opener opener = new Opener();
				ImagePlus tmp = opener.openImage(fileName); 
				if (tmp!=null)
					bitDepth = tmp.getBitDepth();
				else
					bitDepth = 8;
			}
			// Both arrays double when the count reaches their length. Example: adding the 100th
			// slice grows them from 100 to 200 before it is stored at index 99.
			if (nSlices==names.length) {
				String[] tmp = new String[nSlices*2];
				System.arraycopy(names, 0, tmp, 0, nSlices); 
				names = tmp;
				tmp = new String[nSlices*2];
				System.arraycopy(labels, 0, tmp, 0, nSlices); 
				labels = tmp;
			}
			names[nSlices-1] = fileName;
			labels[nSlices-1] = fileName;
		}

		/** Returns an ImageProcessor for the specified slice,
			were 1<=n<=nslices.
		*/
		public ImageProcessor getProcessor(int n) {
			Opener opener = new Opener();
			ImagePlus img = opener.openImage(names[n-1]);
			ImageProcessor ip = null;
			int bd = 0;
			if (img!=null) {
				int w2 = img.getWidth();
				int h2 = img.getHeight();
				int type2 = img.getType();
				ColorModel cm2 = img.getProcessor().getColorModel();
				labels[n-1] = names[n-1];
				bd = img.getBitDepth();
				ip = img.getProcessor();
			} else {
				// A slice that can't be opened becomes a white 8-bit image showing the error and
				// path. The font size is height/40 with a minimum of 9, so a 512-high stack uses
				// 12.
				String msg = new File(names[n-1]).exists()?"Error opening ":"File not found: ";
				ip = new ByteProcessor(getWidth(), getHeight());
				ip.invert();
				int size = getHeight()/40;
				if (size<9) size = 9;
				ip.setFont(new Font("Helvetica", Font.PLAIN, size));		
				ip.setAntialiasedText(true);								
				ip.setColor(0);
				ip.drawString(msg+names[n-1], size, size*2);
				bd = 8;
			}
			// Every slice is converted to the stack's bit depth. 24 means RGB.
			if (bd!=bitDepth) {
				switch (bitDepth) {
					case 8 : ip = ip.convertToByte(true); break;
					case 16 : ip = ip.convertToShort(true); break;
					case 24 : ip = ip.convertToRGB(); break;
					case 32 : ip = ip.convertToFloat(); break;
				}
			}
			// A slice of a different size is pasted at the top-left of a processor the size of the
			// stack.
			if ( ip.getWidth()!=getWidth() || ip.getHeight()!=getHeight() ) {
				ImageProcessor ip2 = ip.createProcessor(getWidth(), getHeight());
				ip2.insert(ip, 0, 0);
				ip = ip2;
			}
			return ip;
		}
	}
}
