/*
 * Resolves the backend addresses once, when the object is first used, and turns public storage
 * URLs into bare file names and back again.
 */
package com.brinorel.lifecompanion.config

/**
 * Where the app's backend is. Each address is a setting: a Java system property, else an
 * environment variable, else the default, which is the local backend stand-in on this machine.
 */
object ServerConfig {
    /**
     * Trailing slashes are trimmed so the URLs built in expandStorageUrl never hold "//" before
     * the storage path.
     */
    val SUPABASE_URL: String = setting("lifecompanion.supabase.url", "LIFECOMPANION_SUPABASE_URL", "http://127.0.0.1:54321").trimEnd('/')
    val SUPABASE_KEY: String = setting("lifecompanion.supabase.key", "LIFECOMPANION_SUPABASE_KEY", "local-anon-key")
    /**
     * SUPABASE_URL is declared above, so it is already set and trimmed when it is read here as the
     * default.
     */
    val HOLIDAY_API_URL: String = setting("lifecompanion.holiday.url", "LIFECOMPANION_HOLIDAY_URL", SUPABASE_URL).trimEnd('/')
    val EMULATOR_HOST: String = setting("lifecompanion.emulator.host", "LIFECOMPANION_EMULATOR_HOST", "127.0.0.1")

    private const val PUBLIC_STORAGE = "/storage/v1/object/public/"

    private fun setting(property: String, env: String, default: String): String =
        System.getProperty(property) ?: System.getenv(env) ?: default

    /** A public storage URL is kept as its bare file name; anything else is kept as it is. */
    fun shrinkStorageUrl(url: String?): String? {
        if (url == null || !url.contains(PUBLIC_STORAGE)) return url
        // Example: ".../storage/v1/object/public/avatars/u1/a.png" gives "a.png", which drops both
        // the bucket and the folder.
        return url.substringAfterLast("/")
    }

    /**
     * A file name (under userId's folder when given) or a bucket path becomes its public storage
     * URL; full URLs and data URIs are kept; no name gives null.
     */
    fun expandStorageUrl(path: String?, bucket: String, userId: String? = null): String? {
        // Besides blank input, the literal text "null" and any path ending in "/null" also count
        // as no name.
        if (path.isNullOrBlank() || path == "null" || path.endsWith("/null")) return null
        if (path.startsWith("http") || path.startsWith("data:") || path.startsWith("/")) return path
        // Example: "a.png" with bucket "avatars" and user "u1" gives SUPABASE_URL +
        // "/storage/v1/object/public/avatars/u1/a.png"; "x/a.png" keeps its own folder.
        val key = if (userId != null && !path.contains("/")) "$userId/$path" else path
        return "$SUPABASE_URL$PUBLIC_STORAGE$bucket/$key"
    }
}
