/*
 * Opens an about window by loading the image resource m.gif found beside this class, placing it in
 * a label inside a titled frame, then sizing, centering and showing it.
 */
import ij.plugin.PlugIn;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

public class about_SPICECT implements PlugIn {
	public void run(String arg) {
		URL imgURL =  this.getClass().getResource("m.gif");
		
		String title="SPICE-CT v1.16";
		ImageIcon imageIcon = new ImageIcon(imgURL);
		JLabel contentView = new JLabel(imageIcon);
		JFrame frame = new JFrame(title);
		frame.getContentPane().add(contentView);
		// Closing disposes only this frame and leaves the host application running.
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setLocationRelativeTo(null);// centers on screen		
		frame.setVisible( true );
		
	}
}
