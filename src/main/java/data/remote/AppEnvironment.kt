/*
 * Compile-time build settings: environment name, display and directory names, a single-instance
 * port, update channel and source, and the API base URLs for both environments, with the selected
 * one in API_BASE_URL.
 */
package data.remote

object AppEnvironment {
    const val ENVIRONMENT = "production"
    const val SOURCE_COMMIT = "416bc9c711ee8c1dc1b79ccb28fb36b8e0da2bd5"
    const val SOURCE_CLEAN = true
    const val DISPLAY_NAME = "ZTune"
    const val API_BASE_URL = "https://backend.example"
    const val STORAGE_DIRECTORY_NAME = "ZuneTune"
    const val INSTALL_DIRECTORY_NAME = "ztune"
    const val PACKAGE_NAME = "ztune"
    const val SINGLE_INSTANCE_PORT = 47291
    const val UPDATES_ENABLED = true
    const val UPDATE_CHANNEL = "PRODUCTION"
    const val UPDATE_REPOSITORY = "Zune_Tune_Pro"
    const val UPDATE_CONFIG_URL = "https://raw.githubusercontent.com/example-user/example-repo/main/update-config.xml"
    const val PRODUCTION_API_BASE_URL = "https://backend.example"
    const val DEVELOPMENT_API_BASE_URL = "https://backend-dev.example"

    /**
     * Both checks compare ENVIRONMENT by exact string, so with "production" only isProduction is
     * true.
     */
    val isDevelopment: Boolean get() = ENVIRONMENT == "development"
    val isProduction: Boolean get() = ENVIRONMENT == "production"
}
