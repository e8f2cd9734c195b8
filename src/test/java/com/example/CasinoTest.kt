/*
 * Plays the casino mini-games (derby, blackjack, grid hack, reels) through MainActivity under
 * Robolectric and checks that each round moves the stored coin balance by the amount the screen's
 * own figures imply. Each test pauses the Compose clock, opens a screen through the view model,
 * then alternates clicks with step(), which advances the test clock and drains the main looper.
 * The balance is then polled through the DAO until the expected value arrives. The database
 * singleton is cleared before the activity starts, so every test begins at the default 500 coins,
 * and grant() lifts that to 10500 where many rounds are needed. Tests that depend on chance loop
 * over rounds until the outcome they need turns up, and fail after a fixed count.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.data.database.AppDatabase
import com.example.data.entity.PlayerProgress
import com.example.ui.screens.CyberCardValue
import com.example.ui.screens.calculateHandValue
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.GameViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class CasinoTest {
    // Reset before the rule starts MainActivity (a @Before runs after that), so it opens this
    // test's own database.
    @get:Rule(order = 0) val freshDb = object : ExternalResource() { override fun before() = TestSupport.resetDatabase() }
    /**
     * Order 1 puts the activity rule inside the reset rule, so the reset runs first.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Looked up on each access; the provider returns the same instance the activity's screens use,
     * so calls here drive the visible UI.
     */
    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]
    /**
     * After the reset, getDatabase builds this test's instance, and each access returns that
     * instance.
     */
    private val dao get() = AppDatabase.getDatabase(rule.activity).gameDao()

    /**
     * Moves the paused clock by ms, runs the work queued on the main looper (Room callbacks,
     * main-thread coroutines), then sleeps briefly in real time so work on other threads can
     * progress between polls.
     */
    private fun step(ms: Long = 40) {
        rule.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }

    /**
     * Each failed check costs one 40 ms step, so the default 500 steps allow 20 s of test clock;
     * the limit ends in an IllegalStateException naming what.
     */
    private fun until(what: String, maxSteps: Int = 500, cond: () -> Boolean) {
        var n = 0
        while (!cond()) { check(n++ < maxSteps) { "timed out waiting for $what" }; step() }
    }

    /**
     * Null while no progress row exists yet.
     */
    private fun coins() = runBlocking { dao.getPlayerProgress()?.coins }
    /**
     * Only coins is given, so every other progress field takes its constructor default.
     */
    private fun setCoins(c: Int) = runBlocking { dao.insertOrUpdateProgress(PlayerProgress(coins = c)) }
    /**
     * Turns the timeout into an equality assertion, so a failure reports the expected and actual
     * balance rather than a bare timeout.
     */
    private fun waitCoins(expected: Int) = try { until("coins") { coins() == expected } } catch (e: IllegalStateException) { assertEquals(expected, coins()) }
    /**
     * Looks at the merged tree, so text inside a clickable row counts too.
     */
    private fun has(t: String, sub: Boolean = false) = rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    /**
     * Matches the exact label on clickable nodes only and takes the first one, then steps once so
     * the click's effects are processed.
     */
    private fun click(t: String) { rule.onAllNodes(hasText(t) and hasClickAction()).onFirst().performClick(); step() }
    /**
     * Yields, per matching node, its list of text strings; with merged = true a clickable row
     * comes back as one node whose list holds all the row's texts in order.
     */
    private fun texts(m: SemanticsMatcher = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), merged: Boolean = false) =
        rule.onAllNodes(m, useUnmergedTree = !merged).fetchSemanticsNodes()
            .map { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    /**
     * Returns the first single string holding part, e.g. text("ODDS: ") gives the whole "ODDS:
     * ...x" line; the error lists every text on screen.
     */
    private fun text(part: String) = texts().flatten().let { all -> all.firstOrNull { part in it } ?: error("no '$part' in $all") }

    /**
     * Auto-advance is turned off so time moves only through step(); seeing the coin readout in
     * this screen's format shows both the screen and the progress row are loaded.
     */
    private fun open(screen: AppScreen, coinsShown: String) {
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread { vm.navigateTo(screen) }
        until("screen $screen") { has(coinsShown, true) }
    }

    /**
     * 500 starting coins plus the 10000 grant.
     */
    private fun grant() { rule.runOnUiThread { vm.devGrantCoins() }; waitCoins(10500) }

    @Test fun derbyRacePaysOrChargesAndStoresHorseRecords() {
        open(AppScreen.CYBER_DERBY, "$500")
        grant()
        var races = 0
        while (true) {
            // Every race, the first one included, starts from a field showing START RACE.
            until("field") { has("START RACE") }
            // The pick: the favourite of the five rows (lowest odds), each row "#id, name, ..., odds x".
            val rowMatcher = hasClickAction() and hasText("【", substring = true)
            // Merged, each row's list starts with "#id" and ends with the odds such as "4.1x".
            val rows = texts(rowMatcher, merged = true)
            assertEquals(5, rows.size)
            // The lowest odds win the pick; with rows at 2.3x and 4.1x the 2.3x row is chosen, and
            // minBy keeps the first of any tie.
            val pick = rows.indices.minBy { rows[it].last().removeSuffix("x").toDouble() }
            // The same matcher on the same tree lists the rows in the same order, so index pick
            // clicks the row read above.
            rule.onAllNodes(rowMatcher)[pick].performClick(); step()
            val pickId = rows[pick].first().removePrefix("#").toInt()
            // Odds as whole tenths keep the payout math in integers: "4.1x" gives 41.
            val tenths = Math.round(text("ODDS: ").removePrefix("ODDS: ").removeSuffix("x").toDouble() * 10).toInt()
            // The space after the id keeps #1 from matching #12.
            assertTrue(text("TARGET: ").startsWith("TARGET: #$pickId "))
            click("200")
            val before = coins()!!
            click("START RACE")
            // 1000 steps give the race up to 40 s of test clock.
            until("race end", 1000) { has("NEXT RACE") }
            races++
            val winnerId = Regex("\\[#(\\d+)]").find(text("SYS_WINNER"))!!.groupValues[1].toInt()
            val won = winnerId == pickId
            // The bet is never taken, so a win adds bet x (odds - 1) (200 at 4.1x adds 620); a loss takes the bet.
            waitCoins(if (won) before + 200 * (tenths - 10) / 10 else before - 200)
            val horses = runBlocking { dao.getAllHorses() }
            // Every race adds one start to each of the five runners and one win to one of them, so
            // the sums over all stored horses grow by 5 and 1 per race.
            assertEquals(5 * races, horses.sumOf { it.starts })
            assertEquals(races, horses.sumOf { it.wins })
            // The history is comma-separated with the latest placing first, so the winner's starts
            // with "1".
            assertEquals("1", horses.first { it.id == winnerId }.historyString.split(",").first())
            val field = rows.map { it.first().removePrefix("#").toInt() }
            // The five runners' latest placings are 1 to 5, each exactly once.
            assertEquals(listOf("1", "2", "3", "4", "5"), horses.filter { it.id in field }.map { it.historyString.split(",").first() }.sorted())
            // Leaving only on a win means the last race checked the win payout; any earlier ones
            // checked the loss charge.
            if (won) break
            check(races < 30) { "the favourite never won" }
            click("NEXT RACE")
        }
    }

    @Test fun finishedRaceShowsTheRacedFieldAndPickUntilNextRace() {
        open(AppScreen.CYBER_DERBY, "$500")
        until("field") { has("START RACE") }
        val rowMatcher = hasClickAction() and hasText("【", substring = true)
        // The first text of each merged row is its "#id".
        fun ids() = texts(rowMatcher, merged = true).map { it.first() }
        // The field is read before the race so it can be compared after the race ends.
        val raced = texts(rowMatcher, merged = true)
        rule.onAllNodes(rowMatcher)[2].performClick(); step()
        click("START RACE")
        until("race end", 1000) { has("NEXT RACE") }
        // Extra steps let the post-race screen settle before it is read.
        repeat(10) { step() }
        // No amount is clicked here, so the bet shown is the amount the screen starts with, placed
        // on the third row's horse.
        assertTrue(has("BET: 100 CR ON ${raced[2].first()}"))
        // row[1] is each runner's second text; it doubles as the failure message.
        for (row in raced) assertTrue(row[1], has(row[1]))
        click("NEXT RACE")
        // The next field counts as new only once it shows five rows with an id list different from
        // the raced one.
        until("new field") { has("START RACE") && ids().size == 5 && ids() != raced.map { it.first() } }
    }

    @Test fun handValueCountsAcesAsOneOnlyWhenOver21() {
        // Card values: A is 11, K and Q are 10, and digits count as their number.
        fun hand(vararg r: String) = calculateHandValue(r.map {
            CyberCardValue(it, when (it) { "A" -> 11; "K", "Q" -> 10; else -> it.toInt() }, "⚡", androidx.compose.ui.graphics.Color.Cyan)
        })
        assertEquals(21, hand("A", "K"))
        // Two aces make 22, one drops to 1: 12. With A A 9 (31) one ace drops and 21 stands, so
        // the second ace stays 11.
        assertEquals(12, hand("A", "A"))
        assertEquals(21, hand("A", "A", "9"))
        assertEquals(17, hand("A", "6"))
        // No ace, so 25 stays over 21.
        assertEquals(25, hand("K", "Q", "5"))
        assertEquals(13, hand("A", "2", "K"))
    }

    @Test fun blackjackHandsSettleCoinsByOutcome() {
        open(AppScreen.BLACKJACK, "💰 500 CR")
        grant()
        var naturals = 0
        val outcomes = mutableSetOf<Int>()
        var hand = 0
        // Hands are dealt at 50 until a natural, a win, a loss and a draw have come up; each settles
        // by the totals shown: +bet, -bet (also on a bust), 0; DOUBLE settles at 100.
        while (naturals == 0 || outcomes.size < 3) {
            // Up to 300 hands are allowed for the needed outcomes to come up.
            check(hand < 300) { "no natural in 300 hands" }
            click("50 CR")
            val before = coins()!!
            click("INITIATE HACK COMMAND (DEAL)")
            // A deal either leaves HIT showing or, on a natural, settles at once and moves the
            // balance.
            until("deal") { has("HIT") || coins() != before }
            step()
            var bet = 50
            val delta = if (has("HIT")) {
                // Played hands rotate through three plays: stand, hit then stand if the hand is
                // still open, and double.
                when (hand++ % 3) {
                    0 -> click("STAND")
                    // If HIT is gone after the hit, the hand already ended and STAND is not
                    // pressed.
                    1 -> { click("HIT"); if (has("HIT")) click("STAND") }
                    else -> { bet = 100; click("DOUBLE") }
                }
                // The hand has settled once HIT is no longer shown.
                until("settle") { !has("HIT") }
                // The score is the last space-separated token of the line.
                val p = text("PLAYERCORE HAND: SCORE ").substringAfterLast(" ").toInt()
                val d = text("AI_DEALER_CORE: SCORE: ").substringAfterLast(" ").toInt()
                // A player bust loses even if the dealer also busts; otherwise a dealer bust or a
                // higher total wins, a lower total loses, and a tie is 0. For example, p = 22 and
                // d = 23 gives -1.
                val sign = when { p > 21 -> -1; d > 21 || p > d -> 1; p < d -> -1; else -> 0 }
                // The set holds -1, 0 and 1 at most, so size 3 means a loss, a draw and a win have
                // all occurred.
                outcomes += sign
                sign * bet
            } else { naturals++; assertTrue(has("【BLACKJACK】", true)); 75 } // a natural pays 3:2
            waitCoins(before + delta)
        }
    }

    @Test fun gridHackChargesFeePaysHitsAtTimeoutAndRefusesUnder20() {
        open(AppScreen.GRID_HACK, "0500 CR")
        // The 20-coin entry fee takes 500 to 480.
        click("INITIATE CORE SHIFT")
        waitCoins(480)
        repeat(3) { click("⚡") }
        // Three hits show +15 CR, so each hit is worth 5.
        assertTrue(has("+15 CR"))
        // After three hits a node lasts 0.96^3 x 1200 ms = 1062 ms.
        step(950)
        assertTrue(has("⚡"))
        step(200)
        assertTrue(has("DOCK TIMEOUT", true))
        // The hits are paid at the timeout: 480 + 15 = 495.
        waitCoins(495)
        // 19 is one below the 20-coin fee.
        setCoins(19)
        until("19 coins shown") { has("0019 CR") }
        click("RETRY INTRUSION CYCLE")
        assertTrue(has("NEED 20 CR", true))
        step(500)
        // Half a second after the refusal the balance is still 19.
        assertEquals(19, coins())
    }

    @Test fun quantumReelsPayTripleBetTimesWeightAndRefuseUncoveredBet() {
        open(AppScreen.QUANTUM_REELS, "0500 CR")
        grant()
        // Payout multiplier per symbol; a triple of GLITCH pays 0, so it does not end the loop.
        val weights = mapOf("GLITCH" to 0, "CORE" to 3, "PULSE" to 5, "CREDIT" to 10, "DIAMOND" to 25)
        click("25 CR")
        var paid = 0
        var spins = 0
        while (paid == 0) {
            check(spins++ < 400) { "no paying triple" }
            val before = coins()!!
            click("ALIGN QUANTUM FREQUENCY")
            // The stake's write lands before the test clock runs the reels, so a payout never reads the balance from before it.
            waitCoins(before - 25)
            // 1700 ms of test clock lets the reels run; the button label returns when the spin is
            // over.
            step(1700)
            until("spin end") { has("ALIGN QUANTUM FREQUENCY") }
            // Only symbol names after the line starting "» SYSTEM MON" count, which skips those
            // shown earlier on the screen.
            val reels = texts().flatten().dropWhile { !it.startsWith("» SYSTEM MON") }.filter { it in weights }
            assertEquals(3, reels.size)
            // A triple pays 25 x weight, e.g. three DIAMOND give 625; any mixed line pays 0.
            paid = if (reels.distinct().size == 1) 25 * weights.getValue(reels[0]) else 0
            waitCoins(before - 25 + paid)
        }
        // 249 is one short of the 250 bet chosen next.
        setCoins(249)
        until("249 shown") { has("0249 CR") }
        click("250 CR")
        // The spin button is disabled, and the click after it changes nothing.
        rule.onNodeWithText("ALIGN QUANTUM FREQUENCY").assertIsNotEnabled()
        click("ALIGN QUANTUM FREQUENCY")
        step(500)
        assertEquals(249, coins())
    }
}
