package expo.modules.readerengine

// Which media controllers may drive the session: those the session
// recognises, this app itself, and a fixed set of platform packages.
object MediaControllerAccess {
    val PLATFORM_PACKAGES = setOf(
        "android",
        "com.android.systemui",
        "com.android.bluetooth",
        "com.google.android.bluetooth",
        "android.media.session.MediaController",
    )

    /**
     * Any one condition suffices; package names must match exactly.
     */
    fun allows(
        ownPackage: String,
        controllerPackage: String,
        recognisedBySession: Boolean,
    ): Boolean = recognisedBySession ||
        controllerPackage == ownPackage ||
        controllerPackage in PLATFORM_PACKAGES
}
