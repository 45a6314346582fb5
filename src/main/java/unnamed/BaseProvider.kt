package unnamed

/** Serves app files through content URIs, as the manifest's provider entry configures. */
typealias BaseProvider = androidx.core.content.FileProvider
