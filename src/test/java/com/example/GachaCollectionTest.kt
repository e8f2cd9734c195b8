/*
 * Checks the gacha draw and the card collection: a draw's cost or refund reaches the stored
 * balance, a drawn card shows up in the collection, and the collection's sort, rarity filter and
 * detail dialog show the expected cards. The rule chain clears the database singleton before the
 * activity starts, and ready() holds each test until the progress row exists. Draws run with the
 * Compose clock paused and advanced in 200 ms slices until the view model's gachaRunning flag
 * drops; auto-advance is then restored so later checks settle normally.
 */
package com.example

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.example.data.database.AppDatabase
import com.example.data.entity.OwnedCard
import com.example.data.model.CardRarity
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.GameViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GachaCollectionTest {
    /**
     * Not a rule by itself; it runs only through the chain below, inside the reset.
     */
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = TestSupport.resetDatabase()
    }).around(rule)
    private fun vm() = ViewModelProvider(rule.activity)[GameViewModel::class.java]
    private val dao get() = AppDatabase.getDatabase(rule.activity).gameDao()
    /**
     * The !! relies on ready() having seen the progress row.
     */
    private fun coins() = runBlocking { dao.getPlayerProgress()!!.coins }

    @Before fun ready() {
        rule.waitUntil(5000) { runBlocking { dao.getPlayerProgress() } != null }
    }

    /**
     * Navigates on the UI thread, then waits for composition to settle.
     */
    private fun go(s: AppScreen) { rule.runOnUiThread { vm().navigateTo(s) }; rule.waitForIdle() }
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun draw(label: String) {
        go(AppScreen.GACHA)
        rule.onNodeWithText(label).performClick()
        awaitDraw()
    }

    private fun awaitDraw() {
        rule.mainClock.autoAdvance = false
        // Each poll moves the paused clock 200 ms; the 5000 ms limit is real time.
        rule.waitUntil(5000) { rule.mainClock.advanceTimeBy(200); !vm().gachaRunning.value }
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
    }

    @Test fun singleDrawCostsHundredAndCardJoinsCollection() {
        go(AppScreen.GACHA)
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("DRAW x1 (100)").performClick()
        // 100 ms into the draw, the running indicator must be present.
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithTag("gacha_running").assertExists()
        awaitDraw()
        val card = vm().lastDrawResults.value.single()
        // 500 - 100 = 400 must appear on screen as well as in the database.
        rule.waitUntil(5000) { has("COINS: 400") }
        rule.onNodeWithText(card.name).assertExists()
        rule.onNodeWithTag("card_art_${card.id}").assertExists()
        assertEquals(400, coins())
        rule.onNodeWithText("BACK TO TITLE").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(AppScreen.TITLE, vm().currentScreen.value)
        // Leaving for the title clears the last draw's results.
        assertTrue(vm().lastDrawResults.value.isEmpty())
        go(AppScreen.COLLECTION)
        // Collection items are only composed once scrolled to, so the list is scrolled to the
        // card's name first.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(card.name))
        rule.onNodeWithText(card.name).assertExists()
    }

    @Test fun tenDrawWithoutCoinsDrawsNothing() {
        draw("DRAW x10 (1000)")
        assertTrue(has("INSUFFICIENT"))
        assertTrue(vm().lastDrawResults.value.isEmpty())
        // 1000 exceeds the 500 starting coins, so the draw is refused and nothing is charged or
        // stored.
        assertEquals(500, coins())
        assertTrue(runBlocking { dao.getOwnedCards() }.isEmpty())
    }

    @Test fun duplicateIsRefunded() {
        // Owning every id from 1 to 256, the range the collection lists, makes the drawn card a
        // duplicate.
        runBlocking { dao.insertOwnedCards((1..256).map { OwnedCard(cardId = it) }) }
        draw("DRAW x1 (100)")
        val card = vm().lastDrawResults.value.single()
        val refund = mapOf(CardRarity.COMMON to 50, CardRarity.RARE to 100, CardRarity.EPIC to 250, CardRarity.LEGENDARY to 500)[card.rarity]!!
        rule.onNodeWithTag("gacha_refund").assertExists()
        assertTrue(has("Refunded +$refund coins"))
        // 100 is charged and the rarity refund returned, e.g. a RARE card ends at 400 + 100 = 500.
        rule.waitUntil(5000) { coins() == 400 + refund }
    }

    @Test fun collectionFiltersAndSorts() {
        go(AppScreen.COLLECTION)
        // has only sees composed items, so "not #256" means #256 is outside the visible part of
        // the list.
        assertTrue(has("#001") && !has("#256"))
        rule.onNodeWithText("POWER: HIGH ➔ LOW").performClick()
        // High to low brings #256 into view and pushes #001 out, so #256 has the top power.
        assertTrue(has("#256") && !has("#001"))
        rule.onNodeWithText("DEFAULT (ID)").performClick()
        assertTrue(has("#001") && !has("#256"))
        rule.onNodeWithText("POWER: HIGH ➔ LOW").performClick()
        rule.onNodeWithText("POWER: LOW ➔ HIGH").performClick()
        assertTrue(has("#001") && !has("#256"))
        rule.onNodeWithText("LEGENDARY [", substring = true).performClick()
        // The LEGENDARY filter shows #245 and drops #001.
        assertTrue(has("#245") && !has("#001"))
    }

    @Test fun ownedCardOpensDetails() {
        runBlocking { dao.insertOwnedCards(listOf(OwnedCard(cardId = 256, count = 3))) }
        go(AppScreen.COLLECTION)
        // Sorting high to low puts card 256 in view so it can be clicked.
        rule.onNodeWithText("POWER: HIGH ➔ LOW").performClick()
        rule.waitUntil(5000) { has("CYBER NEKO EMPRESS") }
        rule.onNodeWithText("CYBER NEKO EMPRESS").performClick()
        rule.onNodeWithTag("card_detail_dialog").assertExists()
        for (t in listOf("COPIES OWNED: 3", "POWER: 45400", "LEGENDARY · WAIFU", "CUTE:")) assertTrue(t, has(t))
        rule.onNodeWithText("CLOSE").performClick()
        rule.onNodeWithTag("card_detail_dialog").assertDoesNotExist()
    }
}
