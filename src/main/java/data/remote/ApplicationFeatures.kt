/*
 * Compile-time constants for the feature set name, protocol and policy version numbers, save flags
 * and a manifest digest.
 */
package data.remote

object ApplicationFeatures {
    const val FEATURE_SET = "unified-editor-v1"
    const val EDIT_PROTOCOL_VERSION = 1
    const val BILLING_POLICY_VERSION = 4
    const val ORIGINAL_PURCHASE_PROTOCOL_VERSION = 1
    const val SAVES_VERIFIED = true
    const val DEVELOPMENT_SAVES_ENABLED = true
    const val MANIFEST_SHA256 = "eba17ea218fe391c8f87f62cc9a425d2952da8ce21e8504c19ecf9aabe09cba2"
}
