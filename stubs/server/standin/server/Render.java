/*
 * Part of the stand-in server (see StandInServer): the plain stand-ins for what the real server
 * renders. A page image is a white page with the document's text lines (text and office files)
 * and its page number, or a PDF's page drawn by PDFBox; an image is scaled; a "converted" PDF is
 * a simple PDF of the file's text; icons are plain pictures; a QR code encodes its text (zxing).
 * It also reads a document's text and a video's container.
 */
package standin.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

final class Render {

	static final int LINES_PER_PAGE = 40;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	static {
		System.setProperty("java.awt.headless", "true");
	}

	private Render() {
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A page of width w (height 1.41 w): the lines of that page, and "page / pages" below. */
	static byte[] page(String title, List<String> lines, int page, int pages, int w) throws IOException {
		int h = w * 141 / 100;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(0x90a4ae));
		g.drawRect(0, 0, w - 1, h - 1);
		int line = Math.max(2, h / (LINES_PER_PAGE + 8));
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, line));
		g.setColor(new Color(0x1565c0));
		g.drawString(title, w / 20, line * 2);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, line));
		g.setColor(Color.BLACK);
		int first = (page - 1) * LINES_PER_PAGE;
		for (int i = first; i < Math.min(lines.size(), first + LINES_PER_PAGE); i++) {
			g.drawString(lines.get(i), w / 20, line * (4 + i - first));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, w / 8)));
		g.setColor(new Color(0x607d8b));
		String label = page + " / " + pages;
		g.drawString(label, (w - g.getFontMetrics().stringWidth(label)) / 2, h - h / 10);
		g.dispose();
		return png(img);
	}

	/** Page n of a PDF drawn by PDFBox at width w. */
	static byte[] pdfPage(File f, int page, int w) throws IOException {
		PDDocument pdf = Loader.loadPDF(f);
		try {
			PDPage p = pdf.getPage(page - 1);
			float width = p.getRotation() % 180 == 0 ? p.getCropBox().getWidth() : p.getCropBox().getHeight();
			return png(new PDFRenderer(pdf).renderImage(page - 1, w / width));
		} finally {
			pdf.close();
		}
	}

	/** The image scaled to width (never up), or null when the JDK cannot read it. */
	static byte[] scaled(File f, int width) throws IOException {
		BufferedImage src = ImageIO.read(f);
		if (src == null) {
			return null;
		}
		int w = Math.min(width, src.getWidth());
		int h = Math.max(1, src.getHeight() * w / src.getWidth());
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return png(img);
	}

	/** A solid tile in a colour of its own with the name's first letter. */
	static byte[] icon(String name) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.7f));
		g.fillRect(0, 0, 48, 48);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
		String letter = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
		g.drawString(letter, (48 - g.getFontMetrics().stringWidth(letter)) / 2, 36);
		g.dispose();
		return png(img);
	}

	/** The text as a QR code (zxing), size pixels square. */
	static byte[] qr(String text, int size) throws IOException {
		BitMatrix bits;
		try {
			bits = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		} catch (WriterException e) {
			throw new IOException(e);
		}
		BufferedImage img = new BufferedImage(bits.getWidth(), bits.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < bits.getHeight(); y++) {
			for (int x = 0; x < bits.getWidth(); x++) {
				img.setRGB(x, y, bits.get(x, y) ? 0 : 0xffffff);
			}
		}
		return png(img);
	}

	// documents //////////////////////////////////////////////////////////////////////////////////

	/** The text of a text or office file, one entry a line; empty for other files. */
	static List<String> text(File f, String mime) throws IOException {
		List<String> lines = new ArrayList<String>();
		String all;
		if (mime.startsWith("text/")) {
			all = new String(Files.readAllBytes(f.toPath()), UTF8);
		} else if (mime.contains("officedocument")) {
			StringBuilder sb = new StringBuilder();
			ZipInputStream zip = new ZipInputStream(new FileInputStream(f));
			try {
				ZipEntry e;
				while ((e = zip.getNextEntry()) != null) {
					String n = e.getName();
					if (n.equals("word/document.xml") || n.equals("xl/sharedStrings.xml")
							|| n.matches("ppt/slides/slide\\d+\\.xml")) {
						sb.append(xmlText(new String(readAll(zip), UTF8)));
					}
				}
			} finally {
				zip.close();
			}
			all = sb.toString();
		} else {
			return lines;
		}
		for (String l : all.trim().split("\r?\n")) {
			// long lines are wrapped so that they fit the page
			while (l.length() > 60) {
				lines.add(l.substring(0, 60));
				l = l.substring(60);
			}
			lines.add(l);
		}
		return lines;
	}

	private static String xmlText(String xml) {
		String s = xml.replaceAll("</(w:p|a:p|si)>", "\n").replaceAll("<[^>]*>", "");
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Number of pages of a PDF, as PDFBox reads it (page objects may be in compressed object streams). */
	static int pdfPages(File f) throws IOException {
		PDDocument pdf = Loader.loadPDF(f);
		try {
			return pdf.getNumberOfPages();
		} finally {
			pdf.close();
		}
	}

	/** A PDF with the title and the lines in Helvetica, LINES_PER_PAGE lines a page. */
	static byte[] pdf(String title, List<String> lines) throws IOException {
		int pages = Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
		List<String> objs = new ArrayList<String>();
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < pages; p++) {
			kids.append(4 + 2 * p).append(" 0 R ");
		}
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		for (int p = 0; p < pages; p++) {
			StringBuilder s = new StringBuilder("BT /F1 14 Tf 50 800 Td (" + pdfText(title) + ") Tj /F1 11 Tf 0 -28 Td 14 TL");
			for (int i = p * LINES_PER_PAGE; i < Math.min(lines.size(), (p + 1) * LINES_PER_PAGE); i++) {
				s.append(" (").append(pdfText(lines.get(i))).append(") Tj T*");
			}
			s.append(" ET");
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * p) + " 0 R >>");
			objs.add("<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream");
		}
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < objs.size(); i++) {
			offsets.add(out.length());
			out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		int xref = out.length();
		out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
		for (int o : offsets) {
			out.append(String.format("%010d 00000 n \n", o));
		}
		out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		return out.toString().getBytes("ISO-8859-1");
	}

	private static String pdfText(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '(' || c == ')' || c == '\\') {
				sb.append('\\').append(c);
			} else {
				sb.append(c >= 32 && c < 256 ? c : '?');
			}
		}
		return sb.toString();
	}

	/** The video container from the file's first bytes (mp4, webm, avi, ogg), or null. */
	static String videoContainer(File f) throws IOException {
		byte[] b = new byte[12];
		InputStream in = new FileInputStream(f);
		int n;
		try {
			n = in.read(b);
		} finally {
			in.close();
		}
		String s = n < 12 ? "" : new String(b, "ISO-8859-1");
		if (s.startsWith("ftyp", 4)) {
			return "mp4";
		} else if ((b[0] & 0xff) == 0x1a && (b[1] & 0xff) == 0x45 && (b[2] & 0xff) == 0xdf && (b[3] & 0xff) == 0xa3) {
			return "webm";
		} else if (s.startsWith("RIFF") && s.startsWith("AVI", 8)) {
			return "avi";
		} else if (s.startsWith("OggS")) {
			return "ogg";
		} else if (s.startsWith("ID3") || ((b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0)) {
			return "mp3";
		}
		return null;
	}
}
