/*
 * Part of the stand-in server (see StandInServer): the web pages of the item actions, which do
 * their action on the drive, and the sign-up and forgot-password pages. Each page defines the
 * global Native the app's bridge calls (onload, getTitlebar, and after an action
 * actionResponseType / actionResponseItemType / actionResponseItemId giving
 * "dismiss-updated|dismiss-deleted,container|item,<id>") and Page.doCancel / Page.save for the
 * native title bar; it calls soonrInterface.doneWithPage() once loaded. Without the app's bridge
 * the forms work as plain HTML forms (POST to the same address).
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

final class Pages {

	private Pages() {
	}

	static void handle(StandInServer s, StandInServer.Request r) throws IOException {
		String action = r.get("action") == null ? "" : r.get("action");
		boolean post = r.method.equals("POST");
		if (r.path.equals("/signup")) {
			signup(s, r, post);
		} else if (r.path.equals("/forgotPassword")) {
			if (post) {
				redirect(r, "/Login?reset=sent");
			} else {
				send(r, page("Forgot password", "title[Forgot password]back[Back:Page.doCancel()]",
						"<form method='post'><p>E-mail <input name='email'></p><p><button>Send reset link</button></p></form>", null));
			}
		} else if (r.path.equals("/login.jsp") || r.path.equals("/Login")) {
			send(r, page("Log in", "", "<p>" + (r.get("reset") != null ? "A reset link was sent. " : "")
					+ "Log in with the app.</p>", null));
		} else if (action.equals("40")) {
			send(r, page("Done", "", "<p>Done.</p>", "dismiss,,"));
		} else if (r.account == null) {
			send(r, page("Session ended", "title[Session ended]left[Close:Page.doCancel()]", "<p>Please log in again.</p>", null));
		} else if (action.equals("qrcode")) {
			int size = r.get("size") == null ? 256 : Math.min(1024, Integer.parseInt(r.get("size")));
			String token = s.drive.get("link." + r.get("fileId"));
			if (token == null) {
				StandInServer.send(r.ex, 404, "text/plain", StandInServer.bytes("no public link"));
			} else {
				StandInServer.send(r.ex, 200, "image/png", Render.qr(s.publicUrl(r, token), size));
			}
		} else if (action.equals("165")) {
			addFolder(s, r, post);
		} else {
			File f = s.visible(r.account, r.get(action.equals("print") ? "fileId" : "id"));
			if (f == null) {
				send(r, page("Not found", "title[Not found]left[Close:Page.doCancel()]", "<p>This item no longer exists.</p>", null));
			} else if (action.equals("rename")) {
				rename(s, r, f, post);
			} else if (action.equals("delete")) {
				delete(s, r, f, post);
			} else if (action.equals("comments")) {
				comments(s, r, f, post);
			} else if (action.equals("link")) {
				link(s, r, f, post);
			} else if (action.equals("copy")) {
				copy(s, r, f, post);
			} else if (action.equals("print")) {
				print(r, f, post);
			} else {
				send(r, page("Unknown action", "title[Unknown action]left[Close:Page.doCancel()]", "", null));
			}
		}
	}

	private static void addFolder(StandInServer s, StandInServer.Request r, boolean post) throws IOException {
		File parent = s.visible(r.account, r.get("parentFolderId"));
		String name = r.get("name");
		String error = "";
		if (parent == null || !parent.isDirectory() || s.perm(r.account, parent) <= 40) {
			error = "You cannot add a folder here.";
		} else if (post && valid(name) && new File(parent, name).mkdir()) {
			s.drive.id(new File(parent, name));
			send(r, page("Folder added", "", "<p>Added " + esc(name) + ".</p>", "dismiss-updated,container," + s.drive.id(parent)));
			return;
		} else if (post) {
			error = "Choose another name.";
		}
		send(r, form("Add folder", error, "<p>Name <input name='name' value=''></p>", "Add"));
	}

	private static void rename(StandInServer s, StandInServer.Request r, File f, boolean post) throws IOException {
		String name = r.get("name");
		String error = "";
		if (s.perm(r.account, f) <= 40 || locked(s, r, f)) {
			error = "You cannot rename this item.";
		} else if (post && valid(name)) {
			try {
				f = s.drive.rename(f, name);
				send(r, page("Renamed", "", "<p>Renamed to " + esc(name) + ".</p>",
						f.isDirectory() ? "dismiss-updated,container," + parentId(s, f) : "dismiss-updated,item," + s.drive.id(f)));
				return;
			} catch (IOException e) {
				error = "Choose another name.";
			}
		} else if (post) {
			error = "Choose another name.";
		}
		send(r, form("Rename", error, "<p>Name <input name='name' value='" + esc(f.getName()) + "'></p>", "Save"));
	}

	private static void delete(StandInServer s, StandInServer.Request r, File f, boolean post) throws IOException {
		if (s.perm(r.account, f) <= 40 || s.drive.isRoot(f) || locked(s, r, f)) {
			send(r, form("Delete", "You cannot delete this item.", "", null));
		} else if (post) {
			String type = f.isDirectory() ? "container" : "item";
			long id = s.drive.id(f);
			s.drive.delete(f);
			send(r, page("Deleted", "", "<p>Deleted.</p>", "dismiss-deleted," + type + "," + id));
		} else {
			send(r, form("Delete", "", "<p>Delete " + esc(f.getName()) + (f.isDirectory() ? " and all it holds" : "") + "?</p>", "Delete"));
		}
	}

	private static void comments(StandInServer s, StandInServer.Request r, File f, boolean post) throws IOException {
		String key = "comments." + s.drive.id(f);
		String all = s.drive.get(key) == null ? "" : s.drive.get(key);
		if (post && r.get("text") != null && !r.get("text").trim().isEmpty()) {
			all += StandInServer.date(System.currentTimeMillis()) + "\t" + r.account.fullname + "\t"
					+ r.get("text").trim().replace('\n', ' ') + "\n";
			s.drive.put(key, all);
		}
		StringBuilder list = new StringBuilder("<ul>");
		for (String line : all.split("\n")) {
			String[] c = line.split("\t", 3);
			if (c.length == 3) {
				list.append("<li><b>").append(esc(c[1])).append("</b> ").append(esc(c[0])).append("<br>").append(esc(c[2])).append("</li>");
			}
		}
		list.append("</ul>");
		send(r, page("Comments", "title[Comments]left[Close:Page.doCancel()]right[Add:Page.save()]",
				list + "<form method='post'><p><textarea name='text'></textarea></p><p><button>Add comment</button></p></form>", null));
	}

	private static void link(StandInServer s, StandInServer.Request r, File f, boolean post) throws IOException {
		long id = s.drive.id(f);
		String token = s.drive.get("link." + id);
		if (r.get("done") != null || (post && r.get("remove") != null)) {
			if (r.get("remove") != null) {
				s.drive.put("link." + id, null);
			}
			send(r, page("Public link", "", "<p>Done.</p>", "dismiss-updated,item," + id));
			return;
		}
		if (post && token == null) {
			token = StandInServer.hex(StandInServer.md5(Long.toString(new SecureRandom().nextLong()).getBytes("UTF-8"))).substring(0, 12);
			s.drive.put("link." + id, token);
		}
		String body;
		if (token == null) {
			body = "<p>Anyone with a public link can download " + esc(f.getName()) + ".</p>"
					+ "<form method='post'><p><button>Create public link</button></p></form>";
		} else {
			String link = s.publicUrl(r, token);
			body = "<p>Public link: <a id='link' href='" + esc(link) + "'>" + esc(link) + "</a></p>"
					+ "<p><button onclick=\"soonrInterface.handleQRCodeResponse('" + r.account.id + "','" + id + "','"
					+ esc(link) + "','" + esc(f.getName().replace("'", "")) + "')\">QR code</button></p>"
					+ "<form method='post'><input type='hidden' name='remove' value='1'><p><button>Remove link</button></p></form>"
					+ "<p><a href='?" + esc(r.ex.getRequestURI().getRawQuery()) + "&done=1'>Done</a></p>";
		}
		send(r, page("Public link", "title[Public link]left[Done:Page.done()]", body, null));
	}

	private static void copy(StandInServer s, StandInServer.Request r, File f, boolean post) throws IOException {
		File target = post ? s.visible(r.account, r.get("project")) : null;
		if (target != null && s.drive.isRoot(target) && s.perm(r.account, target) > 40 && f.isFile()) {
			File to = new File(target, f.getName());
			int dot = f.getName().lastIndexOf('.');
			for (int i = 1; to.exists(); i++) {
				to = new File(target, dot > 0 ? f.getName().substring(0, dot) + " (" + i + ")" + f.getName().substring(dot)
						: f.getName() + " (" + i + ")");
			}
			Drive.copy(f, to);
			s.drive.id(to);
			send(r, page("Copied", "", "<p>Copied to " + esc(target.getName()) + ".</p>", "dismiss-updated,container," + s.drive.id(target)));
			return;
		}
		StringBuilder options = new StringBuilder("<p>Project <select name='project'>");
		for (File p : s.drive.roots(r.account.team, Drive.PROJECTS)) {
			if (s.visible(r.account, Long.toString(s.drive.id(p))) != null) {
				options.append("<option value='").append(s.drive.id(p)).append("'>").append(esc(p.getName())).append("</option>");
			}
		}
		send(r, form("Copy to project", post ? "Choose a project you may add files to." : "", options + "</select></p>", "Copy"));
	}

	/** Printing is a device the stand-in has not: the page only confirms the job. */
	private static void print(StandInServer.Request r, File f, boolean post) throws IOException {
		if (post) {
			send(r, page("Printing", "", "<p>" + esc(f.getName()) + " was sent to " + esc(r.get("printer")) + ".</p>", "dismiss,item,"
					+ r.get("fileId")));
		} else {
			send(r, form("Print", "", "<p>" + esc(f.getName()) + "</p><p>Printer <select name='printer'>"
					+ "<option>Office printer</option></select></p>", "Print"));
		}
	}

	private static void signup(StandInServer s, StandInServer.Request r, boolean post) throws IOException {
		String email = r.get("email"), password = r.get("password"), name = r.get("fullname"), team = r.get("team");
		String error = "";
		if (post) {
			boolean taken = false;
			for (StandInServer.Account a : s.accounts) {
				taken |= a.username.equalsIgnoreCase(email) || a.email.equalsIgnoreCase(email);
			}
			if (!valid(email) || !email.contains("@") || password == null || password.length() < 4 || !valid(team) || !valid(name)) {
				error = "Please fill in every field (a password of at least 4 characters).";
			} else if (taken) {
				error = "This e-mail already has an account.";
			} else {
				s.addAccount(email, password, name, team);
				for (String area : new String[] { Drive.PROJECTS + "/My project", Drive.COMPUTERS }) {
					new File(s.drive.root, team + "/" + area).mkdirs();
				}
				redirect(r, "/login.jsp?username=" + email.replace(" ", "%20"));
				return;
			}
		}
		send(r, page("Sign up", "title[Sign up]back[Back:Page.doCancel()]", (error.isEmpty() ? "" : "<p class='error'>" + esc(error) + "</p>")
				+ "<form method='post'><p>Name <input name='fullname'></p><p>E-mail <input name='email'></p>"
				+ "<p>Password <input type='password' name='password'></p><p>Team <input name='team'></p>"
				+ "<p><button>Sign up</button></p></form>", null));
	}

	// helpers ////////////////////////////////////////////////////////////////////////////////////

	private static boolean locked(StandInServer s, StandInServer.Request r, File f) {
		String lock = f.isFile() ? s.lockOf(s.drive.id(f)) : null;
		return lock != null && !lock.startsWith(r.account.id + ",");
	}

	private static String parentId(StandInServer s, File f) {
		return s.drive.isRoot(f) ? (s.drive.isComputer(f) ? "computer" : "projects") : Long.toString(s.drive.id(f.getParentFile()));
	}

	private static boolean valid(String name) {
		return name != null && !name.trim().isEmpty() && !name.startsWith(".") && !name.matches(".*[/\\\\:*?\"<>|].*");
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
				.replace("\"", "&quot;");
	}

	private static String form(String title, String error, String fields, String button) {
		return page(title, "title[" + title + "]left[Cancel:Page.doCancel()]" + (button == null ? "" : "right[" + button + ":Page.save()]"),
				(error.isEmpty() ? "" : "<p class='error'>" + esc(error) + "</p>") + (button == null ? ""
						: "<form method='post'>" + fields + "<p><button>" + esc(button) + "</button></p></form>")
						+ "<p><a href='" + StandInServer.WEB + "&action=40'>Cancel</a></p>", null);
	}

	/** A page; response is "type,itemType,itemId" after the action was done, null on a form. */
	private static String page(String title, String titlebar, String body, String response) {
		StringBuilder js = new StringBuilder("var Native = {onload: function() { return 'loaded'; },"
				+ " getTitlebar: function() { return '" + titlebar.replace("'", "\\'") + "'; },"
				+ " getNavigation: function() { return ''; }, getTabbar: function() { return ''; },"
				+ " getSegmentationUp: function() { return ''; }, orientationChange: function(degrees) {}};\n");
		if (response != null) {
			String[] p = response.split(",", -1);
			js.append("Native.actionResponseType = function() { return '").append(p[0]).append("'; };\n")
					.append("Native.actionResponseItemType = function() { return '").append(p[1]).append("'; };\n")
					.append("Native.actionResponseItemId = function() { return '").append(p[2]).append("'; };\n");
		}
		js.append("var Page = {doCancel: function() { if (window.soonrInterface) soonrInterface.closeWebView();"
				+ " else location.href = '" + StandInServer.WEB + "&action=40'; },"
				+ " save: function() { document.forms[0].submit(); return ''; },"
				+ " done: function() { location.href = location.href + '&done=1'; return ''; }};\n"
				+ "window.onload = function() { if (window.soonrInterface) soonrInterface.doneWithPage(); };\n");
		return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
				+ "<title>" + esc(title) + "</title><script>" + js + "</script></head><body><h1>" + esc(title) + "</h1>"
				+ body + "</body></html>";
	}

	private static void send(StandInServer.Request r, String html) throws IOException {
		StandInServer.send(r.ex, 200, "text/html; charset=utf-8", StandInServer.bytes(html));
	}

	private static void redirect(StandInServer.Request r, String to) throws IOException {
		r.ex.getResponseHeaders().add("Location", to);
		StandInServer.send(r.ex, 302, "text/plain", StandInServer.bytes(to));
	}
}
