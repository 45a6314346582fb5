package unnamed

/** A callback of four strings: a preparation's id, run token, session and command. */
typealias FourArgCallback = (String, String, String, String) -> Unit
