/*
 * Stand-in for the team drive's server, which cannot be had here. It is written from the app's
 * client code (client/**, model/**, tasks/**, the menu builders and the web-page bridge) and does
 * the real work on a drive kept in a folder on disk; where the real server renders (page images,
 * office-to-PDF and video conversion, QR codes) it gives plain pictures and simple PDFs, and hands
 * a PDF's pages and the QR codes to PDFBox and zxing (Render).
 *
 * API (for tests and the start command):
 *   File drive = StandInServer.copySampleDrive();     // stubs/server/drive and users, copied to a temp folder
 *   StandInServer server = StandInServer.start(drive); // 127.0.0.1, a free port; copies nothing itself
 *   StandInServer.start(drive, port);                  // the same on the given port
 *   server.getUrl();                                   // "http://127.0.0.1:PORT": the pref_soonr_serverurl
 *   StandInServer.startHttps(drive);                   // the same on https, certificate stubs/server/standin.p12
 *                                                      // (self-signed: the app trusts it once the user accepts it)
 *   server.expireSessions();                           // every session ends (the next call gets 401)
 *   server.stop();
 *   main(args): serves a copy of the sample drive on port args[0] (or a free one), prints the URL.
 * The users file is <drive>/../users (copySampleDrive copies it too; see stubs/server/users).
 *
 * Sample users (stubs/server/users):
 *   alice / alice123   team Acme
 *   bob   / bob123     teams Acme and Bluebird (login gives "chooseUser"; Bluebird is not validated:
 *                      its password is garden7, and after choosing it the username is bob@bluebird.example)
 *   carol / carol123   team Acme, two-factor code 246810 (extrainfo TOTP)
 *   dave  / dave123    team Bluebird, permission 40 on project Garden (may only update files)
 *
 * Endpoints (baseURLs of the interface definition in brackets):
 *   POST /clientapi/user:login            username, password, userid, twofacode -> {"result":{...}}
 *   GET  /clientapi/container?containerid= [container]  favorites recent projects computer locked links
 *                                         dashboard search, or a folder id; keyed by the asked id
 *   GET  /clientapi/item?itemid=          [item]  a file or folder id, or a page id "<fileId>p<n>"
 *   GET  /clientapi/viewercontext?viewercontextid=<id>:<checksum> [viewercontext]  "<fileId>" (a
 *                                         document's pages, page ids "<fileId>p<n>") or "g<folderId>"
 *                                         (the folder's images)
 *   GET  /clientapi/search?query=&type=&area= [search]  keyed "search_result"
 *   GET  /clientapi/star:add?itemid=, star:remove?itemid= [starAdd, starRemove]
 *   POST /clientapi/file:upload           multipart rcID, folderID, makeUnique, filename, partData
 *   POST /clientapi/file:convert          rcID, fileID -> beingConverted, then fullyConverted
 *   POST /clientapi/file:lock?fileID=, file:unlock?fileID= [lock, unlock]; also the lock/unlock jsonURL
 *   POST /clientapi/project:leave?projectID=   the remove_share jsonURL
 *   GET  /clientapi/video:status?fileID=  {"reply":{"status":"CONVERTING|DONE|FAIL","perc":n}}
 *   GET  /media/<id>/contents|download|pdf|video|small|medium|large   ETag and 304
 *   GET  /icons/<iconName>.png, /public/<token> (public link), web pages under /RemoteDesktop/
 *        (Pages: add folder action=165, rename, delete, comments, link, copy, print, qrcode, done
 *        action=40) and /signup, /forgotPassword, /login.jsp, /Login.
 * Models answer 401 without a session, client-API commands {"error":{"errorCode":"notLoggedIn"}}.
 *
 * Keys the app's own new classes read (the rest follows client/json): a row of "data" carries
 * id type(container|item) action(opencontainer|view) label iconName favorite rcid projectId
 * parentContainerId canModify canEdit canPrint perms path rootLabel rootIconName lastModified
 * filedate description; files also mimetype size contentSize checksum contentsURL downloadURL,
 * iconURL (images), viewerContextId viewerContextSelectId (documents and images), pdfURL
 * pdfConversionStatusURL (documents), videoURL videoConversionStatus (video and audio), locked and
 * lock{locked,lockedByMe,fullname,userid,createtime}. Icon names: icon_folder icon_project
 * icon_computer icon_pdf icon_image icon_text icon_word icon_excel icon_powerpoint icon_video
 * icon_audio icon_file and the tab icons dashboardTab projectsTab computerTab searchTab; the
 * interface's "icons" maps each name to its /icons URL. Capabilities: scribbleeditor and the
 * team's "policy" lines (sample: enableInternalDocEditor, disableExport). The QR code request is
 * "/RemoteDesktop/?device=5&action=qrcode" with parameters userId, size, fileId; it encodes the
 * file's public link.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

	static final class Account {
		long id;
		String username, password, team, fullname, email, twofa;
	}

	/** One request: its path without ";jsessionid=", its parameters and the logged-in account. */
	static final class Request {
		HttpExchange ex;
		String method, path, sessionId;
		Map<String, String> p = new HashMap<String, String>();
		Account account;
		byte[] fileData;
		String fileName;

		String get(String name) {
			return p.get(name);
		}
	}

	static final String WEB = "/RemoteDesktop/?device=5";
	private static final String[] TOP = { "favorites", "recent", "projects", "computer", "locked", "links", "dashboard",
			"search" };

	final Drive drive;
	final File usersFile;
	final List<Account> accounts = new java.util.concurrent.CopyOnWriteArrayList<Account>();
	private final Map<String, Map<String, Object>> policies = new HashMap<String, Map<String, Object>>();
	private final Map<String, Integer> perms = new HashMap<String, Integer>();
	private final Map<String, Account> sessions = new ConcurrentHashMap<String, Account>();
	private final Map<String, Integer> conversions = new ConcurrentHashMap<String, Integer>();
	private final HttpServer http;
	private final String url;

	private StandInServer(File driveDir, int port, boolean tls) throws IOException {
		drive = new Drive(driveDir);
		usersFile = new File(drive.root.getParentFile(), "users");
		readUsers();
		if (tls) {
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			try {
				KeyStore keys = KeyStore.getInstance("PKCS12");
				InputStream in = new FileInputStream(new File(System.getProperty("user.dir"), "stubs/server/standin.p12"));
				try {
					keys.load(in, "standin".toCharArray());
				} finally {
					in.close();
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keys, "standin".toCharArray());
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
			http = https;
		} else {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		}
		http.createContext("/", exchange -> handle(exchange));
		http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stand-in server");
				t.setDaemon(true);
				return t;
			}
		}));
		http.start();
		url = (tls ? "https" : "http") + "://127.0.0.1:" + http.getAddress().getPort();
	}

	public static StandInServer start(File driveCopyDir) throws IOException {
		return new StandInServer(driveCopyDir, 0, false);
	}

	/** The same on the given port (the start's: the app's default address). */
	public static StandInServer start(File driveCopyDir, int port) throws IOException {
		return new StandInServer(driveCopyDir, port, false);
	}

	/** The same over TLS, with the self-signed certificate stubs/server/standin.p12. */
	public static StandInServer startHttps(File driveCopyDir) throws IOException {
		return new StandInServer(driveCopyDir, 0, true);
	}

	/** Copies stubs/server/drive and stubs/server/users into a fresh temp folder; returns the drive. */
	public static File copySampleDrive() {
		try {
			File from = new File(System.getProperty("user.dir"), "stubs/server");
			File to = Files.createTempDirectory("standin-drive").toFile();
			copyTree(new File(from, "drive"), new File(to, "drive"));
			Drive.copy(new File(from, "users"), new File(to, "users"));
			Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(to)));
			return new File(to, "drive");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	private static void copyTree(File from, File to) throws IOException {
		to.mkdirs();
		for (File f : Drive.children(from)) {
			if (f.isDirectory()) {
				copyTree(f, new File(to, f.getName()));
			} else {
				// dates of their own, so that sorting by date differs from sorting by name
				Drive.copy(f, new File(to, f.getName()));
				new File(to, f.getName()).setLastModified(1704103200000L + (f.getName().hashCode() & 0xff) * 86400000L);
			}
		}
	}

	public String getUrl() {
		return url;
	}

	public void expireSessions() {
		sessions.clear();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer(copySampleDrive(), args.length > 0 ? Integer.parseInt(args[0]) : 0, false);
		System.out.println(s.getUrl());
	}

	// users ////////////////////////////////////////////////////////////////////////////////////

	private void readUsers() throws IOException {
		for (String line : Files.readAllLines(usersFile.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("account") && f.length >= 8) {
				Account a = new Account();
				a.id = Long.parseLong(f[1]);
				a.username = f[2];
				a.password = f[3];
				a.team = f[4];
				a.fullname = f[5];
				a.email = f[6];
				a.twofa = f[7];
				accounts.add(a);
			} else if (f[0].equals("policy") && f.length >= 3) {
				String[] kv = f[2].split("=", 2);
				policy(f[1]).put(kv[0], kv[1]);
			} else if (f[0].equals("perm") && f.length >= 4) {
				perms.put(f[1] + "|" + f[2], Integer.parseInt(f[3]));
			}
		}
	}

	private Map<String, Object> policy(String team) {
		Map<String, Object> m = policies.get(team);
		if (m == null) {
			m = new LinkedHashMap<String, Object>();
			m.put("scribbleeditor", "true");
			policies.put(team, m);
		}
		return m;
	}

	/** Adds an account (sign-up) to the users file of this drive. */
	synchronized Account addAccount(String email, String password, String fullname, String team) throws IOException {
		long id = 1000;
		for (Account a : accounts) {
			id = Math.max(id, a.id + 1);
		}
		Account a = new Account();
		a.id = id;
		a.username = email;
		a.password = password;
		a.team = team;
		a.fullname = fullname;
		a.email = email;
		a.twofa = "";
		accounts.add(a);
		Writer w = new OutputStreamWriter(new FileOutputStream(usersFile, true), "UTF-8");
		try {
			w.write("account|" + id + "|" + email + "|" + password + "|" + team + "|" + fullname + "|" + email + "|\n");
		} finally {
			w.close();
		}
		return a;
	}

	int perm(Account a, File f) {
		Integer p = perms.get(a.username + "|" + drive.rootOf(f).getName());
		return p == null ? 100 : p;
	}

	// requests /////////////////////////////////////////////////////////////////////////////////

	private void handle(HttpExchange ex) {
		try {
			Request r = read(ex);
			route(r);
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(ex, 500, "text/plain", bytes(t.toString()));
			} catch (IOException ignored) {
				// the client is gone
			}
		} finally {
			ex.close();
		}
	}

	private Request read(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.ex = ex;
		r.method = ex.getRequestMethod();
		String path = ex.getRequestURI().getRawPath();
		int semi = path.indexOf(";jsessionid=");
		if (semi >= 0) {
			r.sessionId = path.substring(semi + 12);
			path = path.substring(0, semi);
		}
		r.path = decode(path);
		parseQuery(ex.getRequestURI().getRawQuery(), r.p);
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null && r.sessionId == null) {
			for (String c : cookie.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
					r.sessionId = kv[1];
				}
			}
		}
		r.account = r.sessionId == null ? null : sessions.get(r.sessionId);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = Render.readAll(ex.getRequestBody());
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(r, body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""));
		} else if (body.length > 0) {
			parseQuery(new String(body, "UTF-8"), r.p);
		}
		return r;
	}

	private static void parseQuery(String q, Map<String, String> into) {
		if (q != null && !q.isEmpty()) {
			for (String pair : q.split("&")) {
				String[] kv = pair.split("=", 2);
				into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	private static void parseMultipart(Request r, byte[] body, String boundary) throws IOException {
		String all = new String(body, "ISO-8859-1");
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			String headers = part.substring(0, head);
			String content = part.substring(head + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			String name = param(headers, "name");
			String filename = param(headers, "filename");
			if (filename != null) {
				r.fileData = content.getBytes("ISO-8859-1");
				r.fileName = new String(filename.getBytes("ISO-8859-1"), "UTF-8");
			} else if (name != null) {
				r.p.put(name, new String(content.getBytes("ISO-8859-1"), "UTF-8"));
			}
		}
	}

	private static String param(String headers, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private void route(Request r) throws IOException {
		String path = r.path;
		if (path.equals("/clientapi/user:login")) {
			login(r);
		} else if (path.startsWith("/clientapi/")) {
			String cmd = path.substring("/clientapi/".length());
			boolean model = Arrays.asList("container", "item", "viewercontext", "search", "star:add", "star:remove",
					"video:status").contains(cmd);
			if (r.account == null) {
				if (model) {
					send(r.ex, 401, "text/plain", bytes("not logged in"));
				} else {
					json(r, map("error", map("errorCode", "notLoggedIn")), false);
				}
			} else if (cmd.equals("container")) {
				container(r);
			} else if (cmd.equals("item")) {
				item(r);
			} else if (cmd.equals("viewercontext")) {
				viewerContext(r);
			} else if (cmd.equals("search")) {
				search(r);
			} else if (cmd.startsWith("star:")) {
				star(r, cmd.equals("star:add"));
			} else if (cmd.equals("video:status")) {
				videoStatus(r);
			} else if (cmd.equals("file:upload")) {
				upload(r);
			} else if (cmd.equals("file:convert")) {
				convert(r);
			} else if (cmd.equals("file:lock") || cmd.equals("file:unlock")) {
				lock(r, cmd.equals("file:lock"));
			} else if (cmd.equals("project:leave")) {
				leave(r);
			} else {
				json(r, map("error", map("errorCode", "unknownCommand")), false);
			}
		} else if (path.startsWith("/media/")) {
			if (r.account == null) {
				send(r.ex, 401, "text/plain", bytes("not logged in"));
			} else {
				media(r, path.substring(7));
			}
		} else if (path.startsWith("/icons/") && path.endsWith(".png")) {
			send(r.ex, 200, "image/png", Render.icon(path.substring(7, path.length() - 4)));
		} else if (path.startsWith("/public/")) {
			publicLink(r, path.substring(8));
		} else if (path.startsWith("/RemoteDesktop") || Arrays.asList("/signup", "/forgotPassword", "/login.jsp", "/Login").contains(path)) {
			Pages.handle(this, r);
		} else {
			send(r.ex, 404, "text/plain", bytes("not found"));
		}
	}

	// login ////////////////////////////////////////////////////////////////////////////////////

	private void login(Request r) throws IOException {
		String name = r.get("username"), password = r.get("password"), userid = r.get("userid");
		// a user name, or the e-mail of one of its accounts (the app sends that after a team choice)
		Account named = null;
		for (Account a : accounts) {
			if (named == null && name != null && (a.username.equalsIgnoreCase(name) || a.email.equalsIgnoreCase(name))) {
				named = a;
			}
		}
		List<Account> person = new ArrayList<Account>();
		for (Account a : accounts) {
			if (named != null && a.username.equals(named.username)) {
				person.add(a);
			}
		}
		if (named != null && !named.username.equalsIgnoreCase(name) && (userid == null || userid.isEmpty())) {
			userid = Long.toString(named.id);
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		Account account = null;
		String code;
		if (person.isEmpty()) {
			code = "userNotFound";
		} else if (userid != null && !userid.isEmpty()) {
			for (Account a : person) {
				if (Long.toString(a.id).equals(userid)) {
					account = a;
				}
			}
			code = account == null ? "userNotFound" : account.password.equals(password) ? null : "incorrectCredentials";
		} else {
			boolean any = false;
			for (Account a : person) {
				any |= a.password.equals(password);
			}
			account = person.get(0);
			code = !any ? "incorrectCredentials" : person.size() > 1 ? "chooseUser" : null;
		}
		if (code == null && !account.twofa.isEmpty()) {
			String given = r.get("twofacode");
			code = given == null || given.isEmpty() ? "twoFaCodeRequired" : given.equals(account.twofa) ? null : "twoFaCodeInvalid";
		}
		if (code == null) {
			String session = hex(md5(Long.toString(new SecureRandom().nextLong()).getBytes("UTF-8")));
			sessions.put(session, account);
			r.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
			result.put("loginResult", true);
			result.put("loginResultCode", "successfullyLoggedIn");
			result.put("jsessionid", session);
			result.put("userID", account.id);
			result.put("teams", teams(person, account.password));
			result.put("interfaceDefinition", interfaceDefinition(account, r));
		} else {
			result.put("loginResult", code.equals("chooseUser"));
			result.put("loginResultCode", code);
			if (code.equals("chooseUser")) {
				result.put("teams", teams(person, password));
			} else if (code.startsWith("twoFa")) {
				result.put("extrainfo", "TOTP");
			}
		}
		json(r, map("result", result), false);
	}

	private static List<Object> teams(List<Account> person, String password) {
		List<Object> list = new ArrayList<Object>();
		for (Account a : person) {
			list.add(map("id", Long.toString(a.id), "name", a.team, "email", a.email, "username", a.username, "fullname",
					a.fullname, "isValidated", a.password.equals(password)));
		}
		return list;
	}

	private Map<String, Object> interfaceDefinition(Account a, Request r) {
		Map<String, Object> icons = new LinkedHashMap<String, Object>();
		for (String n : new String[] { "icon_folder", "icon_project", "icon_computer", "icon_pdf", "icon_image",
				"icon_text", "icon_word", "icon_excel", "icon_powerpoint", "icon_video", "icon_audio", "icon_file",
				"dashboardTab", "projectsTab", "computerTab", "searchTab" }) {
			icons.put(n, "/icons/" + n + ".png");
		}
		List<Object> segments = Arrays.<Object>asList(
				tab("recent", "Recent", "container", "dashboardTab"),
				tab("favorites", "Favorites", "container", "dashboardTab"),
				tab("locked", "Locked", "container", "dashboardTab"));
		Map<String, Object> dashboard = tab("dashboard", "Dashboard", "segmented", "dashboardTab");
		dashboard.put("segments", segments);
		Map<String, Object> projects = tab("projects", "Projects", "container", "projectsTab");
		projects.put("inlineSearchEnabled", true);
		projects.put("inlineSearchHint", "Filter projects");
		Map<String, Object> search = tab("search", "Search", "search", "searchTab");
		search.put("placeholderText", "Search files and folders");
		return map("status", ok(),
				"baseURLs", map("item", "/clientapi/item?itemid=", "container", "/clientapi/container?containerid=",
						"viewercontext", "/clientapi/viewercontext?viewercontextid=", "search", "/clientapi/search?query=",
						"starAdd", "/clientapi/star:add?itemid=", "starRemove", "/clientapi/star:remove?itemid=",
						"upload", "/clientapi/file:upload", "print", WEB + "&action=print&fileId=",
						"lock", "/clientapi/file:lock?fileID=", "unlock", "/clientapi/file:unlock?fileID="),
				"tabs", Arrays.<Object>asList(dashboard, projects, tab("computer", "Computers", "container", "computerTab"), search),
				"capabilities", policy(a.team),
				"icons", icons,
				"user", map("team", a.team, "username", a.username, "userid", Long.toString(a.id)));
	}

	private static Map<String, Object> tab(String id, String label, String type, String icon) {
		return map("id", id, "label", label, "type", type, "iconName", icon, "offline", id.equals("favorites"),
				"backgroundColor", "#1565c0", "separatorColor", "#0d47a1", "highlightColor", "#90caf9");
	}

	// drive items //////////////////////////////////////////////////////////////////////////////

	/** The file or folder with this id when the account may see it (its team, a project it has not left). */
	File visible(Account a, String id) {
		File f = id == null ? null : drive.file(id);
		if (f == null || drive.segments(f).length < 3 || !drive.team(f).equals(a.team)) {
			return null;
		}
		return drive.set("left." + drive.id(drive.rootOf(f))).contains(Long.toString(a.id)) ? null : f;
	}

	static String mime(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String[] table = { "pdf", "application/pdf", "txt", "text/plain", "csv", "text/csv", "html", "text/html",
				"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"doc", "application/msword", "xls", "application/vnd.ms-excel", "ppt", "application/vnd.ms-powerpoint",
				"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
				"mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "webm", "video/webm", "avi", "video/x-msvideo",
				"mov", "video/quicktime", "mp3", "audio/mpeg", "wav", "audio/x-wav", "ogg", "audio/ogg", "m4a", "audio/mp4" };
		for (int i = 0; i < table.length; i += 2) {
			if (table[i].equals(ext)) {
				return table[i + 1];
			}
		}
		return "application/octet-stream";
	}

	static boolean isDocument(String mime) {
		return mime.equals("application/pdf") || mime.startsWith("text/") || mime.contains("officedocument")
				|| mime.contains("ms-excel") || mime.contains("ms-powerpoint") || mime.contains("msword");
	}

	static boolean isMedia(String mime) {
		return mime.startsWith("video/") || mime.startsWith("audio/");
	}

	private String iconName(File f) {
		if (f.isDirectory()) {
			return !drive.isRoot(f) ? "icon_folder" : drive.isComputer(f) ? "icon_computer" : "icon_project";
		}
		String m = mime(f.getName());
		return m.equals("application/pdf") ? "icon_pdf" : m.startsWith("image/") ? "icon_image"
				: m.startsWith("video/") ? "icon_video" : m.startsWith("audio/") ? "icon_audio"
				: m.startsWith("text/") ? "icon_text" : m.contains("word") ? "icon_word"
				: m.contains("sheet") || m.contains("excel") ? "icon_excel"
				: m.contains("presentation") || m.contains("powerpoint") ? "icon_powerpoint" : "icon_file";
	}

	static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
	}

	static String size(long n) {
		return n < 1024 ? n + " bytes" : n < 1024 * 1024 ? String.format(Locale.US, "%.1f KB", n / 1024.0)
				: String.format(Locale.US, "%.1f MB", n / 1048576.0);
	}

	boolean starred(Account a, long id) {
		return drive.set("star." + a.id).contains(Long.toString(id));
	}

	/** The lock of a file as "accountId,createtime", or null. */
	String lockOf(long id) {
		return drive.get("lock." + id);
	}

	Account account(String id) {
		for (Account a : accounts) {
			if (Long.toString(a.id).equals(id)) {
				return a;
			}
		}
		return null;
	}

	/** A row of a container, or (with actions) an item definition. */
	Map<String, Object> item(Account a, File f, Request r, boolean withActions) {
		long id = drive.id(f);
		File root = drive.rootOf(f);
		long rcid = drive.id(root);
		int perm = perm(a, f);
		boolean dir = f.isDirectory();
		String mime = dir ? null : mime(f.getName());
		String rel = drive.rel(f).substring(drive.rel(root).length());
		Map<String, Object> m = map("id", Long.toString(id), "type", dir ? "container" : "item",
				"action", dir ? "opencontainer" : "view", "label", f.getName(), "iconName", iconName(f),
				"favorite", starred(a, id), "rcid", rcid, "projectId", rcid,
				"canModify", perm >= 40, "canEdit", !dir && perm >= 40, "canPrint", !dir && isDocument(mime), "perms", perm,
				// a file's path is its folder's (the app takes its last part as the parent's label)
				"path", rel.isEmpty() ? "/" : dir ? rel : rel.substring(0, Math.max(0, rel.lastIndexOf('/'))),
				"rootLabel", root.getName(),
				"rootIconName", drive.isComputer(f) ? "icon_computer" : "icon_project",
				"lastModified", date(f.lastModified()),
				"filedate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(f.lastModified())));
		if (!drive.isRoot(f)) {
			m.put("parentContainerId", drive.id(f.getParentFile()));
		}
		if (dir) {
			int n = Drive.children(f).size();
			m.put("description", n == 1 ? "1 item" : n + " items");
		} else {
			String media = "/media/" + id;
			m.put("mimetype", mime);
			m.put("size", size(f.length()));
			m.put("contentSize", f.length());
			m.put("checksum", drive.checksum(f));
			m.put("contentsURL", media + "/contents");
			m.put("downloadURL", media + "/download");
			if (mime.startsWith("image/")) {
				m.put("iconURL", media + "/small");
				m.put("viewerContextId", "g" + drive.id(f.getParentFile()));
				m.put("viewerContextSelectId", Long.toString(id));
			} else if (isDocument(mime)) {
				m.put("viewerContextId", Long.toString(id));
				// the viewer selects a page by its viewerIndexId: open on the first page
				m.put("viewerContextSelectId", id + "p1");
				m.put("pdfURL", media + "/pdf");
				m.put("pdfConversionStatusURL", "/clientapi/file:convert?rcID=" + rcid + "&fileID=" + id);
			} else if (isMedia(mime)) {
				m.put("videoURL", media + "/video");
				m.put("videoConversionStatus", "/clientapi/video:status?fileID=" + id);
			}
			String lock = lockOf(id);
			m.put("locked", lock != null);
			if (lock != null) {
				String[] l = lock.split(",");
				Account owner = account(l[0]);
				boolean mine = l[0].equals(Long.toString(a.id));
				String who = owner == null ? "?" : owner.fullname;
				m.put("description", mine ? "Locked by me" : "Locked by " + who);
				m.put("lock", map("locked", true, "lockedByMe", mine, "fullname", who, "userid", l[0],
						"createtime", date(Long.parseLong(l[1])), "expiretime", "", "hardlock", false));
			}
		}
		if (withActions) {
			actions(a, f, m, r, rcid, perm);
		}
		return m;
	}

	private void actions(Account a, File f, Map<String, Object> m, Request r, long rcid, int perm) {
		long id = drive.id(f);
		String web = WEB + "&rid=" + rcid + "&id=" + id + "&action=";
		List<Object> block = new ArrayList<Object>();
		if (f.isDirectory()) {
			if (perm > 40) {
				for (String source : new String[] { "camera", "library" }) {
					block.add(map("label", source.equals("camera") ? "Take photo or video" : "Upload from device",
							"type", "upload", "id", "upload_" + source, "source", source, "uploadURL", "/clientapi/file:upload",
							"rcid", Long.toString(rcid), "filename", "Upload", "filename-movie", "Video", "filename-image", "Photo",
							"folder-id", Long.toString(id), "size", "0", "unique", true));
				}
				block.add(web("Add folder", "add_folder", WEB + "&action=165&parentFolderId=" + id + "&rid=" + rcid));
				block.add(web("Rename", "rename", web + "rename"));
				if (!drive.isRoot(f)) {
					block.add(web("Delete", "delete", web + "delete"));
				}
			}
			if (drive.isRoot(f) && !drive.isComputer(f)) {
				block.add(map("label", "Leave project", "type", "jsonURL", "id", "remove_share",
						"jsonURL", "/clientapi/project:leave?projectID=" + id));
			}
		} else {
			String mime = mime(f.getName());
			boolean image = mime.startsWith("image/");
			block.add(map("label", "Download", "type", image ? "download-image" : "download",
					"id", image ? "download_image" : "download", "downloadURL", "/media/" + id + "/download"));
			if (perm >= 40) {
				boolean locked = lockOf(id) != null;
				block.add(map("label", locked ? "Unlock" : "Lock", "type", "jsonURL", "id", locked ? "unlock" : "lock",
						"jsonURL", "/clientapi/file:" + (locked ? "unlock" : "lock") + "?fileID=" + id));
				if (isDocument(mime)) {
					block.add(map("label", "Annotate", "type", "scribble", "id", "annotate", "downloadURL", "/media/" + id + "/pdf"));
				}
			}
			block.add(web("Comments", "comments", web + "comments"));
			if (perm > 40) {
				block.add(web("Rename", "rename", web + "rename"));
				block.add(web("Delete", "delete", web + "delete"));
				block.add(web("Copy to project", "copy_to_project", web + "copy"));
			}
			if (isDocument(mime)) {
				block.add(web("Print", "print", WEB + "&action=print&fileId=" + id));
			}
			List<Object> links = new ArrayList<Object>();
			String token = drive.get("link." + id);
			links.add(web(token == null ? "Create public link" : "Manage public link",
					token == null ? "create_public_link" : "manage_public_link", web + "link"));
			if (token != null) {
				links.add(map("label", "Copy link", "type", "copyToClipboard", "id", "link", "copyText", publicUrl(r, token)));
			}
			m.put("discreteActions", map("email", map("label", "E-mail", "type", "email", "id", "email", "address", ""),
					"link", map("label", "Public link", "actions", links)));
		}
		m.put("blockActions", block);
	}

	private static Map<String, Object> web(String label, String id, String url) {
		return map("label", label, "type", "webURL", "id", id, "webURL", url);
	}

	String publicUrl(Request r, String token) {
		String host = r.ex.getRequestHeaders().getFirst("Host");
		return url.substring(0, url.indexOf("//") + 2) + (host != null ? host : url.substring(url.indexOf("//") + 2)) + "/public/" + token;
	}

	// models ///////////////////////////////////////////////////////////////////////////////////

	static Map<String, Object> ok() {
		return map("hasError", false, "errorMessage", "", "errorType", "");
	}

	private List<File> teamFiles(Account a) {
		List<File> all = new ArrayList<File>();
		for (String area : new String[] { Drive.PROJECTS, Drive.COMPUTERS }) {
			for (File root : drive.roots(a.team, area)) {
				if (visible(a, Long.toString(drive.id(root))) != null) {
					Drive.allFiles(root, all);
				}
			}
		}
		return all;
	}

	private List<File> recent(Account a, int max) {
		List<File> files = teamFiles(a);
		Collections.sort(files, new Comparator<File>() {
			public int compare(File x, File y) {
				return Long.compare(y.lastModified(), x.lastModified());
			}
		});
		return files.subList(0, Math.min(max, files.size()));
	}

	private List<File> favorites(Account a) {
		List<File> list = new ArrayList<File>();
		for (String id : drive.set("star." + a.id)) {
			File f = visible(a, id);
			if (f != null) {
				list.add(f);
			}
		}
		return list;
	}

	private void container(Request r) throws IOException {
		Account a = r.account;
		String id = r.get("containerid");
		Map<String, Object> c;
		List<File> rows = new ArrayList<File>();
		if (Arrays.asList(TOP).contains(id)) {
			c = map("id", id, "type", "container", "label", id.substring(0, 1).toUpperCase(Locale.US) + id.substring(1),
					"iconName", "icon_folder", "enableActions", true);
			if (id.equals("projects") || id.equals("computer")) {
				for (File root : drive.roots(a.team, id.equals("projects") ? Drive.PROJECTS : Drive.COMPUTERS)) {
					if (visible(a, Long.toString(drive.id(root))) != null) {
						rows.add(root);
					}
				}
			} else if (id.equals("recent")) {
				rows = recent(a, 20);
			} else if (id.equals("favorites")) {
				rows = favorites(a);
			} else if (id.equals("locked") || id.equals("links")) {
				for (File f : teamFiles(a)) {
					if (drive.get((id.equals("locked") ? "lock." : "link.") + drive.id(f)) != null) {
						rows.add(f);
					}
				}
			} else if (id.equals("dashboard")) {
				List<File> recent = recent(a, 5), favorites = favorites(a);
				rows.addAll(recent);
				rows.addAll(favorites);
				c.put("sections", map("sectionsIndexStart", Arrays.asList(0, recent.size()), "sectionsTotal", 2,
						"sectionTitles", Arrays.asList("Recent", "Favorites"),
						"rowsInSection", Arrays.asList(recent.size(), favorites.size())));
			} else if (id.equals("search")) {
				c.put("options", searchOptions());
				c.put("footerMessage", "Type what to look for");
			}
		} else {
			File f = visible(a, id);
			if (f == null || !f.isDirectory()) {
				send(r.ex, 404, "text/plain", bytes("no such container"));
				return;
			}
			c = item(a, f, r, true);
			rows = Drive.children(f);
		}
		fill(a, c, rows, r);
		json(r, map("status", ok(), "containers", map(id, c)), true);
	}

	private void fill(Account a, Map<String, Object> c, List<File> rows, Request r) {
		List<Object> data = new ArrayList<Object>();
		for (File f : rows) {
			data.add(item(a, f, r, false));
		}
		c.put("counts", map("display", data.size(), "requested", data.size(), "total", data.size()));
		if (data.isEmpty() && !c.containsKey("footerMessage")) {
			c.put("footerMessage", "Nothing here yet");
		}
		c.put("data", data);
	}

	private static Map<String, Object> searchOptions() {
		return map("type", map("label", "Type", "queryParam", "type", "multiselect", false,
				"values", Arrays.asList("all", "document", "image", "video", "audio", "folder"),
				"valueLabels", Arrays.asList("All", "Documents", "Images", "Videos", "Music", "Folders")),
				"area", map("label", "Where", "queryParam", "area", "multiselect", false,
						"values", Arrays.asList("all", "projects", "computers"),
						"valueLabels", Arrays.asList("Everywhere", "Projects", "Computers")));
	}

	private void search(Request r) throws IOException {
		Account a = r.account;
		String q = r.get("query") == null ? "" : r.get("query").toLowerCase(Locale.ROOT);
		String type = r.get("type") == null ? "all" : r.get("type");
		String area = r.get("area") == null ? "all" : r.get("area");
		List<File> hits = new ArrayList<File>();
		for (String where : new String[] { Drive.PROJECTS, Drive.COMPUTERS }) {
			if (!area.equals("all") && !area.equalsIgnoreCase(where)) {
				continue;
			}
			for (File root : drive.roots(a.team, where)) {
				if (visible(a, Long.toString(drive.id(root))) != null) {
					searchIn(root, q, type, hits);
				}
			}
		}
		Map<String, Object> c = map("id", "search_result", "type", "container", "label", "Search results");
		fill(a, c, q.isEmpty() ? new ArrayList<File>() : hits, r);
		json(r, map("status", ok(), "containers", map("search_result", c)), false);
	}

	private void searchIn(File f, String q, String type, List<File> hits) throws IOException {
		String mime = f.isDirectory() ? "folder" : mime(f.getName());
		boolean typeOk = type.equals("all") || (type.equals("folder") ? f.isDirectory()
				: type.equals("document") ? isDocument(mime) : mime.startsWith(type + "/"));
		boolean match = f.getName().toLowerCase(Locale.ROOT).contains(q) || (!f.isDirectory() && mime.startsWith("text/")
				&& new String(Files.readAllBytes(f.toPath()), "UTF-8").toLowerCase(Locale.ROOT).contains(q));
		if (typeOk && match) {
			hits.add(f);
		}
		if (f.isDirectory()) {
			for (File c : Drive.children(f)) {
				searchIn(c, q, type, hits);
			}
		}
	}

	private void item(Request r) throws IOException {
		String id = r.get("itemid");
		String fileId = id != null && id.matches("\\d+p\\d+") ? id.substring(0, id.indexOf('p')) : id;
		File f = visible(r.account, fileId);
		if (f == null) {
			send(r.ex, 404, "text/plain", bytes("no such item"));
			return;
		}
		json(r, map("status", ok(), "items", map(id, item(r.account, f, r, true))), true);
	}

	/** True once a conversion of this version was asked for before (the first ask starts it). */
	private boolean converted(File f) {
		String key = drive.id(f) + "|" + drive.checksum(f);
		Integer n = conversions.get(key);
		conversions.put(key, n == null ? 1 : n + 1);
		return n != null;
	}

	private boolean needsConversion(String mime) {
		return isDocument(mime) && !mime.equals("application/pdf");
	}

	private int pages(File f) throws IOException {
		String mime = mime(f.getName());
		if (mime.equals("application/pdf")) {
			return Render.pdfPages(f);
		}
		return Math.max(1, (Render.text(f, mime).size() + Render.LINES_PER_PAGE - 1) / Render.LINES_PER_PAGE);
	}

	private void viewerContext(Request r) throws IOException {
		Account a = r.account;
		String param = r.get("viewercontextid") == null ? "" : r.get("viewercontextid");
		int colon = param.lastIndexOf(':');
		String vcid = colon < 0 ? param : param.substring(0, colon);
		String known = colon < 0 ? "" : param.substring(colon + 1);
		boolean gallery = vcid.startsWith("g");
		File f = visible(a, gallery ? vcid.substring(1) : vcid);
		if (f == null || f.isDirectory() != gallery) {
			send(r.ex, 404, "text/plain", bytes("no such viewer context"));
			return;
		}
		Map<String, Object> vc = map("id", vcid, "label", f.getName());
		List<Object> data = new ArrayList<Object>();
		if (!gallery && needsConversion(mime(f.getName())) && !converted(f)) {
			vc.put("statusMessage", "Converting " + f.getName() + " ...");
			vc.put("statusRefreshSeconds", "1");
		} else if (gallery) {
			for (File image : Drive.children(f)) {
				if (!image.isDirectory() && mime(image.getName()).startsWith("image/")) {
					String id = Long.toString(drive.id(image));
					data.add(page(a, image, id, id, image.getName(), "/media/" + id + "/"));
				}
			}
		} else {
			int pages = pages(f);
			for (int i = 1; i <= pages; i++) {
				String page = vcid + "p" + i;
				data.add(page(a, f, page, vcid, "Page " + i, "/media/" + page + "/"));
			}
		}
		String checksum = hex(md5(bytes(json(data))));
		if (!vc.containsKey("statusRefreshSeconds")) {
			r.ex.getResponseHeaders().add("ETag", checksum);
		}
		if (!vc.containsKey("statusRefreshSeconds") && checksum.equals(known)) {
			vc = map("id", vcid, "notModified", true, "checksum", checksum);
		} else if (!vc.containsKey("statusRefreshSeconds")) {
			vc.put("checksum", checksum);
			vc.put("counts", map("display", data.size(), "requested", data.size(), "total", data.size()));
			vc.put("data", data);
		}
		json(r, map("status", ok(), "viewercontexts", map(vcid, vc)), false);
	}

	private Map<String, Object> page(Account a, File f, String indexId, String selectId, String viewerLabel, String media) {
		Map<String, Object> m = item(a, f, null, false);
		m.keySet().retainAll(Arrays.asList("id", "favorite", "type", "action", "mimetype", "rcid", "parentContainerId",
				"canModify", "canPrint", "lastModified", "checksum", "labelTeritary", "contentsURL", "size", "contentSize",
				"iconName", "label", "projectId"));
		// a page's id is its own, as the viewer keys its picture by it; the item request takes it
		// for the file's (its menu acts on the file)
		m.put("id", indexId);
		m.put("viewerContextId", selectId.equals(indexId) ? "g" + drive.id(f.getParentFile()) : selectId);
		m.put("viewerContextSelectId", selectId);
		m.put("viewerIndexId", indexId);
		m.put("viewerLabel", viewerLabel);
		m.put("smallImageURL", media + "small");
		m.put("mediumImageURL", media + "medium");
		m.put("largeImageURL", media + "large");
		m.put("available", true);
		return m;
	}

	private void star(Request r, boolean add) throws IOException {
		File f = visible(r.account, r.get("itemid"));
		if (f == null) {
			send(r.ex, 404, "text/plain", bytes("no such item"));
			return;
		}
		Set<String> stars = drive.set("star." + r.account.id);
		if (add) {
			stars.add(Long.toString(drive.id(f)));
		} else {
			stars.remove(Long.toString(drive.id(f)));
		}
		drive.putSet("star." + r.account.id, stars);
		json(r, map("result", map("favorite", add)), false);
	}

	private void videoStatus(Request r) throws IOException {
		File f = visible(r.account, r.get("fileID"));
		String status;
		int perc;
		if (f == null || f.isDirectory() || Render.videoContainer(f) == null) {
			status = "FAIL";
			perc = 0;
		} else {
			String mime = mime(f.getName());
			boolean playable = Arrays.asList("video/mp4", "audio/mpeg", "audio/mp3").contains(mime);
			boolean done = playable || converted(f);
			status = done ? "DONE" : "CONVERTING";
			perc = done ? 100 : 50;
		}
		json(r, map("reply", map("status", status, "perc", perc)), false);
	}

	// client-API commands ////////////////////////////////////////////////////////////////////////

	private void error(Request r, String code) throws IOException {
		json(r, map("error", map("errorCode", code)), false);
	}

	private void upload(Request r) throws IOException {
		Account a = r.account;
		File folder = visible(a, r.get("folderID"));
		if (folder == null || !folder.isDirectory() || !Long.toString(drive.id(drive.rootOf(folder))).equals(r.get("rcID"))
				|| r.fileData == null) {
			error(r, "folderNotFound");
			return;
		}
		String name = r.get("filename") != null && !r.get("filename").isEmpty() ? r.get("filename") : r.fileName;
		name = name.replace('/', '_').replace('\\', '_');
		File target = new File(folder, name);
		int perm = perm(a, folder);
		if (target.exists() && "true".equals(r.get("makeUnique"))) {
			int dot = name.lastIndexOf('.');
			for (int i = 1; target.exists(); i++) {
				target = new File(folder, dot > 0 ? name.substring(0, dot) + " (" + i + ")" + name.substring(dot) : name + " (" + i + ")");
			}
		}
		if (target.exists() ? perm < 40 || target.isDirectory() : perm <= 40) {
			error(r, "permissionDenied");
			return;
		}
		String lock = target.exists() ? lockOf(drive.id(target)) : null;
		if (lock != null && !lock.startsWith(a.id + ",")) {
			error(r, "fileIsLocked");
			return;
		}
		OutputStream out = new FileOutputStream(target);
		try {
			out.write(r.fileData);
		} finally {
			out.close();
		}
		json(r, map("result", map("fileID", drive.id(target))), false);
	}

	private void convert(Request r) throws IOException {
		File f = visible(r.account, r.get("fileID"));
		if (f == null || f.isDirectory()) {
			error(r, "fileNotFound");
			return;
		}
		String mime = mime(f.getName());
		String status = isMedia(mime) ? "conversionFailed"
				: !needsConversion(mime) || mime.startsWith("image/") || converted(f) ? "fullyConverted" : "beingConverted";
		json(r, map("result", map("status", status)), false);
	}

	private void lock(Request r, boolean lock) throws IOException {
		File f = visible(r.account, r.get("fileID"));
		if (f == null || f.isDirectory()) {
			error(r, "fileNotFound");
			return;
		}
		long id = drive.id(f);
		String held = lockOf(id);
		if (perm(r.account, f) < 40) {
			error(r, "permissionDenied");
		} else if (lock && held != null && !held.startsWith(r.account.id + ",")) {
			error(r, "fileIsLocked");
		} else {
			// anyone who may change the file may also release someone else's lock
			drive.put("lock." + id, lock ? r.account.id + "," + System.currentTimeMillis() : null);
			json(r, map("result", map("locked", lock)), false);
		}
	}

	private void leave(Request r) throws IOException {
		File f = visible(r.account, r.get("projectID"));
		if (f == null || !drive.isRoot(f) || drive.isComputer(f)) {
			error(r, "operationFailed");
			return;
		}
		String key = "left." + drive.id(f);
		Set<String> left = drive.set(key);
		int members = 0;
		for (Account a : accounts) {
			members += a.team.equals(r.account.team) && !left.contains(Long.toString(a.id)) ? 1 : 0;
		}
		if (members <= 1) {
			error(r, "leaveProjectNotAllowed");
			return;
		}
		left.add(Long.toString(r.account.id));
		drive.putSet(key, left);
		json(r, map("result", map("left", true)), false);
	}

	// media ////////////////////////////////////////////////////////////////////////////////////

	private void media(Request r, String rest) throws IOException {
		String[] s = rest.split("/");
		String id = s[0], kind = s.length > 1 ? s[1] : "contents";
		int page = 1;
		if (id.matches("\\d+p\\d+")) {
			page = Integer.parseInt(id.substring(id.indexOf('p') + 1));
			id = id.substring(0, id.indexOf('p'));
		}
		File f = visible(r.account, id);
		if (f == null || f.isDirectory()) {
			send(r.ex, 404, "text/plain", bytes("no such file"));
			return;
		}
		String mime = mime(f.getName());
		String etag = drive.checksum(f) + "-" + kind + page;
		if (etag.equals(r.ex.getRequestHeaders().getFirst("If-None-Match"))) {
			r.ex.getResponseHeaders().add("ETag", etag);
			r.ex.sendResponseHeaders(304, -1);
			return;
		}
		byte[] data = null;
		String type = mime;
		int width = kind.equals("small") ? 64 : kind.equals("medium") ? 200 : 800;
		if (kind.equals("contents") || kind.equals("download")) {
			data = Files.readAllBytes(f.toPath());
			if (kind.equals("download")) {
				r.ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
			}
		} else if (kind.equals("video") && isMedia(mime) && Render.videoContainer(f) != null) {
			// the stand-in "conversion" keeps the stream as it is
			data = Files.readAllBytes(f.toPath());
		} else if (kind.equals("pdf") && isDocument(mime)) {
			type = "application/pdf";
			data = mime.equals(type) ? Files.readAllBytes(f.toPath()) : Render.pdf(f.getName(), Render.text(f, mime));
		} else if (Arrays.asList("small", "medium", "large").contains(kind)) {
			type = "image/png";
			data = mime.startsWith("image/") ? Render.scaled(f, width)
					: mime.equals("application/pdf") ? Render.pdfPage(f, page, width) : null;
			if (data == null && !isMedia(mime)) {
				data = Render.page(f.getName(), Render.text(f, mime), page, pages(f), width);
			}
		}
		if (data == null) {
			send(r.ex, 404, "text/plain", bytes("no " + kind + " for this file"));
			return;
		}
		r.ex.getResponseHeaders().add("ETag", etag);
		send(r.ex, 200, type, data);
	}

	private void publicLink(Request r, String token) throws IOException {
		List<File> all = new ArrayList<File>();
		Drive.allFiles(drive.root, all);
		for (File f : all) {
			if (token.equals(drive.get("link." + drive.id(f)))) {
				r.ex.getResponseHeaders().add("Content-Disposition", "inline; filename=\"" + f.getName() + "\"");
				send(r.ex, 200, mime(f.getName()), Files.readAllBytes(f.toPath()));
				return;
			}
		}
		send(r.ex, 404, "text/plain", bytes("this link is no longer valid"));
	}

	// output /////////////////////////////////////////////////////////////////////////////////////

	/** Sends JSON; a model reply carries an ETag and answers 304 when the client has that one. */
	void json(Request r, Object value, boolean etag) throws IOException {
		byte[] body = bytes(json(value));
		if (etag) {
			String tag = hex(md5(body));
			r.ex.getResponseHeaders().add("ETag", tag);
			if (tag.equals(r.ex.getRequestHeaders().getFirst("If-None-Match"))) {
				r.ex.sendResponseHeaders(304, -1);
				return;
			}
		}
		send(r.ex, 200, "application/json; charset=utf-8", body);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static byte[] bytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	/** An ordered map of the given keys and values; null values are left out. */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				m.put((String) kv[i], kv[i + 1]);
			}
		}
		return m;
	}

	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		json(sb, o);
		return sb.toString();
	}

	private static void json(StringBuilder sb, Object o) {
		if (o instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sep);
				json(sb, e.getKey().toString());
				sb.append(':');
				json(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			String sep = "";
			for (Object e : (Collection<?>) o) {
				sb.append(sep);
				json(sb, e);
				sep = ",";
			}
			sb.append(']');
		} else if (o instanceof String) {
			sb.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		} else {
			sb.append(o);
		}
	}

	static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}
}
