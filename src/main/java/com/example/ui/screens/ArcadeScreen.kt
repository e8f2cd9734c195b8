/*
 * Switches between a lobby of arcade game buttons and the chosen game, all inside one composable
 * whose local state picks what is shown. The lobby reports a choice through a callback. Every game
 * except pinball is rendered in place and receives a lambda that sets the state back to the lobby,
 * while pinball is reached through the view model's navigation instead. The lobby also shows the
 * player's unlocked level in its header and progression bar, and offers a way back to the title.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.entity.PlayerProgress
import com.example.ui.audio.CyberSoundManager
import com.example.ui.theme.*
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.GameViewModel

/**
 * The arcade lobby lists every game; the chosen one is shown in place of the lobby, and its back
 * action returns here. Pinball is a screen of its own.
 */
@Composable
fun ArcadeScreen(
    viewModel: GameViewModel,
    playerProgress: PlayerProgress?,
    onBackToTitle: () -> Unit
) {
    // Held with remember only, so the selection survives recomposition but resets to the lobby
    // whenever this composable leaves and re-enters the composition.
    var game by remember { mutableStateOf(ArcadeGameType.LOBBY) }
    // One shared lambda is handed to every in-place game; calling it changes the state and
    // recomposes this screen into the lobby branch.
    val backToLobby = { game = ArcadeGameType.LOBBY }
    when (game) {
        ArcadeGameType.LOBBY -> ArcadeLobby(playerProgress, onBackToTitle) { chosen ->
            CyberSoundManager.playTap()
            // Pinball leaves this screen through navigation rather than by setting game, so the
            // lobby stays the current state underneath it.
            if (chosen == ArcadeGameType.PINBALL) viewModel.navigateTo(AppScreen.PINBALL) else game = chosen
        }
        ArcadeGameType.INVADERS -> InvadersGame(backToLobby)
        ArcadeGameType.BRICK_BREAKER -> BrickBreakerGame(backToLobby)
        ArcadeGameType.TETRIS -> TetrisGame(backToLobby)
        ArcadeGameType.NEON_RUNNER -> NeonRunnerGame(backToLobby)
        ArcadeGameType.ROAD_RACER -> RoadRacerGame(backToLobby)
        ArcadeGameType.DANMAKU -> DanmakuGame(backToLobby)
        ArcadeGameType.PINBALL -> viewModel.navigateTo(AppScreen.PINBALL)
        ArcadeGameType.SIDE_SHOOTER -> SideShooterGame(backToLobby)
        ArcadeGameType.CYBER_FIGHTER -> CyberFighterGame(backToLobby)
        ArcadeGameType.FLAPPY_NEON -> FlappyNeonGame(backToLobby)
    }
}

@Composable
private fun ArcadeLobby(
    playerProgress: PlayerProgress?,
    onBackToTitle: () -> Unit,
    onChoose: (ArcadeGameType) -> Unit
) {
    // With no saved progress, the header and bar are shown as if only level 1 were unlocked.
    val maxUnlocked = playerProgress?.maxUnlockedLevel ?: 1
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(CyberBlack, CyberDarkBg)))
            .retroScanlines()
            .statusBarsPadding()
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CyberHeader(maxUnlocked)
        TierProgressionBar(maxUnlocked)
        Text(
            text = ":: NEON ARCADE ::",
            style = MaterialTheme.typography.titleMedium.copy(color = CyberMagenta, fontWeight = FontWeight.Black, letterSpacing = 2.sp),
            modifier = Modifier.padding(8.dp)
        )
        // weight(1f) gives the list whatever height the header, title and footer leave, and the
        // scroll lets the buttons overflow that space.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Makes one button per enum entry except LOBBY, in declaration order. Adding an entry
            // adds a lobby button, but it also needs a branch in the when above, which must stay
            // exhaustive.
            ArcadeGameType.entries.filter { it != ArcadeGameType.LOBBY }.forEach { type ->
                Button(
                    onClick = { onChoose(type) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, CyberCyan.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CyberCardBg, contentColor = CyberCyan)
                ) {
                    // The raw enum name is the label, so renaming an entry changes what players
                    // see.
                    Text(type.name, fontWeight = FontWeight.Bold)
                }
            }
            // Sits inside the scrolling column, after the last game button, so it scrolls with the
            // list.
            Button(
                onClick = onBackToTitle,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = CyberMagenta, contentColor = CyberBlack)
            ) {
                Text("BACK TO TITLE", fontWeight = FontWeight.Bold)
            }
        }
        CyberFooter()
    }
}
