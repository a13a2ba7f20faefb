/*
 * The two kinds of follow list, each with a display caption; the ordinal is used as a tab index
 * and intent extra.
 */
package com.selvefen.glo3d.activity.follow;

public enum FollowType {
	Followers("Followers"),
	Following("Following");

	private String caption;

	FollowType(final String _caption) {
		this.caption = _caption;
	}

	public String getCaption() {
		return caption;
	}
}
