/*
 * Builds the app's only visible entry point. It obtains the database from AppDatabase, wraps its
 * game DAO in a GameRepository, and gets a GameViewModel through a factory that hands that
 * repository in. The Compose content observes the view model's currentScreen flow and draws one
 * screen per AppScreen value, collecting only the flows that screen reads. Each screen's back
 * callback calls navigateTo on the same view model, so the current screen is held in that view
 * model and not in a back stack. Background music follows the activity's resume and pause.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.database.AppDatabase
import com.example.data.repository.GameRepository
import com.example.ui.audio.CyberSoundManager
import com.example.ui.screens.ArcadeScreen
import com.example.ui.screens.BlackjackScreen
import com.example.ui.screens.CollectionScreen
import com.example.ui.screens.CyberDerbyScreen
import com.example.ui.screens.EndingScreen
import com.example.ui.screens.GachaScreen
import com.example.ui.screens.GridHackScreen
import com.example.ui.screens.PinballScreen
import com.example.ui.screens.PlayScreen
import com.example.ui.screens.QuantumReelsScreen
import com.example.ui.screens.TitleScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.GameViewModel
import com.example.ui.viewmodel.GameViewModelFactory
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The activity keeps no state of its own. Screen choice, game data and progress all come from
 * GameViewModel flows, and sound is driven through CyberSoundManager.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The application context is passed so the database is not tied to this activity instance,
        // which is destroyed on rotation.
        val db = AppDatabase.getDatabase(applicationContext)
        val repository = GameRepository(db.gameDao())
        // The viewModels delegate calls the factory lambda only when no GameViewModel exists yet
        // for this activity. After a configuration change, the existing view model is reused and
        // the newly built repository is not passed to it.
        val viewModel: GameViewModel by viewModels { 
            GameViewModelFactory(repository) 
        }
        setContent {
            MyApplicationTheme {
                // The Scaffold's inner padding is discarded. With edge-to-edge enabled, the
                // screens below get no system-bar insets from it.
                Scaffold(modifier = Modifier.fillMaxSize()) { _ ->
                    val currentScreen by viewModel.currentScreen.collectAsStateWithLifecycle()
                    // Each branch collects its flows with collectAsStateWithLifecycle, which stops
                    // collecting while the lifecycle is below STARTED. A change to currentScreen
                    // recomposes this block and swaps the whole screen.
                    when (currentScreen) {
                        AppScreen.TITLE -> {
                            val playerProgress by viewModel.playerProgress.collectAsStateWithLifecycle()
                            // The trailing lambda receives the level chosen on the title screen
                            // and hands it to selectLevelToPlay. Any screen change after that
                            // choice depends on how the view model handles it.
                            TitleScreen(viewModel, playerProgress) { lvl ->
                                viewModel.selectLevelToPlay(lvl)
                            }
                        }
                        AppScreen.LEVEL_SELECT -> {
                            // This state has no screen of its own. navigateTo is called during
                            // composition, so nothing is drawn here, and the next currentScreen
                            // value recomposes into the title screen.
                            viewModel.navigateTo(AppScreen.TITLE)
                        }
                        AppScreen.PLAY -> {
                            // The play screen reads seven separate flows. A change in any one of
                            // them, such as the CPU-thinking flag, recomposes PlayScreen with
                            // fresh values for all of them.
                            val board by viewModel.board.collectAsStateWithLifecycle()
                            val scores by viewModel.scores.collectAsStateWithLifecycle()
                            val currentTurn by viewModel.currentTurn.collectAsStateWithLifecycle()
                            val isCpuThinking by viewModel.isCpuThinking.collectAsStateWithLifecycle()
                            val isGameOver by viewModel.isGameOver.collectAsStateWithLifecycle()
                            // The view model's soundStatusMessage flow is shown on the play screen
                            // as its general status message.
                            val statusMessage by viewModel.soundStatusMessage.collectAsStateWithLifecycle()
                            // selectedLevel holds the level set through selectLevelToPlay on the
                            // title screen, and it reaches PlayScreen as level.
                            val activeLvl by viewModel.selectedLevel.collectAsStateWithLifecycle()
                            PlayScreen(
                                viewModel = viewModel,
                                board = board,
                                scores = scores,
                                currentTurn = currentTurn,
                                isCpuThinking = isCpuThinking,
                                isGameOver = isGameOver,
                                statusMessage = statusMessage,
                                level = activeLvl,
                                onBack = {
                                    viewModel.navigateTo(AppScreen.TITLE)
                                }
                            )
                        }
                        // The ending screen gets no view model or state, only a callback that
                        // returns to the title screen.
                        AppScreen.ENDING -> {
                            EndingScreen {
                                viewModel.navigateTo(AppScreen.TITLE)
                            }
                        }
                        AppScreen.GACHA -> {
                            val playerProgress by viewModel.playerProgress.collectAsStateWithLifecycle()
                            val isRunning by viewModel.gachaRunning.collectAsStateWithLifecycle()
                            // lastDrawResults and gachaRunning are collected here, so GachaScreen
                            // redraws as a draw starts, runs and produces results.
                            val drawResults by viewModel.lastDrawResults.collectAsStateWithLifecycle()
                            GachaScreen(
                                viewModel = viewModel,
                                playerProgress = playerProgress,
                                isRunning = isRunning,
                                drawResults = drawResults,
                                onBackToTitle = {
                                    viewModel.navigateTo(AppScreen.TITLE)
                                }
                            )
                        }
                        AppScreen.COLLECTION -> {
                            // The collection screen gets plain data and no view model. It can show
                            // cards and progress but cannot trigger view-model actions.
                            val ownedCards by viewModel.ownedCards.collectAsStateWithLifecycle()
                            val playerProgress by viewModel.playerProgress.collectAsStateWithLifecycle()
                            CollectionScreen(
                                ownedCards = ownedCards,
                                progress = playerProgress,
                                onBack = {
                                    viewModel.navigateTo(AppScreen.TITLE)
                                }
                            )
                        }
                        AppScreen.CYBER_DERBY -> {
                            val playerProgress by viewModel.playerProgress.collectAsStateWithLifecycle()
                            CyberDerbyScreen(
                                viewModel = viewModel,
                                progress = playerProgress,
                                onBack = {
                                    viewModel.navigateTo(AppScreen.TITLE)
                                }
                            )
                        }
                        AppScreen.BLACKJACK -> {
                            val playerProgress by viewModel.playerProgress.collectAsStateWithLifecycle()
                            BlackjackScreen(
                                viewModel = viewModel,
                                progress = playerProgress,
                                onBack = {
                                    viewModel.navigateTo(AppScreen.TITLE)
                                }
                            )
                        }
                        AppScreen.GRID_HACK -> {
                            val playerProgress by viewModel.playerProgress.collectAsStateWithLifecycle()
                            GridHackScreen(
                                viewModel = viewModel,
                                progress = playerProgress,
                                onBack = {
                                    viewModel.navigateTo(AppScreen.TITLE)
                                }
                            )
                        }
                        AppScreen.QUANTUM_REELS -> {
                            val playerProgress by viewModel.playerProgress.collectAsStateWithLifecycle()
                            QuantumReelsScreen(
                                viewModel = viewModel,
                                progress = playerProgress,
                                onBack = {
                                    viewModel.navigateTo(AppScreen.TITLE)
                                }
                            )
                        }
                        AppScreen.ARCADE -> {
                            val playerProgress by viewModel.playerProgress.collectAsStateWithLifecycle()
                            ArcadeScreen(
                                viewModel = viewModel,
                                playerProgress = playerProgress,
                                onBackToTitle = {
                                    viewModel.navigateTo(AppScreen.TITLE)
                                }
                            )
                        }
                        // Pinball is the one branch whose back callback returns to the arcade
                        // screen instead of the title screen.
                        AppScreen.PINBALL -> {
                            val playerProgress by viewModel.playerProgress.collectAsStateWithLifecycle()
                            PinballScreen(
                                viewModel = viewModel,
                                progress = playerProgress,
                                onBack = {
                                    viewModel.navigateTo(AppScreen.ARCADE)
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Music is started on every resume, including the first one after onCreate. This lets it pick
     * up again after each onPause below.
     */
    override fun onResume() {
        super.onResume()
        CyberSoundManager.startBgm()
    }

    /**
     * Stopping in onPause silences the music whenever the activity leaves the foreground,
     * including when a dialog-style activity partly covers it.
     */
    override fun onPause() {
        super.onPause()
        CyberSoundManager.stopBgm()
    }
}

/**
 * Shows a Text reading "Hello " followed by the given name, passing the caller's modifier straight
 * through.
 */
@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}
