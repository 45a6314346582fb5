package unnamed

/** The promise a JS call waits on, under the names the callers use. */
typealias Promise = expo.modules.kotlin.Promise

typealias ResultPromise = expo.modules.kotlin.Promise

/** The argument type a promise-taking AsyncFunction describes. */
typealias ReaderArgument = expo.modules.kotlin.Promise
