/*
 * Checks that the feature parsers for automation, shop, security status and the Darkmoon records
 * fill defaults into sparse or odd JSON. It also checks which malformed shapes throw JSONException
 * instead. Missing automation flags are read in their restrictive direction, so an empty reply
 * allows no actions.
 */
package com.qualevel.neural.data

import com.qualevel.neural.ui.screens.SecurityStatusParser
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeatureParserRulesTest {
    @Test
    fun automationReadsSparseRepliesAsRestrictive() {
        val status = AutomationJson.status(JSONObject("{}"))
        // An empty object yields read-only, admin setup required and local only, and actions are
        // not allowed.
        assertTrue(status.readOnly && status.requiresAdminSetup && status.localOnly)
        assertFalse(status.actionsAllowed)
        val device = AutomationJson.devices(
            JSONObject("""{"devices":[{"id":"l","name":"L","capabilities":[{"action":"dim","value_type":"number","max_length":0}]}]}""")
        ).single()
        // The device has no read-only field in the JSON, yet it reads as read-only.
        assertTrue(device.readOnly)
        assertNull(device.capabilities[0].minimum)
        // A max_length of 0 reads as null, as does the missing minimum.
        assertNull(device.capabilities[0].maxLength)
        val proposal = AutomationJson.proposal(
            JSONObject("""{"approval_id":"a","action_hash":"h","entity_id":"l","entity_name":"L","action":"off","value":null,"expires_at":1}""")
        )
        // A JSON null value reads as Kotlin null, not as the text null.
        assertNull(proposal.value)
        // states requires its field, so an empty object throws.
        assertThrows(JSONException::class.java) { AutomationJson.states(JSONObject("{}")) }
    }

    @Test
    fun shopAndSecurityFillDefaults() {
        // The bare number 3 in listings is skipped, leaving the one object listing.
        val shop = ShopJson.dashboard(JSONObject("""{"listings":[3,{"id":"x","validation":{"errors":["no photo"]}}]}"""))
        // Missing revenue reads as NaN, not 0, so a missing value and a zero stay distinct.
        assertTrue(shop.kpis.revenueMtd.isNaN())
        assertEquals(listOf("x"), shop.listings.map { it.id })
        // A listing with validation errors and no state reads as needs_work.
        assertEquals("needs_work", shop.listings[0].state)
        val sections = SecurityStatusParser.parse(JSONObject("""{"remote_access":{"state":"ACTIVE"},"transport":{"tls_configured":true}}""")).toMap()
        // The state ACTIVE is shown as text starting with Active. With no check time there is no
        // Last checked part.
        assertTrue(sections.getValue("Remote access").startsWith("Active"))
        assertFalse(sections.getValue("Remote access").contains("Last checked"))
        assertTrue(sections.getValue("Transport").startsWith("TLS endpoint configured"))
    }

    @Test
    fun darkmoonRecordsTakeTheirFallbacks() {
        // Here the job is nested under a job key; the next call below reads the same record from
        // the top level.
        val job = DarkmoonJob.from(JSONObject("""{"job":{"id":"j","findings":[{"title":"t"}],"progress":{"percent":50}}}"""))
        assertEquals("j", job.id)
        // A finding without severity gets an empty string.
        assertEquals("", job.findings.single().severity)
        assertEquals(50, job.progress.percent)
        assertEquals("j2", DarkmoonJob.from(JSONObject("""{"id":"j2"}""")).id)
        val catalog = DarkmoonCatalog.from(JSONObject("""{"profiles":{"quick":["ports"],"odd":"x"},"profile_meta":{"quick":{}}}"""))
        // A profile whose value is not a list reads as an empty list.
        assertEquals(emptyList<String>(), catalog.profiles["odd"])
        // A meta entry with no label takes its profile key as the label.
        assertEquals("quick", catalog.profileMeta.getValue("quick").label)
        // A meta entry that is a number rather than an object throws.
        assertThrows(JSONException::class.java) { DarkmoonCatalog.from(JSONObject("""{"profile_meta":{"quick":1}}""")) }
        val business = DarkmoonBusiness.from(JSONObject("""{"packages":{"basic":{}}}"""))
        assertEquals("Sample Studio", business.businessName)
        // An empty package falls back to its key as label, and to a default currency and business
        // name.
        assertEquals("basic", business.packages.single().label)
        assertEquals("ZAR", business.packages.single().currency)
        val engagement = DarkmoonEngagement.listFrom(JSONObject("""{"engagements":[{"scope_hosts":["a",1]}]}""")).single()
        assertTrue(engagement.quoteAmount.isNaN())
        // A missing quote reads as NaN, and the non-string host 1 becomes the text 1.
        assertEquals(listOf("a", "1"), engagement.scopeHosts)
        // A target entry that is a number throws, unlike shop listings, where such entries are
        // skipped.
        assertThrows(JSONException::class.java) { DarkmoonTarget.listFrom(JSONObject("""{"targets":[1]}""")) }
    }
}
