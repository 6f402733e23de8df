package org.minerix.launcher

import org.junit.Assert.assertTrue
import org.junit.Test
import org.minerix.standin.SportsFeeds

/** The Sports Hub on a phone: "Sports Hub" in the More menu, behind Premium, with the feed stand-in's day. */
class SportsPhoneTest : SportsCase() {
    override val television = false

    @Test
    fun moreOpensTheSportsHubWithPremiumOnly() {
        val home = launch(MobileActivity::class.java)
        click(home, "Tab: More")
        answer("Sports Hub")
        val account = next(home)
        assertTrue(account is AccountActivity && shows(account, "Sports Hub needs Premium"))

        premium(*SportsFeeds.hosts())
        val again = launch(MobileActivity::class.java)
        click(again, "Tab: More")
        answer("Sports Hub")
        val hub = next(again) as SportsActivity
        waitUntil("today's football from the feed") { shows(hub, "Northside vs Harbour Town") }
        assertTrue(shows(hub, "● LIVE 40' · Westbrook vs Millford"))
    }
}
