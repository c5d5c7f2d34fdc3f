/*
 * Holds one app entry's title, package name and link; AppListAdapter shows the title and looks up
 * the entry's icon by package name.
 */
package com.veldenia.ios7;

public class AppInfo {
	private String title;
	private String packageName;
	private String link;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
