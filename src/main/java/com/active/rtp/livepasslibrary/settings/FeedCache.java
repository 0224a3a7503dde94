/*
 * Process-wide map from feed name to parsed feed object, reached through sharedCache. A later
 * cacheFeeds call under the same name replaces the earlier feed.
 */
package com.active.rtp.livepasslibrary.settings;

import java.util.HashMap;
import java.util.Map;

/** In-memory cache of parsed feeds, one for the app's life. */
public class FeedCache {

	private static final FeedCache instance = new FeedCache();
	private final Map<String, Object> feeds = new HashMap<String, Object>();

	public static FeedCache sharedCache() {
		return instance;
	}

	/** The feed cached under that name, or null. */
	public Object getFeedsFromCache(String name, int n) {
		return feeds.get(name);
	}

	public void cacheFeeds(String name, Object feed) {
		feeds.put(name, feed);
	}
}
