/*
 * Exposes the companion's foreignLetter check as an integer predicate.
 */
package expo.modules.readerengine

private fun ladderUnsupported(receiver: EnglishPhonemizer.Companion): (Int) -> Boolean =
    receiver::foreignLetter
