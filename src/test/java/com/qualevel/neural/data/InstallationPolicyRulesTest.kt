/*
 * Checks the revision rule for merging a server installation policy into the cached one. A lower
 * revision is ignored, while an equal or higher one replaces both the lock state and the revision.
 */
package com.qualevel.neural.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class InstallationPolicyRulesTest {
    @Test
    fun staleRevisionsAreIgnoredAndEqualOrNewerOnesApply() {
        val cached = CachedInstallationPolicy(locked = true, revision = 5)
        val stale = AuthoritativeInstallationPolicy(desiredLocked = false, revision = 4)
        val equal = AuthoritativeInstallationPolicy(desiredLocked = false, revision = 5)
        val newer = AuthoritativeInstallationPolicy(desiredLocked = false, revision = 6)

        // Revision 4 is below the cached 5, so apply returns the cached policy unchanged and
        // accepted returns null.
        assertEquals(cached, applyAuthoritativePolicy(cached, stale))
        assertNull(acceptedAuthoritativePolicy(cached, stale))
        // An equal revision 5 still applies, so the lock state can change without the revision
        // going up.
        assertEquals(CachedInstallationPolicy(false, 5), applyAuthoritativePolicy(cached, equal))
        assertEquals(CachedInstallationPolicy(false, 6), applyAuthoritativePolicy(cached, newer))
        assertEquals(newer, acceptedAuthoritativePolicy(cached, newer))
    }
}
