/*
 * Each test starts NetPrint or TestPrintingApplet on a background thread and clicks buttons in the
 * Swing dialog it opens, finding them by searching every showing window. It then reads the job
 * files that appear in the queue's directory and compares their bytes with the expected ones. The
 * job count is taken before each print, so only newly arrived files are checked; this assumes job
 * file names sort in the order the jobs arrive. Polling loops cap every wait at twenty or thirty
 * seconds, so a missing dialog or job fails an assertion instead of hanging the run.
 */
package com.cyrotra.print;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.test.TestPrintingApplet;

/**
 * Runs the jobs as a page does, through the print dialog and CUPS, against the queues that
 * stubs/start sets up: A, the default, and B, whose stand-in printers save each job in
 * /tmp/netprint-jobs/A and /tmp/netprint-jobs/B.
 */
public class NetPrintTest {

	@Test
	public void appletPrintsTheTextFileRaw() throws Exception {
		// The CRLF endings must reach the printer unchanged, which shows the text goes out raw.
		byte[] text = "Line one\r\nLine two\r\n".getBytes(US_ASCII);
		// The applet is expected to read this fixed path, so the file is written before the applet
		// runs.
		Files.write(new File("c:\\a.txt").toPath(), text);
		// The applet runs on its own thread so this thread can find and press Print in the dialog
		// it opens.
		List<byte[]> jobs = printed("A", 1, () -> TestPrintingApplet.main(new String[0]));
		assertArrayEquals(text, jobs.get(0));
	}

	@Test
	public void printsTextInItsCharset() throws Exception {
		String text = "Işık, çağ, şüphe";
		NetPrint np = new NetPrint();
		np.setDocument(text, "windows-1254");
		assertArrayEquals(text.getBytes("windows-1254"), printed("A", 1, np::print).get(0));
		// A null charset is expected to fall back to UTF-8.
		np.setDocument(text, null);
		assertArrayEquals(text.getBytes("utf-8"), printed("A", 1, np::print).get(0));
	}

	@Test
	public void printsDecodedBase64Raw() throws Exception {
		// The data holds a zero and a byte above 0x7f, so the comparison catches any text
		// conversion on the way.
		byte[] data = { 27, 64, 0, (byte) 0xff, 'a', 10 };
		NetPrint np = new NetPrint();
		// "BASE64" here and "base64" in printsJpegPagesInOrder expect the encoding name to be
		// matched without regard to case.
		np.setDocument(new String(Base64.encode(data)), "BASE64", NetPrint.PRINTING_TYPE_RAW);
		assertArrayEquals(data, printed("A", 1, np::print).get(0));
	}

	@Test
	public void listsThePrintersWithTheDefaultFlagged() {
		String list = new NetPrint().getPrinterList();
		// The list is checked as text, not parsed: a bracketed array of {name:'…', def:…} entries
		// with A as the default.
		assertTrue(list, list.startsWith("[{") && list.endsWith("}]"));
		assertTrue(list, list.contains("{name:'A', def:true}"));
		assertTrue(list, list.contains("{name:'B', def:false}"));
	}

	@Test
	public void printsTheLineCounterPageToTheChosenPrinter() throws Exception {
		List<String> names = new ArrayList<String>();
		// setPrinter takes an index, so B's position is found in the same lookup order.
		for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null))
			names.add(s.getName());
		NetPrint np = new NetPrint();
		np.setPrinter(names.indexOf("B"));
		int before = jobs("B").size();
		ByteArrayOutputStream echo = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// printLineCounterTest also echoes the page, so System.out is captured in a UTF-8 buffer;
		// the finally block restores it so a failure doesn't leave later tests writing into the
		// buffer.
		System.setOut(new PrintStream(echo, true, "utf-8"));
		try {
			// No button is pressed here, so this call is expected to print straight to the chosen
			// printer.
			np.printLineCounterTest();
		} finally {
			System.setOut(out);
		}
		List<byte[]> jobs = received("B", before, 1);
		assertArrayEquals(lineCounterPage(), jobs.get(0));
		assertTrue(echo.toString("utf-8").contains(new String(lineCounterPage(), US_ASCII)));
	}

	@Test
	public void printsTheLineCounterPageThroughTheDialog() throws Exception {
		NetPrint np = new NetPrint();
		np.setDocument("kept", null);
		assertArrayEquals(lineCounterPage(), printed("A", 1, np::printLineCounterTestByRaw).get(0));
		// The stored document must survive the line-counter job.
		assertArrayEquals("kept".getBytes(US_ASCII), printed("A", 1, np::print).get(0));
	}

	@Test
	public void appletPrintsTheJpegFile() throws Exception {
		byte[] jpeg = jpeg(Color.RED);
		Files.write(new File("c:\\a.jpg").toPath(), jpeg);
		List<byte[]> jobs = printed("A", 1, () -> TestPrintingApplet.main(new String[] { "graph" }));
		assertArrayEquals(jpeg, jobs.get(0));
	}

	@Test
	public void printsJpegPagesInOrder() throws Exception {
		byte[] first = jpeg(Color.RED), second = jpeg(Color.BLUE);
		NetPrint np = new NetPrint();
		np.setDocument("%%%" + new String(Base64.encode(first)) + "%%%" + new String(Base64.encode(second)),
				"base64", NetPrint.PRINTING_TYPE_GRAP);
		List<byte[]> jobs = printed("A", 2, np::print);
		assertArrayEquals(first, jobs.get(0));
		assertArrayEquals(second, jobs.get(1));
	}

	@Test
	public void printsJpegBytes() throws Exception {
		byte[] jpeg = jpeg(Color.GREEN);
		NetPrint np = new NetPrint();
		np.setData(jpeg);
		assertArrayEquals(jpeg, printed("A", 1, np::print).get(0));
	}

	@Test
	public void printsTheLineCounterPageAsAnImage() throws Exception {
		NetPrint np = new NetPrint();
		np.setData(jpeg(Color.GREEN));
		byte[] jpeg = printed("A", 1, np::printLineCounterTestByGraph).get(0);
		assertArrayEquals(jpeg(Color.GREEN), printed("A", 1, np::print).get(0));
		BufferedImage page = ImageIO.read(new ByteArrayInputStream(jpeg));
		int lines = 0;
		boolean inked = false;
		// Each run of consecutive rows holding any dark pixel (blue channel below 128) counts as
		// one printed line.
		for (int y = 0; y < page.getHeight(); y++) {
			boolean row = false;
			for (int x = 0; x < page.getWidth(); x++)
				row |= (page.getRGB(x, y) & 0xff) < 128;
			if (row && !inked)
				lines++;
			inked = row;
		}
		assertEquals(66, lines);
	}

	@Test
	public void followsTheStateThroughCancelErrorAndPrintingAgain() throws Exception {
		NetPrint np = new NetPrint();
		np.setDocument("cancelled", null);
		assertEquals(NetPrint.PRINTING_STATE_READY, np.getState());
		int before = jobs("A").size();
		np.print();
		// Looking up Cancel first means the state is read while the dialog is still open.
		JButton cancel = button("Cancel", 20);
		assertEquals(NetPrint.PRINTING_STATE_PRINTING, np.getState());
		// doClick runs on the event dispatch thread, where Swing components must be touched.
		SwingUtilities.invokeAndWait(cancel::doClick);
		waitWhilePrinting(np);
		assertEquals(NetPrint.PRINTING_STATE_READY, np.getState());
		// A cancelled job must leave no file in the queue.
		assertEquals(before, jobs("A").size());

		// With null data, pressing Print is expected to end in the error state.
		np.setData(null);
		np.print();
		press("Print");
		waitWhilePrinting(np);
		assertEquals(NetPrint.PRINTING_STATE_ERROR, np.getState());

		// A new document after an error must print normally and go back to ready.
		np.setDocument("printed again", null);
		assertArrayEquals("printed again".getBytes(US_ASCII), printed("A", 1, np::print).get(0));
		waitWhilePrinting(np);
		assertEquals(NetPrint.PRINTING_STATE_READY, np.getState());
	}

	@Test
	public void unknownEncodingLeavesNothingToPrint() throws Exception {
		NetPrint np = new NetPrint();
		np.setDocument("previous", null);
		// An unknown charset is expected to drop the earlier document too, since no dialog opens
		// at all.
		np.setDocument("next", "no-such-charset");
		np.print();
		assertNull(button("Print", 2));
	}

	@Test
	public void appletWithoutItsFilePrintsNothing() throws Exception {
		// This removes the file that appletPrintsTheTextFileRaw writes.
		new File("c:\\a.txt").delete();
		TestPrintingApplet.main(new String[0]);
		assertNull(button("Print", 2));
	}

	static byte[] jpeg(Color color) throws Exception {
		// A black 40x30 image with one coloured pixel; different colours give different bytes, so
		// page order and identity can be told apart.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		image.setRGB(5, 5, color.getRGB());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	static byte[] lineCounterPage() {
		// Row offsets run 0 to 39 and each row is 80 characters wide, so the last row reaches
		// index 118; three copies of guide cover that if guide is at least 40 characters long.
		String guide = NetPrint.guide + NetPrint.guide + NetPrint.guide;
		// The page opens with a fixed three-character control prefix before its rows.
		StringBuilder page = new StringBuilder("\u001b@\u0012");
		for (int y = 0; y < 66; y++)
			page.append(guide, y % 40, y % 40 + 80).append("\r\n");
		return page.toString().getBytes(US_ASCII);
	}

	/** Runs job on a thread of its own, presses Print in the dialog it opens and returns the count jobs the queue gets. */
	static List<byte[]> printed(String queue, int count, Runnable job) throws Exception {
		int before = jobs(queue).size();
		new Thread(job).start();
		press("Print");
		return received(queue, before, count);
	}

	static void press(String text) throws Exception {
		JButton b = button(text, 20);
		assertNotNull("no dialog with " + text, b);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/** Waits up to seconds for a showing dialog's button, or returns null. */
	static JButton button(String text, int seconds) throws Exception {
		// The loop polls every 100 ms for seconds×10 rounds, and the sleep sits in the update
		// clause, so the first scan runs at once.
		for (int i = 0; i < seconds * 10; i++, Thread.sleep(100)) {
			for (Window w : Window.getWindows()) {
				// Only showing windows are searched, since closed dialogs from earlier tests can
				// still be listed.
				JButton b = w.isShowing() ? find(w, text) : null;
				if (b != null)
					return b;
			}
		}
		return null;
	}

	static void waitWhilePrinting(NetPrint np) throws Exception {
		// This gives up after 30 seconds without failing, leaving the caller's state assertion to
		// report a stuck job.
		for (int i = 0; i < 300 && np.getState().equals(NetPrint.PRINTING_STATE_PRINTING); i++)
			Thread.sleep(100);
	}

	static JButton find(Container c, String text) {
		for (Component k : c.getComponents()) {
			// The search is depth-first and returns the first button whose text matches exactly.
			if (k instanceof JButton && text.equals(((JButton) k).getText()))
				return (JButton) k;
			JButton b = k instanceof Container ? find((Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/** Waits for the queue's stand-in to hold count jobs more than before, and returns those. */
	static List<byte[]> received(String queue, int before, int count) throws Exception {
		// The wait lasts up to 30 seconds; the equality check after it also fails if more jobs
		// arrived than expected.
		for (int i = 0; i < 300 && jobs(queue).size() < before + count; i++)
			Thread.sleep(100);
		List<File> files = jobs(queue);
		assertEquals(before + count, files.size());
		List<byte[]> jobs = new ArrayList<byte[]>();
		for (File f : files.subList(before, files.size()))
			jobs.add(Files.readAllBytes(f.toPath()));
		return jobs;
	}

	static List<File> jobs(String queue) {
		// A missing directory makes listFiles return null, which is treated as an empty list; only
		// .job files count.
		File[] files = new File("/tmp/netprint-jobs", queue).listFiles((d, name) -> name.endsWith(".job"));
		List<File> jobs = new ArrayList<File>(files == null ? List.of() : Arrays.asList(files));
		// Natural File order sorts by path name, which the before-based slice in received depends
		// on.
		jobs.sort(null);
		return jobs;
	}
}
