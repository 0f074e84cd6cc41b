// Part of the stand-ins' starter (see StandIns), not of the app: a JUnit listener that surefire runs
// before the first test, so the JVM trusts the run's certificate before any client is built. OkHttp
// clients take their trust once, when built, and AtlasApi builds its shared one when first loaded.
package com.qualevel.neural.stubs

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class TrustRunCertificate : RunListener() {
    override fun testRunStarted(description: Description?) {
        StandIns.trust(StandIns.runCertificate())
    }
}
