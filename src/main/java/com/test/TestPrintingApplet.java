/*
 * Reads a file from a fixed path, Base64-encodes it and passes it to NetPrint as a graph or raw
 * document, chosen by the first argument, then starts printing on NetPrint's background thread.
 */
package com.test;

import com.cyrotra.print.Base64;
import com.cyrotra.print.NetPrint;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TestPrintingApplet {
	public static void main(String args[]) {
		if (args.length > 0 && args[0].equals("graph"))
			TestGrapPrinting();
		else
			TestRawPrinting();
	}

	static void TestGrapPrinting() {
		NetPrint np = new NetPrint();
		try {
			File imgFile = new File("c:\\a.jpg");
			// The whole file is read into one array sized from its length.
			byte[] imgDataBa = new byte[(int) imgFile.length()];
			DataInputStream dis = new DataInputStream(new FileInputStream(
					imgFile));
			try (dis) {
				dis.readFully(imgDataBa);
				String data = new String(Base64.encode(imgDataBa));
				// break/page splitter
				boolean pageData = false;
				String pageSplitter = "###";
				// With pageData true, the same image is printed as three pages; otherwise one
				// page.
				if (pageData) {
					String pagedFile = pageSplitter + data + pageSplitter
							+ data + pageSplitter + data;
					np.setDocument(pagedFile, "base64", NetPrint.PRINTING_TYPE_GRAP);
				} else {
					// setDocument takes the first three characters as the separator and skips the
					// text before it, so a single page still needs the prefix.
					data = pageSplitter + data;
					np.setDocument(data, "base64", NetPrint.PRINTING_TYPE_GRAP);
				}
				np.print();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException ffne) {
			ffne.printStackTrace();
		}
	}

	static void TestRawPrinting() {
		NetPrint np = new NetPrint();
		try {
			File textFile = new File("c:\\a.txt");
			byte[] textDataBa = new byte[(int) textFile.length()];
			DataInputStream dis = new DataInputStream(new FileInputStream(
					textFile));
			try (dis) {
				dis.readFully(textDataBa);
				String data = new String(Base64.encode(textDataBa));
				// With raw type, the Base64 text is decoded back into the file's original bytes.
				np.setDocument(data, "base64", NetPrint.PRINTING_TYPE_RAW);
				np.print();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException ffne) {
			ffne.printStackTrace();
		}
	}
}
