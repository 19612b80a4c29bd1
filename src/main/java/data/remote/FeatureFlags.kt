/*
 * Exposes one constant flag, which is inlined at compile time wherever it is read.
 */
package data.remote

/**
 * Compile-time feature-flags.
 */
object FeatureFlags {
    const val ONE_MACHINE_PER_ACCOUNT = true
}
