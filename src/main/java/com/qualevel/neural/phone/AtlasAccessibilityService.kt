package com.qualevel.neural.phone

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/** The accessibility service that lets Atlas tap on screen while its eyes are open. */
class AtlasAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        EyesController.setEyesOpen(false)
        return super.onUnbind(intent)
    }

    /** Clicks the nearest clickable node around the first one on screen showing [label]. */
    fun clickText(label: String): Boolean {
        var node: AccessibilityNodeInfo? = rootInActiveWindow?.findAccessibilityNodeInfosByText(label)?.firstOrNull()
        while (node != null && !node.isClickable) node = node.parent
        return node?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true
    }

    companion object {
        @Volatile
        var instance: AtlasAccessibilityService? = null
            private set

        fun isEnabled(): Boolean = instance != null
    }
}
