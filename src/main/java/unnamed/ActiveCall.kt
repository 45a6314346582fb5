package unnamed

/** An HTTP call in flight, which another thread may cancel. */
typealias ActiveCall = okhttp3.Call
