/*
 * Draws the Reversi play screen in Compose: a header, a tier bar, two score cards, a status line,
 * an 8x8 board, a CPU-thinking row, an action row and a footer. All game state arrives as
 * parameters, so the screen reads but never stores it. The board is tappable only when
 * ReversiEngine reports legal CYAN moves; a tap plays a sound and hands the row and column to the
 * view model's playPlayerMove. The restart and navigation buttons also go through the view model,
 * except exit, which calls the caller's onBack. ScoreCard, TargetNodeCursor and
 * AnimateCheckerPiece draw one card, one legal-move marker and one disc each.
 */
package com.example.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.game.Cell
import com.example.game.ReversiEngine
import com.example.ui.audio.CyberSoundManager
import com.example.ui.theme.CyberFooter
import com.example.ui.theme.CyberHeader
import com.example.ui.theme.TierProgressionBar
import com.example.ui.theme.CyberBlack
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberDarkBg
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberPurple
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.neonBorder
import com.example.ui.theme.retroScanlines
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.GameViewModel

/**
 * Stateless screen composable: the grid below reads board[r][c] for r and c in 0..7, so board must
 * be at least 8x8 and indexed row first; scores.first is shown as the CYAN player's count and
 * scores.second as the CPU's.
 */
@Composable
fun PlayScreen(
    viewModel: GameViewModel,
    board: Array<Array<Cell>>,
    scores: Pair<Int, Int>,
    currentTurn: Cell,
    isCpuThinking: Boolean,
    isGameOver: Boolean,
    statusMessage: String,
    level: Int,
    onBack: () -> Unit
) {
    // The human is CYAN, so legal moves are computed only when it is CYAN's turn, the CPU is not
    // thinking and the game is not over. In every other case the list is empty, no cell is
    // clickable, and the board is locked during the CPU turn. The list is recomputed on each
    // recomposition.
    val validMoves = if (!isCpuThinking && !isGameOver && currentTurn == Cell.CYAN) {
        ReversiEngine.getValidMoves(board, Cell.CYAN)
    } else {
        emptyList()
    }

    val levelColor = when (level) {
        1 -> CyberCyan
        2 -> CyberGreen
        3 -> CyberYellow
        4 -> Color(0xFFFF5E00)
        5 -> CyberMagenta
        else -> CyberCyan
    }

    // Screen width in dp, used below to size the square board.
    val configuration = androidx.compose.ui.platform.LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp
    
    // Maximize board dimensions
    val boardPadding = 16.dp
    // The board side is the screen width minus 16dp on each side, capped at 400dp. For example, a
    // 360dp screen gives 360 - 32 = 328dp, and a 480dp screen gives 448dp, which is cut to 400dp.
    // The 16dp matches the horizontal padding of the content column.
    val maxBoardSize = minOf(screenWidth - (boardPadding * 2), 400.dp)

    // Root column; the middle content column uses weight(1f), so it takes whatever height the
    // header, tier bar and footer leave.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(CyberBlack, CyberDarkBg)))
            .retroScanlines()
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 1. HEADER
        CyberHeader(level)
        
        // 2. TIER PROGRESS BAR
        TierProgressionBar(level)
        
        // 3. MAIN CONTENT AREA (Board + Status Text)
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Scoreboard Meter Row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 500.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Player Card (CYAN)
                ScoreCard(
                    title = "PLAYER_01 [CYAN]",
                    score = scores.first,
                    isActive = currentTurn == Cell.CYAN && !isGameOver,
                    activeColor = CyberCyan,
                    isCpu = false,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("player_score_card")
                )

                // CPU Card (MAGENTA)
                ScoreCard(
                    title = "CPU_ARCHITECT [MAGENTA]",
                    score = scores.second,
                    isActive = currentTurn == Cell.MAGENTA && !isGameOver,
                    activeColor = CyberMagenta,
                    isCpu = true,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("cpu_score_card")
                )
            }

            Spacer(Modifier.height(12.dp))

            // Status Bar Box
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 500.dp)
                    .neonBorder(CyberCyan.copy(alpha = 0.4f), RoundedCornerShape(8.dp), glowRadius = 10f)
                    .border(1.dp, CyberCyan.copy(alpha = 0.2f), RoundedCornerShape(8.dp)),
                color = Color(0xFF0F1522).copy(alpha = 0.8f)
            ) {
                // Status line: the icon turns magenta while the CPU is thinking and stays cyan
                // otherwise.
                Row(
                    modifier = Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = "Status Log Indicator",
                        tint = if (isCpuThinking) CyberMagenta else CyberCyan,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    // Outside game over, the level alert is put before the uppercased message. For
                    // example, level 3 with "your move" gives "> [ALERT]: LEVEL 3 NODE INTRUSION
                    // ACTIVE. YOUR MOVE", and after game over only "> YOUR MOVE" is shown.
                    // weight(1f) makes long text wrap inside the row beside the icon.
                    Text(
                        text = if (isGameOver) "> ${statusMessage.uppercase()}" else "> [ALERT]: LEVEL $level NODE INTRUSION ACTIVE. ${statusMessage.uppercase()}",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = if (isGameOver) CyberGreen else CyberCyan.copy(alpha = 0.9f),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.5.sp
                        ),
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // Board Container
            Box(
                modifier = Modifier
                    .size(maxBoardSize)
                    .neonBorder(CyberCyan, RoundedCornerShape(8.dp), glowRadius = 25f)
                    .border(2.dp, CyberCyan.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF0A0A0A))
                    .testTag("reversi_board_grid"),
                contentAlignment = Alignment.Center
            ) {
                // Draw Grid
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Grid lines: step is one eighth of the width, and i runs 1..7, so seven
                    // interior lines are drawn each way and the outer edge is left to the border.
                    // The width is used for both directions because the box is square. For
                    // example, a 328px board gives step 41 and lines at 41, 82, ... 287.
                    val sizePx = size.width
                    val step = sizePx / 8f
                    for (i in 1 until 8) {
                        val pos = i * step
                        // Vertical
                        drawLine(
                            color = CyberCyan.copy(alpha = 0.15f),
                            start = Offset(pos, 0f),
                            end = Offset(pos, size.height),
                            strokeWidth = 1f
                        )
                        // Horizontal
                        drawLine(
                            color = CyberCyan.copy(alpha = 0.15f),
                            start = Offset(0f, pos),
                            end = Offset(size.width, pos),
                            strokeWidth = 1f
                        )
                    }
                }

                // Cell interaction matrix grid
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each of the 8 rows and each of the 8 cells gets weight(1f), so every cell is
                    // one eighth of the board. That keeps the tap targets lined up with the grid
                    // lines drawn on the canvas above.
                    for (r in 0 until 8) {
                        Row(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            for (c in 0 until 8) {
                                // The cell value and its legality are looked up per position;
                                // validMoves holds (row, col) pairs, so r to c must match that
                                // order.
                                val cell = board[r][c]
                                // contains is a linear search of the move list, done once for each
                                // of the 64 cells.
                                val isLegal = validMoves.contains(r to c)

                                // A cell is clickable only when it is a legal move, so illegal
                                // taps do nothing. The sound is played before the move is sent to
                                // the view model.
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .clickable(
                                            enabled = isLegal,
                                            onClick = {
                                                CyberSoundManager.playOthelloMove()
                                                viewModel.playPlayerMove(r, c)
                                            }
                                        )
                                        .testTag("cell_${r}_$c"),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Draw target indicator
                                    if (isLegal) {
                                        // The pulsing marker is drawn first, so a piece, if
                                        // present, would cover it.
                                        TargetNodeCursor()
                                    }

                                    // Draw piece
                                    if (cell != Cell.EMPTY) {
                                        // A piece keeps the same composition slot while its cell
                                        // changes colour, so the same AnimateCheckerPiece instance
                                        // animates the flip instead of being recreated.
                                        AnimateCheckerPiece(cell)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // CPU Thinking State progress bar layout
            if (isCpuThinking) {
                // The spinner row shows only while the CPU is thinking. Otherwise a 20dp spacer,
                // the same size as the spinner, takes its place, so the board and the buttons keep
                // their position.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(20.dp)
                            .testTag("cpu_progress_spinner"),
                        color = CyberMagenta,
                        strokeWidth = 3.dp
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = "CPU COGNITIVE PROCESS IN ACTION...",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = CyberMagenta,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            } else {
                // Spacer to keep layout spaced even when not thinking
                Spacer(Modifier.height(20.dp))
            }

            Spacer(Modifier.height(12.dp))

            // Actions panel
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 500.dp)
                    .background(Color(0xFF0A0A0A))
                    .border(1.dp, CyberCyan.copy(alpha = 0.15f))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Rollback / Restart Icon Button
                Column(
                    modifier = Modifier
                        .clickable { viewModel.resetGame(level) }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The whole column above, icon and label, is the tap target. It resets the
                    // game at the current level whether or not the game is over.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .border(1.dp, CyberCyan.copy(alpha = 0.4f))
                            .background(Color.Transparent),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "Rollback",
                            tint = CyberCyan,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    Text(
                        text = "ROLLBACK",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = CyberWhite,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }

                // Primary Restart / Continue Action
                Box(
                    modifier = Modifier
                        .graphicsLayer { rotationZ = -6f }
                        .clickable {
                            // The primary button changes role with the game state: after game over
                            // it navigates to the title screen, and otherwise it resets at the
                            // current level, like the rollback button. The label below follows the
                            // same condition.
                            if (isGameOver) {
                                viewModel.navigateTo(AppScreen.TITLE)
                            } else {
                                viewModel.resetGame(level)
                            }
                        }
                        .background(CyberCyan)
                        .padding(horizontal = 24.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = if (isGameOver) "RETURN ARCS" else "REPLAY NODE",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = CyberBlack,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black
                        )
                    )
                }

                // Terminal Exit button
                Column(
                    modifier = Modifier
                        .clickable { onBack() }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The exit column only calls onBack; what that does is left to the caller of
                    // PlayScreen.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .border(1.dp, CyberMagenta.copy(alpha = 0.4f))
                            .background(Color.Transparent),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Abort",
                            tint = CyberMagenta,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    Text(
                        text = "ABORT core",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = CyberMagenta,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }

        // 4. FOOTER
        CyberFooter()
    }
}

/**
 * Score panel for one side. isActive changes only the glow strength and the border colour, while
 * the title and the accent bar always use activeColor. isCpu mirrors the layout: the bar sits on
 * the right and the text is right-aligned.
 */
@Composable
fun ScoreCard(
    title: String,
    score: Int,
    isActive: Boolean,
    activeColor: Color,
    isCpu: Boolean,
    modifier: Modifier = Modifier
) {
    // An inactive card keeps its own hue in the glow at 30% alpha, but its border drops to a faint
    // purple, so only the side whose turn it is stands out.
    val glowColor = if (isActive) activeColor else activeColor.copy(alpha = 0.3f)
    val borderColor = if (isActive) activeColor else CyberPurple.copy(alpha = 0.2f)
    val bgColor = Color(0xFF111111)

    Surface(
        modifier = modifier
            .neonBorder(glowColor, RoundedCornerShape(8.dp), glowRadius = 12f)
            .drawWithContent {
                // The Surface's opaque background is part of the content, so the bar is drawn
                // after it. Accent bar on the outer left or right
                drawContent()
                // The bar is 4dp, converted to pixels for this density, and is drawn after
                // drawContent so it sits on top of the Surface background. The player's bar starts
                // at x = 0 and the CPU's at width minus the bar. For example, a 320px-wide card at
                // density 2 puts the CPU bar at x = 312.
                val barWidth = 4.dp.toPx()
                if (!isCpu) {
                    drawRect(
                        color = activeColor,
                        topLeft = Offset(0f, 0f),
                        size = Size(barWidth, size.height)
                    )
                } else {
                    drawRect(
                        color = activeColor,
                        topLeft = Offset(size.width - barWidth, 0f),
                        size = Size(barWidth, size.height)
                    )
                }
            }
            .border(1.dp, borderColor, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp)),
        color = bgColor
    ) {
        // Horizontal alignment follows the bar side, so text hugs the edge that has the accent
        // bar.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (isCpu) Alignment.End else Alignment.Start
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelSmall.copy(
                    color = activeColor,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            )
            Spacer(Modifier.height(4.dp))
            // "%02d" pads the score to two digits: 5 is shown as "05", while 64 stays "64".
            Text(
                text = String.format("%02d", score),
                style = MaterialTheme.typography.titleLarge.copy(
                    color = CyberWhite,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black
                )
            )
        }
    }
}

/**
 * Legal-move marker: a green ring pulses around a fixed dot. Each instance owns its own infinite
 * transition, so every marked cell animates for as long as it is in the composition.
 */
@Composable
fun TargetNodeCursor() {
    val infiniteTransition = rememberInfiniteTransition(label = "cursor_pulse")
    // The scale runs linearly from 0.4 to 0.8 over 1200ms and then back, because
    // RepeatMode.Reverse plays each cycle in the opposite direction.
    val scale by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 0.8f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scale"
    )

    // The canvas covers 60% of the cell, and the ring's base radius is 45% of its shorter side.
    // For example, a 40px cell gives a 24px canvas, so r = 10.8 and the ring radius pulses between
    // 4.32 and 8.64px. The centre dot has a fixed 6px radius whatever the cell size.
    Canvas(modifier = Modifier.fillMaxSize(0.6f)) {
        val r = size.minDimension * 0.45f
        drawCircle(
            color = CyberGreen.copy(alpha = 0.3f),
            radius = r * scale,
            style = Stroke(width = 2f)
        )
        drawCircle(
            color = CyberGreen.copy(alpha = 0.7f),
            radius = 6f
        )
    }
}

/**
 * Disc whose colour change is animated as a flip about the Y axis. CYAN aims for 0 degrees and any
 * other value for 180. animateFloatAsState starts at its first target, so a newly placed disc
 * appears without flipping, and only a later colour change on the same instance animates.
 */
@Composable
fun AnimateCheckerPiece(color: Cell) {
    val targetRotationY = if (color == Cell.CYAN) 0f else 180f
    val rotationY by animateFloatAsState(
        targetValue = targetRotationY,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "rotation"
    )

    // The drawn colour switches at the 90 degree midpoint, where the disc is edge-on. The swap is
    // then hidden, and each half of the flip shows the colour it is turning from or to.
    val isCyan = rotationY < 90f
    val chipColor = if (isCyan) CyberCyan else CyberMagenta
    val glowRadius = 8f

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(4.dp)
            .graphicsLayer {
                // this.rotationY points to the graphics layer property, not the local animated
                // value of the same name. Scaling cameraDistance by density keeps the perspective
                // depth the same across screen densities.
                this.rotationY = rotationY
                // 3D look perspective
                cameraDistance = 12f * density
            }
            .clip(CircleShape)
            .background(CyberBlack)
            .border(1.5.dp, chipColor, CircleShape)
            .neonBorder(chipColor, RoundedCornerShape(50.dp), glowRadius = glowRadius),
        contentAlignment = Alignment.Center
    ) {
        // Chip core dot and inner glow
        Box(
            modifier = Modifier
                .size(4.dp)
                .background(Color.White, CircleShape)
        )
        // The radial glow covers the central half of the disc and is drawn after the 4dp white
        // dot, so its tinted centre lies over that dot.
        Box(
            modifier = Modifier
                .fillMaxSize(0.5f)
                .background(
                    Brush.radialGradient(
                        listOf(chipColor.copy(alpha = 0.7f), Color.Transparent)
                    )
                )
        )
    }
}
