package com.wireguard.android.util

import java.util.Locale

object QuantityFormatter {
    /** A byte count in B, KiB, MiB or GiB, with two decimals above bytes. */
    @JvmStatic
    fun formatBytes2(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024L * 1024 -> String.format(Locale.ROOT, "%.2f KiB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.ROOT, "%.2f MiB", bytes / (1024.0 * 1024))
        else -> String.format(Locale.ROOT, "%.2f GiB", bytes / (1024.0 * 1024 * 1024))
    }
}
