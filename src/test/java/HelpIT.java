/*
 * Runs the help command, then follows every href and src link from the home page copied to the
 * temp folder. Each linked file must exist and be non-empty. Distinct HTML page names are counted
 * and must number 18. The browser log is then polled for up to about 5 s and must hold the home
 * page's path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class HelpIT extends ImageJHarness {
	/** The test run puts src/test/bin first on the PATH: its xdg-open records the page in BROWSER_LOG. */
	@Test
	public void copiesTheHelpPagesAndOpensTheHomePage() throws IOException {
		File browserLog = new File(System.getenv("BROWSER_LOG"));
		// Both files are deleted first, so a log or copy left by an earlier run cannot satisfy the
		// checks.
		browserLog.delete();
		File home = new File(IJ.getDirectory("temp"), "CT IQ help home.html");
		home.delete();
		run("CTPlugins help", "");

		Set<String> seen = new HashSet<String>();
		Deque<File> pages = new ArrayDeque<File>();
		pages.add(home);
		while (!pages.isEmpty()) {
			File page = pages.pop();
			assertTrue(page + " missing or empty", page.length() > 0);
			if (!page.getName().endsWith(".html") || !seen.add(page.getName()))
				continue;
			Matcher link = Pattern.compile("(?:href|src)=\"([^\"#]+)\"")
				.matcher(new String(Files.readAllBytes(page.toPath()), "UTF-8"));
			while (link.find())
				pages.add(new File(page.getParentFile(), URLDecoder.decode(link.group(1).replace("&amp;", "&"), "UTF-8")));
		}
		assertEquals(18, seen.size());

		for (int i = 0; i < 100 && browserLog.length() == 0; i++)
			IJ.wait(50);
		assertEquals(home.getPath(), new String(Files.readAllBytes(browserLog.toPath()), "UTF-8").trim());
	}
}
