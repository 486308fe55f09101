package com.jalranix.android.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.jalranix.android.R;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.client.json.JsonApiConstants;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The list icons. The interface definition's "icons" object maps the server's icon names to the
 * app's drawables ({"mapping":{"name":"drawable",...},"default":"drawable"}); an unmapped name is
 * looked up as a drawable itself, and a folder or file icon stands in for an unknown one.
 */
public class IconUtil {

	private static final Map<String, String> iconsMapper = new LinkedHashMap<String, String>();
	private static String defaultIcon;

	/**
	 * The parser sits on the "icons" object's START_OBJECT and ends on its END_OBJECT.
	 */
	public static synchronized void valueOf(JsonParser jp) throws IOException {
		iconsMapper.clear();
		defaultIcon = null;
		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			String field = jp.getCurrentName();
			jp.nextToken();
			if (JsonApiConstants.MAPPING.equals(field)) {
				while (jp.nextToken() == JsonToken.FIELD_NAME) {
					String name = jp.getCurrentName();
					jp.nextToken();
					iconsMapper.put(name, jp.getText());
				}
			} else if (JsonApiConstants.DEFAULT.equals(field)) {
				defaultIcon = jp.getText();
			} else {
				jp.skipChildren();
			}
		}
	}

	public static synchronized Map<String, String> getIconsMapper() {
		return iconsMapper;
	}

	/**
	 * Writes the fields into the "icons" object the caller has opened.
	 */
	public static synchronized void writeJson(JsonGenerator jg) throws IOException {
		jg.writeObjectFieldStart(JsonApiConstants.MAPPING);
		for (Map.Entry<String, String> e : iconsMapper.entrySet()) {
			jg.writeStringField(e.getKey(), e.getValue());
		}
		jg.writeEndObject();
		if (defaultIcon != null) {
			jg.writeStringField(JsonApiConstants.DEFAULT, defaultIcon);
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
			String mapped;
			synchronized (IconUtil.class) {
				mapped = iconsMapper.containsKey(name) ? iconsMapper.get(name) : name;
			}
			d = CacheManager.getDrawable(mapped, res);
		}
		if (d == null && defaultIcon != null && !"container".equals(item.getType())) {
			d = CacheManager.getDrawable(defaultIcon, res);
		}
		if (d == null) {
			d = res.getDrawable("container".equals(item.getType()) ? R.drawable.folder : R.drawable.file);
		}
		d = processLockIcon(item, v, d.mutate(), false);
		d.setAlpha(offline ? 96 : 255);
		v.setImageDrawable(d);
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
			layers.setLayerInset(1, w / 2, h / 2, 0, 0);
		}
		return layers;
	}
}
