/*
 * Keeps a process-wide map from the server's icon names to picture URLs, which is read from the
 * interface JSON and written back to it, and uses that map together with the app's drawables to
 * pick each list item's icon. setIcon tries a bundled drawable, then the cached server picture,
 * then a folder or file default. It then adds a lock badge and fades the icon for items that
 * cannot be used offline. A server picture that is not cached yet is fetched once in the
 * background and shows on a later call.
 */
package com.jalranix.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.jalranix.android.R;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.tasks.LoadModelTask;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The list icons. The interface definition's "icons" object maps the server's icon names to the
 * URLs of their pictures; a name that the app has as a drawable uses that, else the server's
 * picture once it is in the cache, else a folder or file icon.
 */
public class IconUtil {

	/**
	 * Insertion order is kept, so writeJson writes the icons back in the order they were read.
	 */
	private static final Map<String, String> iconsMapper = new LinkedHashMap<String, String>();
	/**
	 * Names whose picture fetch has started; each name is added only once, so its picture is
	 * fetched at most once while the class is loaded.
	 */
	private static final Set<String> requested = new HashSet<String>();

	/**
	 * The parser sits on the "icons" object's START_OBJECT and ends on its END_OBJECT.
	 */
	public static synchronized void valueOf(JsonParser jp) throws IOException {
		// Each read replaces the whole map.
		iconsMapper.clear();
		// The loop stops at the first token that is not a field name, which is the closing
		// END_OBJECT, and each value is stored as its text.
		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			String name = jp.getCurrentName();
			jp.nextToken();
			iconsMapper.put(name, jp.getText());
		}
	}

	public static synchronized Map<String, String> getIconsMapper() {
		// Returns the map itself, not a copy; the lock covers only this call.
		return iconsMapper;
	}

	/**
	 * Writes the fields into the "icons" object the caller has opened.
	 */
	public static synchronized void writeJson(JsonGenerator jg) throws IOException {
		for (Map.Entry<String, String> e : iconsMapper.entrySet()) {
			jg.writeStringField(e.getKey(), e.getValue());
		}
	}

	/**
	 * The item's icon, faded when it cannot be used offline.
	 */
	public static void setIcon(ImageView v, DataItem item, boolean offline) {
		Resources res = v.getResources();
		Drawable d = null;
		String name = item.getIconName();
		if (name != null && name.length() > 0) {
			// The name is lowercased with dashes turned into underscores to look for a resource,
			// so "Doc-Pdf" becomes "doc_pdf"; zero means there is none, and the cache is still
			// asked with the original name.
			if (res.getIdentifier(name.toLowerCase().replaceAll("-", "_"), "drawable", "com.jalranix.android") != 0) {
				d = CacheManager.getDrawable(name, res);
			} else {
				d = serverIcon(name, res);
			}
		}
		if (d == null) {
			d = res.getDrawable("container".equals(item.getType()) ? R.drawable.folder : R.drawable.file);
		}
		// mutate keeps the alpha set below from changing other users of the same drawable.
		d = processLockIcon(item, v, d.mutate(), false);
		// 96 out of 255 is roughly 38% opacity.
		d.setAlpha(offline ? 96 : 255);
		v.setImageDrawable(d);
	}

	/**
	 * The server's picture for the name from the cache; the first time it is fetched in the
	 * background.
	 */
	private static Drawable serverIcon(String name, Resources res) {
		String url;
		synchronized (IconUtil.class) {
			url = iconsMapper.get(name);
		}
		if (url == null) {
			return null;
		}
		// The cache entry is keyed by "icon-" plus the name.
		MediaModel model = MediaModel.getMediaModel("icon-" + name, url, ViewerContext.UrlType.SMALL);
		Bitmap b = model.getBitmap();
		if (b == null) {
			synchronized (IconUtil.class) {
				// add returns false for a name already requested, so only the first miss starts a
				// task; until that task has run, callers get null and the default icon.
				if (requested.add(name)) {
					new LoadModelTask(model).execute();
				}
			}
			return null;
		}
		return new BitmapDrawable(res, b);
	}
	/**
	 * Puts the lock badge on the icon of a locked item.
	 */
	public static Drawable processLockIcon(DataItem item, ImageView v, Drawable d, boolean scaleBadge) {
		if (item == null || !item.isLocked()) {
			return d;
		}
		LayerDrawable layers = new LayerDrawable(new Drawable[] { d, v.getResources().getDrawable(R.drawable.ic_menu_lock) });
		if (scaleBadge) {
			// a thumbnail is larger than an icon: keep the badge in its lower right quarter
			int w = Math.max(d.getIntrinsicWidth(), 2), h = Math.max(d.getIntrinsicHeight(), 2);
			// The sizes are floored at 2 so that each half is at least 1; a 96 by 96 picture gets
			// the badge inset 48 from the left and the top.
			layers.setLayerInset(1, w / 2, h / 2, 0, 0);
		}
		return layers;
	}
}
