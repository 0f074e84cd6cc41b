package com.qualevel.neural.ui.screens

/**
 * Binary units are used, and each tier is chosen by the largest unit that fits. For example,
 * 1_572_864 gives "1.5 MiB", and 1023 gives "1023 B". The format uses the default locale, so the
 * decimal separator may be a comma. Zero and negative values fall through to plain bytes.
 */
fun formatBytesUi(bytes: Long): String = when {
    bytes >= 1_073_741_824L -> "%.1f GiB".format(bytes / 1_073_741_824.0)
    bytes >= 1_048_576L -> "%.1f MiB".format(bytes / 1_048_576.0)
    bytes >= 1024L -> "%.1f KiB".format(bytes / 1024.0)
    else -> "$bytes B"
}
