package expo.modules.readerengine

/** Orders cache groups oldest first by modification time. */
private class PruneCacheComparator : Comparator<ReaderPlaybackService.CacheGroup> { override fun compare(a: ReaderPlaybackService.CacheGroup, b: ReaderPlaybackService.CacheGroup): Int = compareValues(a.modified, b.modified) }
