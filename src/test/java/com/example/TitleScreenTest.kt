/*
 * Checks the title screen: stored progress is shown, only unlocked levels start a board, each
 * entry opens its screen, finished matches are listed newest first, the coin grant adds 10000, and
 * reset needs a confirmation. The rule chain clears the database singleton before the activity
 * starts, and ready() waits for the progress row to exist. seed() writes a progress row and waits
 * for its coin line, so later checks read a screen that already reflects it.
 */
package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.example.data.database.AppDatabase
import com.example.data.entity.PlayerProgress
import com.example.data.repository.GameRepository
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.GameViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TitleScreenTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = TestSupport.resetDatabase()
    }).around(rule)
    private fun vm() = ViewModelProvider(rule.activity)[GameViewModel::class.java]
    private val dao get() = AppDatabase.getDatabase(rule.activity).gameDao()
    /**
     * Null until the progress row has been created.
     */
    private fun progress() = runBlocking { dao.getPlayerProgress() }

    @Before fun ready() {
        rule.waitUntil(5000) { progress() != null }
    }

    private fun seed(p: PlayerProgress) {
        runBlocking { dao.insertOrUpdateProgress(p) }
        // The new coin line proves the written row has reached the screen.
        waitText("COINS: ${p.coins}")
    }

    private fun waitText(t: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first so entries below the visible part of the title screen can be clicked.
     */
    private fun click(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()

    @Test fun showsStoredProgress() {
        seed(PlayerProgress(coins = 1234, maxUnlockedLevel = 3, wins = 4, losses = 5, draws = 6, matchesPlayed = 15))
        for (t in listOf("UNLOCKED LEVEL: 3", "WINS: 4", "LOSSES: 5", "DRAWS: 6", "MATCHES: 15"))
            rule.onNodeWithText(t).assertExists()
    }

    @Test fun openLevelStartsBoardLockedDoesNot() {
        seed(PlayerProgress(coins = 700, maxUnlockedLevel = 2))
        rule.onNodeWithTag("level_3").performScrollTo().performClick()
        // Level 3 is above the unlocked level 2, so clicking it stays on the title.
        assertEquals(AppScreen.TITLE, vm().currentScreen.value)
        rule.onNodeWithTag("level_2").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(AppScreen.PLAY, vm().currentScreen.value)
        assertEquals(2, vm().selectedLevel.value)
        rule.onNodeWithTag("reversi_board_grid").assertIsDisplayed()
    }

    @Test fun eachEntryOpensItsScreen() {
        val entries = listOf(
            "GACHA" to AppScreen.GACHA, "COLLECTION" to AppScreen.COLLECTION,
            "CYBER DERBY" to AppScreen.CYBER_DERBY, "BLACKJACK" to AppScreen.BLACKJACK,
            "GRID HACK" to AppScreen.GRID_HACK, "QUANTUM REELS" to AppScreen.QUANTUM_REELS,
            "ARCADE" to AppScreen.ARCADE
        )
        for ((label, screen) in entries) {
            // Returns to the title before each label, since every entry is clicked there.
            rule.runOnUiThread { vm().navigateTo(AppScreen.TITLE) }
            click(label)
            rule.waitForIdle()
            assertEquals(screen, vm().currentScreen.value)
        }
    }

    @Test fun finishedMatchesAllAppearInRecentList() {
        rule.onNodeWithText("NO MATCHES RECORDED").assertExists()
        runBlocking { GameRepository(dao).recordMatchResult(3, "CYAN", 40, 24, "WIN") }
        Thread.sleep(5)
        runBlocking { GameRepository(dao).recordMatchResult(4, "CYAN", 20, 44, "LOSS") }
        // The second record's score appearing shows both writes reached the list.
        waitText("20 - 44")
        rule.onNodeWithText("40 - 24").assertExists()
        rule.onNodeWithText("LV 03").assertExists()
        rule.onNodeWithText("WIN").assertExists()
        val rows = runBlocking { dao.getHistoryFlow().first() }
        // Newest first: level 4, then 3, each with its own id.
        assertEquals(listOf(4, 3), rows.map { it.level })
        assertEquals(2, rows.map { it.id }.toSet().size)
    }

    @Test fun coinGrantAdds10000() {
        click("+10000 COINS")
        waitText("COINS: 10500")
        assertEquals(10500, progress()!!.coins)
    }

    @Test fun confirmedResetRestoresDefaults() {
        seed(PlayerProgress(coins = 9000, maxUnlockedLevel = 5, wins = 4, matchesPlayed = 4))
        runBlocking { GameRepository(dao).recordMatchResult(4, "CYAN", 40, 24, "WIN") }
        waitText("40 - 24")
        click("RESET DATA")
        // Before the confirmation nothing is reset yet.
        assertEquals(5, progress()!!.maxUnlockedLevel)
        rule.onNodeWithText("CONFIRM").performClick()
        waitText("COINS: 500")
        // Equality with a default PlayerProgress means every field is back to its default.
        assertEquals(PlayerProgress(), progress())
        rule.onNodeWithText("NO MATCHES RECORDED").assertExists()
        rule.onNodeWithText("UNLOCKED LEVEL: 1").assertExists()
    }
}
