/*
 * Resolves resource ids by prefixed name. Each public lookup only chooses the resource type and
 * shares getId. dispose drops the context, and a lookup after that fails with a
 * NullPointerException.
 */
package com.sz.fspmobile.util;

import android.content.Context;

/**
 * Looks up the resources named "prefix_name" in the context's package. A name that already
 * starts with the prefix is taken as it is. Each lookup gives -1 where there is none.
 */
public class ResourceHelper {

	private String prefix;
	private Context context;

	public ResourceHelper(String prefix, Context context) {
		this.prefix = prefix;
		this.context = context;
	}

	public int getXmlId(String name) {
		return getId(name, "xml");
	}

	public int getLayoutId(String name) {
		return getId(name, "layout");
	}

	public int getItemId(String name) {
		return getId(name, "id");
	}

	public int getStringId(String name) {
		return getId(name, "string");
	}

	public int getDrawableId(String name) {
		return getId(name, "drawable");
	}

	private int getId(String name, String type) {
		// Example with prefix fsp: both title and fsp_title look up fsp_title.
		String resName = name.startsWith(prefix + "_") ? name : prefix + "_" + name;
		int id = context.getResources().getIdentifier(resName, type, context.getPackageName());
		// getIdentifier answers 0 for an unknown name, which becomes -1 here.
		return id == 0 ? -1 : id;
	}

	public void dispose() {
		context = null;
	}
}
