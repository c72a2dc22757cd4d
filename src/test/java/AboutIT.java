/*
 * Runs the about command found in ImageJ's command table, then checks that the window it opens
 * shows a 240 pixel wide picture as its first component.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.Menus;

import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

public class AboutIT extends ImageJHarness {
	@Test
	public void aboutCommandShowsThePictureUnderTheVersionTitle() {
		String label = null;
		// A key matches only when the menu label starts with "about " and its class name starts
		// with "about_". The last matching key wins.
		for (Object key : Menus.getCommands().keySet())
			if (((String) key).startsWith("about ") && ((String) Menus.getCommands().get(key)).startsWith("about_"))
				label = (String) key;
		assertNotNull("no about command in the Plugins menu", label);

		run(label, "");
		JFrame about = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof JFrame && f.isVisible() && f.getTitle().matches(".* v[0-9]+\\.[0-9]+"))
				about = (JFrame) f;
		assertNotNull("no about window", about);
		JLabel picture = (JLabel) about.getContentPane().getComponent(0);
		assertEquals(240, picture.getIcon().getIconWidth());
		assertTrue(about.getWidth() >= 240);
		about.dispose();
	}
}
