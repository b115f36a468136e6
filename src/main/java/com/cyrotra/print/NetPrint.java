/*
 * Holds one print job and runs it on a background thread, sending either a raw byte document or a
 * list of JPEG pages to a printer picked in the system print dialog. Callers first load content
 * with setDocument or setData, which set the printing type and fill rawDocument or graphFileList,
 * then call print(), which starts run() on a new thread. run() moves state from ready or error to
 * printing and back to ready or error, which getState reports to other threads. The
 * printLineCounterTest methods build a fixed 66-line, 80-column grid of characters and print it
 * raw or as an image.
 */
package com.cyrotra.print;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

public class NetPrint implements Runnable {
	
	/**
	 * Forty characters; the test grids cycle through it to fill each line.
	 */
	public static final String guide = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ#$+@";

	public static final String PRINTING_TYPE_RAW = "raw";
	public static final String PRINTING_TYPE_GRAP = "graph";

	public static final String PRINTING_STATE_READY = "ready";
	public static final String PRINTING_STATE_PRINTING = "printing";
	public static final String PRINTING_STATE_ERROR = "error";

	@Override
	public void run() {
		// A job runs unless one is printing, so after an error the next run prints again. The check
		// and the change to printing are one step, so two quick calls start one job.
		boolean start;
		synchronized (this) {
			start = !state.equals(PRINTING_STATE_PRINTING);
			if (start)
				setState(PRINTING_STATE_PRINTING);
		}
		if (start) {
			try {
				// A graph job with an empty list prints nothing but still ends in ready.
				// printGraph and printRawData catch their own print failures and log them, so
				// those still end in ready; error is set when an exception escapes, such as
				// HeadlessException from printDialog when no display is available.
				if (printType.equals(PRINTING_TYPE_GRAP) && graphFileList != null) {
					if (graphFileList.size() > 0) {
						printGraph();
					}
				} else {
					if (printType.equals(PRINTING_TYPE_RAW) && rawDocument != null) {
						printRawData();
					}
				}
				setState(PRINTING_STATE_READY);
			} catch (Exception e) {
				setState(PRINTING_STATE_ERROR);
				e.printStackTrace();
			}
		}
	}

	public void print() {
		// Since && binds tighter than ||, this is (raw and rawDocument set) or (graph and
		// non-empty list), the same test run() applies, so a thread is started only when there is
		// something to print.
		if (printType.equals(PRINTING_TYPE_RAW) && rawDocument != null
				|| printType.equals(PRINTING_TYPE_GRAP)
				&& graphFileList != null && graphFileList.size() > 0) {
			(new Thread(this)).start();
		}
	}

	@Deprecated
	private void print(byte[] raw) throws Exception {
		PrintService ps = null;
		// printerIndex is used by this method alone; -1 selects the default service, any other
		// value indexes the array of all services.
		if (printerIndex == -1) {
			ps = PrintServiceLookup.lookupDefaultPrintService();
		} else {
			PrintService[] services = PrintServiceLookup.lookupPrintServices(
					null, null);
			ps = services[printerIndex];
		}
		System.out.println("Printing to " + ps.getName());
		Doc doc = new SimpleDoc(raw, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
		PrintRequestAttributeSet reqAttr = new HashPrintRequestAttributeSet();
		reqAttr.add(new JobName("NetLite Basım", Locale.getDefault()));
		DocPrintJob pj = ps.createPrintJob();
		pj.addPrintJobListener(new PrintJobListener() {
			@Override
			public void printDataTransferCompleted(PrintJobEvent pje) {
			}

			@Override
			public void printJobCompleted(PrintJobEvent pje) {
			}

			@Override
			public void printJobFailed(PrintJobEvent pje) {
			}

			@Override
			public void printJobCanceled(PrintJobEvent pje) {
			}

			@Override
			public void printJobNoMoreEvents(PrintJobEvent pje) {
			}

			@Override
			public void printJobRequiresAttention(PrintJobEvent pje) {
			}
		});
		pj.print(doc, reqAttr);
	}

	private void printGraph() {
		PrinterJob pjob = PrinterJob.getPrinterJob();
		// One dialog covers all pages; if it is cancelled, nothing is printed.
		if (pjob.printDialog()) {
			PrintService myPrinter = pjob.getPrintService();
			for (int i = 0; i < graphFileList.size(); i++) {
				byte[] raw = graphFileList.get(i);
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						raw);
				DocFlavor streamFormat = DocFlavor.INPUT_STREAM.JPEG;
				Doc doc = new SimpleDoc(inputStream, streamFormat, null);
				PrintRequestAttributeSet reqAttr = new HashPrintRequestAttributeSet();
				reqAttr.add(new JobName("NetLite Basım", Locale.getDefault()));
				// Every page is a separate job whose printable area starts 11 mm from the left
				// edge and is 199 mm wide, so it ends at 210 mm, and runs 297 mm down.
				reqAttr.add(new MediaPrintableArea(11, 0, 199, 297,
						MediaPrintableArea.MM));
				if (myPrinter != null) {
					DocPrintJob job = myPrinter.createPrintJob();
					// A failed page is logged and the loop goes on with the next one.
					try {
						job.print(doc, reqAttr);
					} catch (Exception pe) {
						pe.printStackTrace();
					}
				}
			}
		}
	}

	private void printRawData() {
		byte[] raw = rawDocument;
		PrinterJob pjob = PrinterJob.getPrinterJob();
		if (pjob.printDialog()) {
			PrintService ps = pjob.getPrintService();
			if (ps != null) {
				// AUTOSENSE leaves the service to detect the format of the bytes.
				Doc doc = new SimpleDoc(raw, DocFlavor.BYTE_ARRAY.AUTOSENSE,
						null);
				PrintRequestAttributeSet reqAttr = new HashPrintRequestAttributeSet();
				reqAttr.add(new JobName("NetLite Basım", Locale.getDefault()));
				DocPrintJob pj = ps.createPrintJob();
				try {
					pj.print(doc, reqAttr);
				} catch (PrintException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Replaces any earlier pages with this single image and switches to graph type; rawDocument is
	 * left as it was.
	 */
	public void setData(byte[] data) {
		setPrintingType(PRINTING_TYPE_GRAP);
		graphFileList = new ArrayList<byte[]>();
		graphFileList.add(data);
	}

	public void setDocument(String document, String encoding) {
		setDocument(document, encoding, PRINTING_TYPE_RAW);
	}

	/**
	 * The printing type is set before decoding, even if decoding later fails.
	 */
	public void setDocument(String document, String encoding, String printingType) {
		setPrintingType(printingType);
		this.document = document;
		if (encoding == null)
			encoding = "utf-8";
		encoding = encoding.toLowerCase(Locale.ENGLISH);
		if (encoding.equals("base64")) {
			// Any type other than raw splits the text into pages. The document must have at least
			// three characters and begin with the separator, so files[0] is the empty text before
			// it and the loop starts at 1. For example, "###AAA###BBB" splits into "", "AAA" and
			// "BBB", giving two pages. String.split drops trailing empty pieces, so a trailing
			// separator adds no page.
			if (!printingType.equals(PRINTING_TYPE_RAW)) {
				// the first three characters are the page separator
				String splitter = document.substring(0, 3);
				String[] files = document.split(Pattern.quote(splitter));
				graphFileList = new ArrayList<byte[]>();
				for (int i = 1; i < files.length; i++) {
					graphFileList.add(Base64.decode(files[i]));
				}
			} else {
				rawDocument = Base64.decode(document);
			}
		} else {
			try {
				// For an unsupported encoding the exception is logged and nothing is left to print.
				rawDocument = document.getBytes(encoding);
			} catch (Exception e) {
				rawDocument = null;
				e.printStackTrace();
			}
		}
	}

	public String getDocument() {
		return document;
	}

	public String getState() {
		return state;
	}

	private void setState(String state) {
		this.state = state;
	}

	public String getPrintingType() {
		return printType;
	}

	private void setPrintingType(String printingType) {
		this.printType = printingType;
	}

	/**
	 * Returns text of the form [{name:'A', def:true},{name:'B', def:false}]; def is true when the
	 * service is the same object the default lookup returns.
	 */
	public String getPrinterList() {
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null,
				null);
		StringBuffer result = new StringBuffer();

		for (PrintService s : services) {
			if (result.length() > 0)
				result.append(",");
			result.append("{name:'").append(s.getName()).append("', def:");
			if (s == PrintServiceLookup.lookupDefaultPrintService()) {
				result.append("true");
			} else {
				result.append("false");
			}
			result.append("}");
		}
		return "[" + result.toString() + "]";
	}

	public void setPrinter(int index) {
		this.printerIndex = index;
	}

	public int getPrinter() {
		return printerIndex;
	}

	/**
	 * -1 means the default printer; see print(byte[]).
	 */
	int printerIndex = -1;
	String document;
	byte[] rawDocument;
	ArrayList<byte[]> graphFileList;
	/**
	 * volatile because the job thread writes it while other threads read it through getState.
	 */
	volatile String state = PRINTING_STATE_READY;
	String printType = PRINTING_TYPE_RAW;

	public void printLineCounterTest() {
		String str = "" + ((char) 27) + ((char) 64) + ((char) 18);
		// Each of the 66 lines starts one character further along guide and wraps around it. For y
		// = 1: line is "1", then 38 characters up to "@", then all 40, then "0", making 80.
		for (int y = 0; y < 66; y++) {
			int x = y % guide.length();
			String line = guide.substring(x, x + 1);
			x = (x + 1) % guide.length();
			while (line.length() < 80) {
				int w = Math.min(guide.length() - x, 80 - line.length());
				line += guide.substring(x, x + w);
				x = (x + w) % guide.length();
			}
			// Each line ends with carriage return and line feed.
			str += line + (char) 13 + (char) 10;
		}
		try {
			// Goes through the deprecated print(byte[]), so the printer comes from printerIndex,
			// not from a dialog.
			print(str.getBytes("utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(str);
	}

	public void printLineCounterTestByRaw() {
		String str = "" + ((char) 27) + ((char) 64) + ((char) 18);
		for (int y = 0; y < 66; y++) {
			int x = y % guide.length();
			String line = guide.substring(x, x + 1);
			x = (x + 1) % guide.length();
			while (line.length() < 80) {
				int w = Math.min(guide.length() - x, 80 - line.length());
				line += guide.substring(x, x + w);
				x = (x + w) % guide.length();
			}
			str += line + (char) 13 + (char) 10;
		}
		// The old document is put back after printing, whether or not encoding succeeded.
		byte[] previous = rawDocument;
		try {
			rawDocument = str.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Runs on the calling thread and leaves state and the document unchanged.
		printRawData();
		rawDocument = previous;
		System.out.println(str);
	}

	public void printLineCounterTestByGraph() {
		String str = "" + ((char) 27) + ((char) 64) + ((char) 18);
		for (int y = 0; y < 66; y++) {
			int x = y % guide.length();
			String line = guide.substring(x, x + 1);
			x = (x + 1) % guide.length();
			while (line.length() < 80) {
				int w = Math.min(guide.length() - x, 80 - line.length());
				line += guide.substring(x, x + w);
				x = (x + w) % guide.length();
			}
			str += line + (char) 13 + (char) 10;
		}
		// The printer codes at the start are for raw printers; only the lines are drawn.
		String[] lines = str.substring(3).split("\r\n");
		Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
		FontMetrics metrics = new Canvas().getFontMetrics(font);
		// A 20-pixel margin on each side: the width is the first line plus 40 pixels, and the
		// height is all lines plus 40 pixels.
		BufferedImage page = new BufferedImage(metrics.stringWidth(lines[0]) + 40,
				metrics.getHeight() * lines.length + 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, page.getWidth(), page.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(font);
		for (int i = 0; i < lines.length; i++) {
			// drawString takes the baseline, so the ascent is added to put the top of line i at 20
			// + i times the line height.
			g.drawString(lines[i], 20, 20 + metrics.getAscent() + i * metrics.getHeight());
		}
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		try {
			ImageIO.write(page, "jpg", jpeg);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The test image replaces the pages only for this call; printGraph runs on the calling
		// thread and the earlier list is put back afterwards.
		ArrayList<byte[]> previous = graphFileList;
		graphFileList = new ArrayList<byte[]>();
		graphFileList.add(jpeg.toByteArray());
		printGraph();
		graphFileList = previous;
		System.out.println(str);
	}

}
