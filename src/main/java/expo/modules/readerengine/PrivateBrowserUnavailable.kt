/*
 * An IllegalStateException with a fixed message, raised when private sign-in cannot proceed.
 */
package expo.modules.readerengine

class PrivateBrowserUnavailable : IllegalStateException(
  "Private sign-in requires Chrome with isolated browsing support. Update Chrome or use Continue with ChatGPT.",
)
