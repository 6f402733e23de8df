/*
 * Drives the account screens and the Membership gate against a CloudService serving the cloud
 * host. The screen tests sign in with a password or a device code, sign out, and follow a Premium
 * feature to the account screen. The gate test changes the plan the service reports and calls
 * Membership.refresh after each change. The last test feeds altered tokens to Membership.claims.
 */
package org.minerix.launcher

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.minerix.standin.CloudService
import org.minerix.standin.Publisher

/** Account & Premium: signing in and out, the plan, and the Premium gate (Membership). */
class AccountTest : AppTest() {
    /** A paid plan whose terms the test sets: the account stand-in reports them as the membership. */
    class Plan : CloudService() {
        /**
         * Volatile so that a plan the test thread assigns is seen by whichever thread calls
         * status; each test step assigns a new object rather than editing this one.
         */
        @Volatile var terms = JSONObject()
        /**
         * Every key in terms is written over the base status, so premium, expires or features set
         * here replace what super.status returned.
         */
        override fun status(account: JSONObject): JSONObject = super.status(account).also { s -> terms.keys().forEach { s.put(it, terms.get(it)) } }
    }

    @Test
    fun signInAndOutShowsThePlan() {
        services("cloud-service.example" to CloudService())
        val setup = launch(SetupActivity::class.java)
        click(setup, "Sign In & Restore My Provider")
        val screen = next(setup)
        assertTrue(screen is AccountActivity)
        type(screen, 0, "viewer@example.com")
        type(screen, 1, "viewer-pass")
        click(screen, "Sign In")
        // waitUntil keeps idling so the sign-in can finish, and fails after 15 seconds.
        waitUntil("the sign-in") { shows(screen, "Signed in as viewer@example.com") }
        assertTrue(shows(screen, "Plan: Free") && shows(screen, "·  My List · Premium"))
        // The stored account is the id, not the email.
        assertEquals("acct-viewer", MembershipStore(app).accountId())

        click(screen, "Sign Out")
        answer("Sign Out")
        waitUntil("the sign-out") { shows(screen, "Signed out.") }
        assertTrue(shows(screen, "SIGN IN"))
        // After sign-out accountId reads as an empty string, not null.
        assertEquals("", MembershipStore(app).accountId())
    }

    @Test
    fun wrongPasswordIsRefused() {
        services("cloud-service.example" to CloudService())
        val screen = launch(AccountActivity::class.java)
        type(screen, 0, "viewer@example.com")
        type(screen, 1, "not-the-password")
        click(screen, "Sign In")
        waitUntil("the refusal") { shows(screen, "The email address or password is not correct.") }
        assertEquals("", MembershipStore(app).accountId())
    }

    @Test
    fun televisionSignsInWithACodeApprovedOnThePhone() {
        val cloud = CloudService()
        services("cloud-service.example" to cloud)
        val screen = launch(AccountActivity::class.java)
        click(screen, "Sign In with Your Phone")
        waitUntil("the code") { shows(screen, "Code: ") }
        // The code is the rest of the first label with that prefix, so "Code: ABCD" gives ABCD.
        val code = texts(screen).first { it.startsWith("Code: ") }.removePrefix("Code: ")
        // Approving on the service plays the phone's part, and the screen then signs in with no
        // further click.
        assertTrue(cloud.approveLink(code, "viewer@example.com"))
        waitUntil("the approval") { shows(screen, "Signed in as viewer@example.com") }
        assertEquals("acct-viewer", MembershipStore(app).accountId())
    }

    @Test
    fun premiumFeatureWhileUnpaidLeadsToTheAccountScreen() {
        signIn()
        val screen = launch(LocalBackupActivity::class.java)
        click(screen, "My List")
        val account = next(screen)
        assertTrue(account is AccountActivity)
        assertTrue(shows(account, "My List needs Premium"))
    }

    @Test
    fun premiumAllowsOnlyWhileTheReportedPlanHolds() {
        val plan = Plan()
        signIn(cloud = plan)
        assertFalse(Membership.allows(app, PremiumFeature.SPORTS))
        plan.terms = JSONObject().put("premium", true)
        // allows answers from what the last refresh stored, so each change to terms needs a
        // refresh before it counts.
        Membership.refresh(app)
        assertTrue(Membership.allows(app, PremiumFeature.SPORTS))
        // A membership that lapsed, or one that lists its features without this one, refuses.
        plan.terms = JSONObject().put("premium", true).put("expires", System.currentTimeMillis() / 1000 - 60)
        Membership.refresh(app)
        assertFalse(Membership.allows(app, PremiumFeature.SPORTS))
        // features names only my_list, so MY_LIST passes and SPORTS is refused while premium is
        // still true.
        plan.terms = JSONObject().put("premium", true).put("features", org.json.JSONArray().put("my_list"))
        Membership.refresh(app)
        assertTrue(Membership.allows(app, PremiumFeature.MY_LIST))
        assertFalse(Membership.allows(app, PremiumFeature.SPORTS))
        // Signed out, nothing is allowed.
        Membership.signOut(app)
        assertFalse(Membership.allows(app, PremiumFeature.MY_LIST))
    }

    @Test
    fun claimsAcceptOnlyThePublishersSignature() {
        val token = Publisher.sign(JSONObject().put("purpose", "test").put("n", 1))
        assertEquals("test", Membership.claims(token)?.optString("purpose"))
        // The signed token has three dot-separated parts: header, body and signature.
        val (head, body, signature) = token.split('.')
        val altered = CloudCrypto.b64(JSONObject().put("purpose", "other").put("n", 1).toString().toByteArray())
        assertNull(Membership.claims("$head.$altered.$signature"))
        val otherKey = CloudCrypto.b64("{\"alg\":\"ES256\",\"kid\":\"publisher-2\"}".toByteArray())
        // A header that names another key id is refused, even with the original body and
        // signature.
        assertNull(Membership.claims("$otherKey.$body.$signature"))
        assertNull(Membership.claims("$head.$body"))
    }
}
