/*
 * Supplies Android implementations of small platform helpers: wall-clock time, compact timestamp
 * formatting, a user-agent string, the first non-loopback IPv4 address, and random UUIDs.
 */
package com.brinorel.lifecompanion.data.repository

fun currentTimeMillis(): Long = System.currentTimeMillis()

fun formatTimestampYYMMDDHHmm(millis: Long): String {
    // Formats in the device's default time zone with a US locale so the digits stay ASCII, giving
    // ten digits: two each for year, month, day, hour and minute.
    val sdf = java.text.SimpleDateFormat("yyMMddHHmm", java.util.Locale.US)
    return sdf.format(java.util.Date(millis))
}

fun getPlatformUserAgent(): String {
    return "LifeCompanion/1.0 (Android; SDK ${android.os.Build.VERSION.SDK_INT}; ${android.os.Build.MODEL})"
}

fun getPlatformIpAddress(): String? {
    try {
        val interfaces = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
        for (intf in interfaces) {
            val addrs = java.util.Collections.list(intf.inetAddresses)
            for (addr in addrs) {
                if (!addr.isLoopbackAddress) {
                    val sAddr: String? = addr.hostAddress
                    if (sAddr != null) {
                        // Treats any address text without a colon as IPv4, since IPv6 text always
                        // contains colons; the first match across all interfaces wins.
                        val isIPv4 = sAddr.indexOf(':') < 0
                        if (isIPv4) return sAddr
                    }
                }
            }
        }
    } catch (e: Exception) {
    }
    // Reached when no non-loopback IPv4 address exists or when enumerating interfaces throws.
    return null
}

fun randomUUID(): String {
    return java.util.UUID.randomUUID().toString()
}
