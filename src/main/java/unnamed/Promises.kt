package unnamed

/** The argument type a promise-taking AsyncFunction describes. */
typealias ReaderArgument = expo.modules.kotlin.Promise
