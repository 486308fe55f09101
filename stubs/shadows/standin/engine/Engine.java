/*
 * Stand-in for the native document engine (a C/Qt renderer and editor that cannot be had here),
 * run through the Robolectric shadows of this package. It keeps one document as plain text: a
 * .txt file as it is, the text runs of a .docx or .pptx, the cells of a .xlsx one a line. It reads
 * and writes files through TGVFile as the real engine does, answers through the project's own
 * fire* callbacks, lays out 40 lines a page and draws the current page into TGVDisplay's screen
 * (and a printed page into ShadowTGVPrint's).
 * Only a plain-text document is edited and saved; office formats are shown, not laid out.
 */
package standin.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.renvaren.tgv.lib.TGVCommand;
import com.renvaren.tgv.lib.TGVFile;
import com.renvaren.tgv.lib.TGVInstanceManager;
import com.renvaren.tgv.lib.TGVKey;
import com.renvaren.tgv.lib.app.TGVApp;
import com.renvaren.tgv.lib.app.TGVAppCharSet;
import com.renvaren.tgv.lib.app.TGVAppLoadedFlags;
import com.renvaren.tgv.lib.app.TGVAppLoadedStatus;
import com.renvaren.tgv.lib.app.TGVAppShutdownType;
import com.renvaren.tgv.lib.config.TGVConfig;
import com.renvaren.tgv.lib.control.TGVControl;
import com.renvaren.tgv.lib.control.TGVControlState;
import com.renvaren.tgv.lib.print.TGVPrint;
import com.renvaren.tgv.lib.request.ExcelFormulaCategory;
import com.renvaren.tgv.lib.request.TGVRequest;
import com.renvaren.tgv.lib.request.TGVRequestExcelCellCategory;
import com.renvaren.tgv.lib.request.TGVRequestResultType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.util.ReflectionHelpers;

final class Engine {

	static final int LINES_PER_PAGE = 40;
	private static final int ZOOM_100 = 65536;
	/** SecureFSSample's open modes: 0 read only, 2 create for reading and writing. */
	private static final int READ = 0, WRITE = 2;
	private static final ExcelFormulaCategory[] FORMULAS = {
			new ExcelFormulaCategory("Math", new String[] { "SUM()", "ROUND()" },
					new String[] { "Adds its arguments", "Rounds a number to a number of digits" }),
			new ExcelFormulaCategory("Statistical", new String[] { "AVERAGE()", "MAX()", "MIN()" },
					new String[] { "Average of its arguments", "Largest of its arguments", "Smallest of its arguments" }) };

	static final Map<String, Object> config = new HashMap<String, Object>();
	private static Bitmap screen;
	private static View display;
	private static TGVApp app;
	private static TGVFile file;
	private static String path;
	private static boolean plainText;
	private static StringBuilder text;
	private static int caret;
	private static int page;
	private static int pages;
	private static String search = "";
	private static int cellLine = -1;

	private Engine() {
	}

	static void reset() {
		config.clear();
		screen = null;
		display = null;
		app = null;
		text = null;
		for (Class<?> singleton : new Class<?>[] { TGVApp.class, TGVControl.class, TGVConfig.class, TGVRequest.class,
				TGVPrint.class }) {
			((TGVInstanceManager<?>) ReflectionHelpers.getStaticField(singleton, "instanceManager")).removeInstance();
		}
	}

	static void setScreen(View view, Bitmap bitmap) {
		display = view;
		screen = bitmap;
		draw();
	}

	/** Opens the document; 0 when it can't be read or its format is not known. */
	static int start(TGVApp tgvApp, String filePath) {
		Context context = ReflectionHelpers.getField(tgvApp, "appContext");
		app = tgvApp;
		file = new TGVFile(context);
		path = filePath;
		String lower = filePath.toLowerCase(Locale.ROOT);
		String content;
		try {
			content = toText(load(), lower);
		} catch (Exception e) {
			content = null;
		}
		if (content == null) {
			return 0;
		}
		plainText = lower.endsWith(".txt");
		text = new StringBuilder(content);
		caret = 0;
		page = 0;
		pages = 0;
		String name = new File(filePath).getName();
		// Every open reports the same fixed load details, a fully loaded UTF-8 document with no
		// flags, whatever the file holds, and then a fixed zoom that nothing here ever changes.
		call(app, "fireInitCompleteEvent", 1, 0);
		call(app, "fireDocumentLoadedEvent", TGVAppLoadedStatus.FULLY_LOADED.toInt(), 0, false, false, false, 200,
				TGVAppCharSet.UTF_8.toInt(), TGVAppLoadedFlags.NONE.toInt());
		call(app, "fireTitleInfoEvent", name);
		changed();
		call(app, "fireDocumentOnScreenEvent", name);
		call(app, "fireInlineTextEntryEvent", editable(), editable(), false);
		call(TGVControl.getInstance(), "fireZoomEvent", (long) ZOOM_100, 4L * ZOOM_100, ZOOM_100 / 4L,
				TGVControlState.END.toInt());
		return 1;
	}

	static int close() {
		if (app != null) {
			call(app, "fireDocumentClosedEvent");
		}
		text = null;
		return 1;
	}

	static int key(int key) {
		if (text == null) {
			return 0;
		}
		// Only the keys below act; any other key at or above 0xE000 still gets 1 but does nothing.
		if (key == TGVKey.BACK.getValue()) {
			call(app, "fireRequestShutdownEvent", TGVAppShutdownType.EXIT.toInt());
		} else if (key == TGVCommand.SAVE.getValue()) {
			save();
		} else if (key == TGVCommand.SEARCH.getValue()) {
			call(TGVRequest.getInstance(), "fireRequestStringEvent", "Find", search, 0, false, false);
		} else if (key == TGVKey.DED_SELECT.getValue()) {
			requestCellEdit();
		} else if (key == TGVKey.LEFT.getValue()) {
			moveCaret(caret - 1);
		} else if (key == TGVKey.RIGHT.getValue()) {
			moveCaret(caret + 1);
		} else if (key == TGVKey.UP.getValue()) {
			int lineStart = lineStart(caret);
			moveCaret(lineStart == 0 ? 0 : lineStart(lineStart - 1));
		} else if (key == TGVKey.DOWN.getValue()) {
			int lineEnd = text.indexOf("\n", caret);
			moveCaret(lineEnd < 0 ? caret : lineEnd + 1);
		} else if (key == TGVKey.BACKSPACE.getValue()) {
			type("\b");
		} else if (key < 0xE000) {
			type(String.valueOf((char) key));
		}
		return 1;
	}

	/** Typed text goes in at the caret; '\b' deletes the character before it. */
	static int type(String typed) {
		// Typing is refused with 0 unless the config holds the Integer 1 under
		// RenvarenConfig_docEditable, as ShadowTGVConfig.nativeSetInt stores it; a String stored
		// there does not count.
		if (text == null || !plainText || !editable()) {
			return 0;
		}
		for (char c : typed.toCharArray()) {
			if (c != '\b') {
				text.insert(caret++, c);
			} else if (caret > 0) {
				text.deleteCharAt(--caret);
			}
		}
		changed();
		return 1;
	}

	/** The answer to the "Find" request: the caret moves to the next match, from the start if need be. */
	static int stringAnswer(int result, String response) {
		if (text == null || result != TGVRequestResultType.ACCEPTED.toInt() || response == null || response.isEmpty()) {
			return 1;
		}
		search = response;
		int found = text.indexOf(response, caret + 1);
		if (found < 0) {
			found = text.indexOf(response);
		}
		if (found >= 0) {
			moveCaret(found);
		}
		return 1;
	}

	/** The answer to a cell edit: the new value replaces the cell's. */
	static int cellAnswer(int result, String response) {
		if (text != null && cellLine >= 0 && result == TGVRequestResultType.ACCEPTED.toInt() && response != null) {
			int valueStart = text.indexOf("\t", cellLine) + 1;
			int lineEnd = text.indexOf("\n", valueStart);
			text.replace(valueStart, lineEnd < 0 ? text.length() : lineEnd, response);
			changed();
		}
		cellLine = -1;
		return 1;
	}

	static void draw() {
		if (screen == null || text == null) {
			return;
		}
		paint(screen, page);
		display.postInvalidate();
	}

	/** Whether the open document has that page (from 1). */
	static boolean hasPage(int number) {
		return text != null && number >= 1 && number <= pages;
	}

	/** Paints a page (from 1) of the open document into the bitmap: its lines on white. */
	static void paint(Bitmap bitmap, int number) {
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		// Lines are never wrapped or measured: a page is just the next 40 lines, in a text size
		// taken from the bitmap's height, so a long line runs off the right edge.
		float lineHeight = bitmap.getHeight() / (float) (LINES_PER_PAGE + 1);
		paint.setTextSize(lineHeight * 0.8f);
		String[] lines = text.toString().split("\n", -1);
		for (int i = 0; i < LINES_PER_PAGE && (number - 1) * LINES_PER_PAGE + i < lines.length; i++) {
			canvas.drawText(lines[(number - 1) * LINES_PER_PAGE + i].replace('\t', ' '), lineHeight / 2,
					(i + 1) * lineHeight, paint);
		}
	}

	private static boolean editable() {
		return Integer.valueOf(1).equals(config.get("RenvarenConfig_docEditable"));
	}

	private static int lineStart(int offset) {
		return text.lastIndexOf("\n", offset - 1) + 1;
	}

	private static int lineOf(int offset) {
		int line = 0;
		for (int i = 0; i < offset; i++) {
			if (text.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}

	private static void moveCaret(int offset) {
		caret = Math.max(0, Math.min(offset, text.length()));
		changed();
	}

	/** Reports the caret's page and the page count when either changed, and redraws. */
	private static void changed() {
		int newPage = lineOf(caret) / LINES_PER_PAGE + 1;
		int newPages = lineOf(text.length()) / LINES_PER_PAGE + 1;
		if (newPage != page || newPages != pages) {
			page = newPage;
			pages = newPages;
			call(app, "firePagesChangedCallback", page, pages);
		}
		draw();
	}

	/** A spreadsheet's line is "cell ref TAB value"; the request edits the cell at the caret. */
	private static void requestCellEdit() {
		int lineStart = lineStart(caret);
		int lineEnd = text.indexOf("\n", lineStart);
		String line = text.substring(lineStart, lineEnd < 0 ? text.length() : lineEnd);
		int tab = line.indexOf('\t');
		if (plainText || tab < 0) {
			return;
		}
		cellLine = lineStart;
		call(TGVRequest.getInstance(), "fireRequestExcelCellEditEvent", line.substring(0, tab), line.substring(tab + 1),
				0, false, TGVRequestExcelCellCategory.GENERAL.toInt(), FORMULAS);
	}

	private static void save() {
		// Without plain text and an Integer 1 under RenvarenConfig_allowSave, saving does nothing
		// and fires no callback, and a file that fails to open is passed over the same way.
		if (!plainText || !Integer.valueOf(1).equals(config.get("RenvarenConfig_allowSave"))) {
			return;
		}
		Object stream = call(file, "fileOpen", path, WRITE);
		if (stream != null) {
			byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
			call(file, "fileTruncate", stream, 0);
			call(file, "fileWrite", stream, bytes, bytes.length);
			call(file, "fileFlush", stream);
			call(file, "fileClose", stream);
		}
	}

	private static byte[] load() throws Exception {
		Object stream = call(file, "fileOpen", path, READ);
		if (stream == null) {
			throw new Exception("Cannot open " + path);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = (Integer) call(file, "fileRead", stream, chunk, chunk.length)) > 0) {
			out.write(chunk, 0, n);
		}
		call(file, "fileClose", stream);
		return out.toByteArray();
	}

	private static String toText(byte[] data, String lowerPath) throws Exception {
		if (lowerPath.endsWith(".txt")) {
			return new String(data, StandardCharsets.UTF_8);
		}
		Map<String, String> parts = new HashMap<String, String>();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			for (int n; (n = zip.read(chunk)) > 0;) {
				out.write(chunk, 0, n);
			}
			parts.put(entry.getName(), new String(out.toByteArray(), StandardCharsets.UTF_8));
		}
		StringBuilder sb = new StringBuilder();
		if (lowerPath.endsWith(".docx") && parts.containsKey("word/document.xml")) {
			runs(sb, parts.get("word/document.xml"), "w:t", "w:p");
		} else if (lowerPath.endsWith(".pptx") && parts.containsKey("ppt/slides/slide1.xml")) {
			// Slides are read from slide1 upwards and stop at the first missing number.
			for (int i = 1; parts.containsKey("ppt/slides/slide" + i + ".xml"); i++) {
				runs(sb, parts.get("ppt/slides/slide" + i + ".xml"), "a:t", "a:p");
			}
		} else if (lowerPath.endsWith(".xlsx") && parts.containsKey("xl/worksheets/sheet1.xml")) {
			cells(sb, parts);
		} else {
			return null;
		}
		return sb.toString();
	}

	/** The text runs of an XML part, a line for each paragraph. */
	private static void runs(StringBuilder sb, String xml, String run, String paragraph) {
		// A run holding any nested tag is not matched, and paragraph ends give the only line
		// breaks, so tabs and breaks inside a paragraph are dropped.
		Matcher m = Pattern.compile("<" + run + "(?:\\s[^>]*)?>([^<]*)</" + run + ">|</" + paragraph + ">").matcher(xml);
		while (m.find()) {
			sb.append(m.group(1) != null ? unescape(m.group(1)) : "\n");
		}
	}

	private static void cells(StringBuilder sb, Map<String, String> parts) {
		List<String> shared = new ArrayList<String>();
		if (parts.containsKey("xl/sharedStrings.xml")) {
			Matcher si = Pattern.compile("<si>(.*?)</si>", Pattern.DOTALL).matcher(parts.get("xl/sharedStrings.xml"));
			while (si.find()) {
				StringBuilder item = new StringBuilder();
				runs(item, si.group(1), "t", "p");
				shared.add(item.toString());
			}
		}
		Pattern cell = Pattern.compile("<c r=\"([A-Z]+[0-9]+)\"([^>]*?)(?:/>|>(.*?)</c>)", Pattern.DOTALL);
		Pattern value = Pattern.compile("<v>([^<]*)</v>");
		for (int i = 1; parts.containsKey("xl/worksheets/sheet" + i + ".xml"); i++) {
			Matcher c = cell.matcher(parts.get("xl/worksheets/sheet" + i + ".xml"));
			while (c.find()) {
				String content = c.group(3) == null ? "" : c.group(3);
				Matcher v = value.matcher(content);
				String shown;
				if (c.group(2).contains("t=\"s\"") && v.find()) {
					shown = shared.get(Integer.parseInt(v.group(1).trim()));
				} else if (c.group(2).contains("t=\"inlineStr\"")) {
					StringBuilder inline = new StringBuilder();
					runs(inline, content, "t", "p");
					shown = inline.toString();
				} else {
					// Any other cell shows its stored v text as it stands, so a formula shows its
					// cached value and numbers get no formatting.
					shown = v.find() ? unescape(v.group(1)) : "";
				}
				sb.append(c.group(1)).append('\t').append(shown).append('\n');
			}
		}
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	/** Calls a method of the engine's Java side by name, as native code does, whatever its access. */
	static Object call(Object target, String name, Object... args) {
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				try {
					method.setAccessible(true);
					return method.invoke(target, args);
				} catch (Exception e) {
					throw new IllegalStateException(name, e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}
