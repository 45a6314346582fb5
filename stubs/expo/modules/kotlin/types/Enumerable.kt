// Stand-in for expo-modules-core (not served as a package): an enum that JS passes by its value.
package expo.modules.kotlin.types

interface Enumerable
