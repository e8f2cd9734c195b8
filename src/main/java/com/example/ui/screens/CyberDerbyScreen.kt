package com.example.ui.screens

import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.entity.PlayerProgress
import com.example.ui.theme.CyberFooter
import com.example.ui.theme.CyberHeader
import com.example.ui.theme.TierProgressionBar
import com.example.ui.theme.CyberBlack
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberDarkBg
import com.example.ui.theme.CyberGray
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberPurple
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.neonBorder
import com.example.ui.theme.retroScanlines
import com.example.ui.viewmodel.GameViewModel
import kotlin.random.Random
import kotlinx.coroutines.delay
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush

@Composable
fun CyberDerbyScreen(
    viewModel: GameViewModel,
    progress: PlayerProgress?,
    onBack: () -> Unit
) {
    // Without loaded progress the balance reads 0, which keeps the start button disabled, and the
    // tier falls back to 1.
    val totalCoins = progress?.coins ?: 0
    val maxUnlocked = progress?.maxUnlockedLevel ?: 1

    val coroutineScope = rememberCoroutineScope()

    // Holds a horse id, not a list index.
    var selectedHorseId by remember { mutableStateOf(1) }
    // Not re-clamped when the balance changes; canStart and the button label handle a bet above
    // the balance.
    var betAmount by remember { mutableStateOf(100) }
    var raceActive by remember { mutableStateOf(false) }
    var raceFinished by remember { mutableStateOf(false) }

    var horsesList by remember { mutableStateOf<List<CyberHorse>>(emptyList()) }
    var isListLoading by remember { mutableStateOf(true) }
    var refreshTrigger by remember { mutableStateOf(0) }

    // Slots are indexed by position in horsesList, not by horse id, and always hold exactly five
    // entries.
    val horseProgress = remember { mutableStateListOf(0f, 0f, 0f, 0f, 0f) }
    val horseFinishedTimes = remember { mutableStateListOf(0L, 0L, 0L, 0L, 0L) }

    var winningHorseId by remember { mutableStateOf<Int?>(null) }
    val matchLogs = remember { mutableStateListOf<String>() }

    // Alpha runs from 0.4 to 1 over one second each way; the banner uses it only while the race is
    // running.
    val infiniteTransition = androidx.compose.animation.core.rememberInfiniteTransition(label = "derby_pulse")
    val alphaPulse by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1f,
        animationSpec = androidx.compose.animation.core.infiniteRepeatable(
            animation = androidx.compose.animation.core.tween(1000, easing = androidx.compose.animation.core.EaseInOutSine),
            repeatMode = androidx.compose.animation.core.RepeatMode.Reverse
        ),
        label = "alpha"
    )

    // Runs on first composition, on each refresh tap and whenever raceFinished flips either way;
    // the guard skips reloading while a race is running or a finished race is shown, so the new
    // field comes when NEXT RACE clears raceFinished.
    LaunchedEffect(refreshTrigger, raceFinished) {
        if (!raceActive && !raceFinished) {
            isListLoading = true
            val rawEntities = viewModel.loadRandomCompetingHorses()
            
            // Mood labels feed three separate when blocks: odds strength, race speed and badge
            // colour. Any value other than A, B or C falls to the else branch in all three,
            // meaning the lowest multiplier and magenta.
            val moodStatesList = listOf("A", "B", "C", "D")
            val colorsList = listOf(CyberMagenta, CyberCyan, CyberGreen, CyberYellow, Color(0xFFFF5E00))
            
            val entitiesMapped = rawEntities.mapIndexed { index, dbEnt ->
                CyberHorse(
                    id = dbEnt.id,
                    name = dbEnt.name,
                    speed = dbEnt.speed,
                    stamina = dbEnt.stamina,
                    mood = moodStatesList[Random.nextInt(moodStatesList.size)],
                    pastResults = dbEnt.historyString.split(",").filter { it.isNotEmpty() }.mapNotNull { it.toIntOrNull() },
                    color = colorsList[index % colorsList.size],
                    odds = 0.0,
                    wins = dbEnt.wins,
                    starts = dbEnt.starts
                )
            }
            
            // Strength is speed scaled by mood plus a tenth of stamina, e.g. speed 90 in mood A
            // with stamina 80 gives 90 × 1.15 + 8 = 111.5. This mood table is separate from the
            // one used during the race, so editing one does not move the other.
            val entStrengths = entitiesMapped.map { h ->
                val moodScale = when (h.mood) {
                    "A" -> 1.15f
                    "B" -> 1.05f
                    "C" -> 0.95f
                    else -> 0.85f
                }
                (h.speed.toFloat() * moodScale) + (h.stamina.toFloat() * 0.10f)
            }
            val strSum = entStrengths.sum()
            
            // Odds are the field's total strength over this horse's strength, scaled by 0.82,
            // rounded to one decimal and clamped to 1.1..99.0. Five equal horses give 5 × 0.82 =
            // 4.1 each. Before rounding and clamping, the implied chances 1/odds add up to 1/0.82
            // ≈ 1.22, so every price pays 82% of the horse's even share. A zero strength divides
            // to infinity and clamps to 99.0.
            val calculated = entitiesMapped.mapIndexed { index, h ->
                val o = (strSum / entStrengths[index]) * 0.82 
                h.copy(odds = (Math.round(o * 10.0) / 10.0).coerceIn(1.1, 99.0))
            }
            horsesList = calculated
            if (calculated.isNotEmpty()) {
                // Each load points the selection at the first horse of the new list, unless that
                // list is empty.
                selectedHorseId = calculated.first().id
            }
            isListLoading = false
        }
    }

    LaunchedEffect(raceActive) {
        // The simulation only runs with exactly five horses, because horseProgress and
        // horseFinishedTimes have five fixed slots indexed by list position.
        if (raceActive && horsesList.size == 5) {
            for (i in 0 until 5) {
                horseProgress[i] = 0f
                horseFinishedTimes[i] = 0L
            }
            // Winner and log of the previous race are cleared here, not by the NEXT RACE button.
            winningHorseId = null
            matchLogs.clear()
            matchLogs.add("SYS: INITIATING COGNITIVE TRACK LAUNCH...")
            
            delay(1000L)
            matchLogs.add("SYS: DOCKET LOAD COMPLETED. GREEN LIGHT LIT.")
            
            // Taken after the one-second intro delay, so finish times count racing time only.
            val startTimeMs = System.currentTimeMillis()
            // Local flag so only the first finisher is announced, independent of the
            // winningHorseId state.
            var winnerSet = false
            
            // Runs until every horse finishes, not just the winner, so all five placings can be
            // recorded.
            while (horseProgress.any { it < 1f }) {
                delay(40L)
                val elapsedMs = System.currentTimeMillis() - startTimeMs
                
                for (idx in 0 until 5) {
                    if (horseProgress[idx] >= 1f) continue
                    val horse = horsesList[idx]
                    
                    val moodScale = when (horse.mood) {
                        "A" -> 1.18f
                        "B" -> 1.06f
                        "C" -> 0.94f
                        else -> 0.82f
                    }
                    // Past 60% of the track stamina starts to matter: each tick speed is
                    // multiplied by 1 − random × (100 − stamina)/280. Stamina 44 gives a factor of
                    // 0.2, so a multiplier between 0.8 and 1.0; stamina 100 never slows. Stamina
                    // above 100 makes the factor negative and the multiplier rises above 1.
                    val stamDown = if (horseProgress[idx] > 0.60f) {
                        val factor = (100 - horse.stamina) / 280f
                        1.0f - (Random.nextFloat() * factor)
                    } else {
                        1.0f
                    }
                    val randomJitter = 1.0f + (Random.nextFloat() * 0.10f - 0.05f)
                    // Speed differences are squeezed to a quarter around 85: speed 95 gives 0.875,
                    // 85 gives 0.85 and 65 gives 0.80, so mood, stamina and the random terms weigh
                    // comparatively more.
                    val baseVel = ((horse.speed.toFloat() - 85f) * 0.25f + 85f) / 100f
                    // At speed 85 with a mood multiplier of 1 and no fade this is 0.85 × 0.009 ≈
                    // 0.0077 per tick; with the average base jump of 0.00375 a horse covers the
                    // track in roughly 90 ticks of at least 40 ms each.
                    val velTick = baseVel * 0.009f * moodScale * stamDown * randomJitter
                    
                    // One roll per tick: below 4.5% gives a burst of 0.005 to 0.008, from 4.5% up
                    // to 7% a setback of 0.003, otherwise nothing.
                    val dodge = Random.nextFloat()
                    val dodgeDelta = if (dodge < 0.045f) {
                        (1.0f + Random.nextFloat() * 0.60f) * 0.005f 
                    } else if (dodge < 0.070f) {
                        -0.003f 
                    } else {
                        0f
                    }
                    val baseJump = Random.nextFloat() * 0.0075f
                    // Capping at 1 stops a horse exactly on the line, which the loop condition and
                    // the finish check below rely on.
                    horseProgress[idx] = (horseProgress[idx] + velTick + baseJump + dodgeDelta).coerceAtMost(1f)
                    
                    // The zero check records each finish time once; it is at least 40 ms, so never
                    // 0 after a finish. Horses are updated in list order, so when several cross in
                    // the same tick the lower index takes the win.
                    if (horseProgress[idx] >= 1f && horseFinishedTimes[idx] == 0L) {
                        horseFinishedTimes[idx] = System.currentTimeMillis() - startTimeMs
                        if (!winnerSet) {
                            winnerSet = true
                            winningHorseId = horse.id
                            matchLogs.add("SYS_WINNER: ${horse.name} [#${horse.id}] SECURED 1ST POSITION!")
                        }
                    }
                }
            }
            
            // sortedBy is stable, so equal finish times keep list order.
            val sortedIndices = (0 until 5).sortedBy { horseFinishedTimes[it] }
            
            sortedIndices.forEachIndexed { index, horseIdx ->
                val theHorse = horsesList[horseIdx]
                // Placing is the position in finish order plus one, from 1 to 5.
                viewModel.recordHorseRaceOutcome(theHorse.id, index + 1)
            }
            
            // Flipping raceActive changes this effect's key, so the next recomposition cancels
            // this coroutine; the settlement below finishes first only as long as it runs without
            // suspending. Setting raceFinished also re-keys the loading effect above, which keeps
            // the raced field and the pick on screen until NEXT RACE.
            raceActive = false
            raceFinished = true
            
            // The selection is read at settlement time; it cannot change during the race because
            // the betting controls are only shown when no race is active or finished.
            val isPlayerWinner = winningHorseId != null && winningHorseId == selectedHorseId
            val pickedH = horsesList.find { it.id == selectedHorseId }
            // If the selected id is not in the list, neither reward nor deduction happens.
            if (pickedH != null) {
                if (isPlayerWinner) {
                    // The bet is not deducted when the race starts (on a loss it is deducted
                    // below, at settlement), so a win adds the profit, bet × (odds − 1), truncated
                    // toward zero: 100 × 3.1 = 310, and 55 × 0.3 = 16.5 becomes 16. It is counted
                    // in tenths of the odds, as Double products such as 100 × 4.1 are not exact.
                    val winAmount = betAmount * (Math.round(pickedH.odds * 10).toInt() - 10) / 10
                    viewModel.addGambleReward(winAmount, "VICTORY! ${pickedH.name} WON! RECEIVED +${winAmount} CREDITS.")
                    matchLogs.add("WAGER STATUS: DUPLICATIVE CONGRUENCE VALID. RECEIVED +${winAmount} CR (Odds ${pickedH.odds}x)")
                } else {
                    viewModel.deductGambleBet(betAmount, "LOSS! ${pickedH.name} FAIL-STALLED TO HARVEST THE CORE.")
                    matchLogs.add("WAGER STATUS: FAILED NODE. EXTINGUISHED -${betAmount} CR.")
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(androidx.compose.ui.graphics.Brush.verticalGradient(listOf(CyberBlack, CyberDarkBg)))
            .retroScanlines()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        CyberHeader(maxUnlocked)
        TierProgressionBar(maxUnlocked)

        // Custom Header Bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = { if (!raceActive) onBack() },
                modifier = Modifier.testTag("derby_back_button")
            ) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowLeft,
                    contentDescription = "Back",
                    tint = CyberCyan
                )
            }
            
            Text(
                text = ":: CYBER DERBY ::",
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.Bold,
                    color = CyberWhite,
                    letterSpacing = 1.sp
                )
            )
            
            Surface(
                color = Color(0xFF1B1B10).copy(alpha = 0.8f),
                modifier = Modifier
                    .neonBorder(
                        color = CyberYellow,
                        shape = RoundedCornerShape(8.dp),
                        glowRadius = 12f
                    )
                    .border(
                        width = 1.dp,
                        color = CyberYellow.copy(alpha = 0.3f),
                        shape = RoundedCornerShape(8.dp)
                    )
            ) {
                Text(
                    text = "$$${totalCoins}",
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.Bold,
                        color = CyberYellow
                    ),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
        }
        Divider(thickness = 1.dp, color = CyberCyan.copy(alpha = 0.15f))

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopCenter
        ) {
            // Three views: loading, betting when no race is active or finished, and the track view
            // for both a running and a finished race.
            if (isListLoading) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(color = CyberCyan)
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "DECRYPTING COMPETITORS ARCHIVE...",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = CyberCyan
                        )
                    )
                }
            } else if (!raceActive && !raceFinished) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .neonBorder(
                                color = CyberCyan,
                                shape = RoundedCornerShape(8.dp),
                                glowRadius = 10f
                            )
                            .border(
                                width = 1.dp,
                                color = CyberCyan.copy(alpha = 0.3f),
                                shape = RoundedCornerShape(8.dp)
                            ),
                        color = Color(0xFF0C1017)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "NEW COMPETITORS",
                                style = MaterialTheme.typography.labelSmall.copy(color = CyberCyan)
                            )
                            // Bumping the key reloads the field, with new moods and odds.
                            IconButton(onClick = { refreshTrigger++ }) {
                                Icon(
                                    imageVector = Icons.Default.Refresh,
                                    contentDescription = "Refresh",
                                    tint = CyberCyan
                                )
                            }
                        }
                    }

                    Text(
                        text = ":: COMPETING PROTOCOL SHEET",
                        style = MaterialTheme.typography.titleSmall.copy(
                            color = CyberWhite,
                            fontWeight = FontWeight.Bold
                        ),
                        modifier = Modifier.fillMaxWidth()
                    )
                    
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(
                                width = 1.dp,
                                color = CyberPurple.copy(alpha = 0.25f),
                                shape = RoundedCornerShape(8.dp)
                            )
                            .clip(RoundedCornerShape(8.dp))
                            .background(CyberBlack.copy(alpha = 0.5f))
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(CyberPurple.copy(alpha = 0.1f))
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text("HORSE TELESCOPE", style = MaterialTheme.typography.labelSmall.copy(color = CyberCyan, fontWeight = FontWeight.Bold), modifier = Modifier.weight(2.5f))
                            Text("SPD/STAM", style = MaterialTheme.typography.labelSmall.copy(color = CyberCyan, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center), modifier = Modifier.weight(1.3f))
                            Text("MOOD", style = MaterialTheme.typography.labelSmall.copy(color = CyberCyan, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center), modifier = Modifier.weight(0.9f))
                            Text("HISTORY", style = MaterialTheme.typography.labelSmall.copy(color = CyberCyan, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center), modifier = Modifier.weight(1.5f))
                            Text("RECORD", style = MaterialTheme.typography.labelSmall.copy(color = CyberCyan, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center), modifier = Modifier.weight(1.5f))
                            Text("ODDS", style = MaterialTheme.typography.labelSmall.copy(color = CyberYellow, fontWeight = FontWeight.Bold, textAlign = TextAlign.End), modifier = Modifier.weight(1f))
                        }
                        Divider(color = CyberCyan.copy(alpha = 0.15f))
                        
                        horsesList.forEach { hn ->
                            val isSelected = hn.id == selectedHorseId
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { selectedHorseId = hn.id }
                                    .background(
                                        if (isSelected) hn.color.copy(alpha = 0.15f) else Color.Transparent
                                    )
                                    .padding(horizontal = 12.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Number badge and name
                                Row(
                                    modifier = Modifier.weight(2.5f),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .size(24.dp)
                                            .background(hn.color, RoundedCornerShape(4.dp)),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = "#${hn.id}",
                                            style = MaterialTheme.typography.labelSmall.copy(color = CyberBlack, fontWeight = FontWeight.Bold)
                                        )
                                    }
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(
                                        text = hn.name,
                                        style = MaterialTheme.typography.bodyMedium.copy(
                                            color = if (isSelected) CyberWhite else CyberWhite.copy(alpha = 0.8f),
                                            fontSize = 11.sp,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                        )
                                    )
                                }
                                
                                // Speed & Stamina
                                Text(
                                    text = "${hn.speed} / ${hn.stamina}",
                                    modifier = Modifier.weight(1.3f),
                                    fontSize = 10.sp,
                                    style = MaterialTheme.typography.labelSmall.copy(color = CyberWhite, textAlign = TextAlign.Center)
                                )
                                
                                // Mood
                                Box(
                                    modifier = Modifier.weight(0.9f),
                                    contentAlignment = Alignment.Center
                                ) {
                                    val moodColor = when (hn.mood) {
                                        "A" -> CyberGreen
                                        "B" -> CyberCyan
                                        "C" -> CyberYellow
                                        else -> CyberMagenta
                                    }
                                    Text(
                                        text = "【" + hn.mood + "】",
                                        style = MaterialTheme.typography.labelSmall.copy(color = moodColor, fontWeight = FontWeight.Bold)
                                    )
                                }
                                
                                // Past placings
                                Row(
                                    modifier = Modifier.weight(1.5f),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    if (hn.pastResults.isEmpty()) {
                                        Text(
                                            text = "-",
                                            style = MaterialTheme.typography.labelSmall.copy(color = CyberGray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                        )
                                    } else {
                                        hn.pastResults.forEach { place ->
                                            val badgeColor = when (place) {
                                                1 -> CyberYellow
                                                2 -> CyberCyan
                                                else -> CyberGray.copy(alpha = 0.3f)
                                            }
                                            // Dark text on the yellow and cyan badges for first
                                            // and second, light text on the grey ones.
                                            val placeTextColor = if (place <= 2) CyberBlack else CyberWhite
                                            Box(
                                                modifier = Modifier
                                                    .padding(horizontal = 2.dp)
                                                    .size(15.dp)
                                                    .background(badgeColor, RoundedCornerShape(100.dp)),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Text(
                                                    text = place.toString(),
                                                    style = MaterialTheme.typography.labelSmall.copy(color = placeTextColor, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                                                )
                                            }
                                        }
                                    }
                                }
                                
                                // Record / Starts
                                Text(
                                    text = "${hn.wins}/${hn.starts}",
                                    modifier = Modifier.weight(1.5f),
                                    style = MaterialTheme.typography.labelSmall.copy(color = CyberGreen, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                                )
                                
                                // Odds
                                Text(
                                    text = String.format("%.1fx", hn.odds),
                                    modifier = Modifier.weight(1f),
                                    fontSize = 11.sp,
                                    style = MaterialTheme.typography.labelSmall.copy(color = CyberYellow, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                                )
                            }
                            Divider(color = CyberCyan.copy(alpha = 0.08f))
                        }
                    }
                    
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(
                                width = 1.dp,
                                color = CyberCyan.copy(alpha = 0.2f),
                                shape = RoundedCornerShape(12.dp)
                            )
                            .background(Color(0xFF0F131D).copy(alpha = 0.8f))
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            text = ":: BET_PORTAL_INTERACTION",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = CyberCyan,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.sp
                            )
                        )

                        val targetHorse = horsesList.find { it.id == selectedHorseId }
                        if (targetHorse != null) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "TARGET: #${targetHorse.id} - ${targetHorse.name}",
                                    style = MaterialTheme.typography.bodySmall.copy(color = CyberWhite.copy(alpha = 0.9f))
                                )
                                Text(
                                    text = String.format("ODDS: %.1fx", targetHorse.odds),
                                    style = MaterialTheme.typography.bodySmall.copy(color = CyberYellow, fontWeight = FontWeight.Bold)
                                )
                            }
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "WAGER CR:",
                                style = MaterialTheme.typography.bodyMedium.copy(color = CyberGray)
                            )
                            Text(
                                text = "${betAmount} CR",
                                style = MaterialTheme.typography.titleLarge.copy(
                                    color = CyberCyan,
                                    fontWeight = FontWeight.Black
                                )
                            )
                        }
                        
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Quick buttons
                            listOf(50, 100, 200, 500).forEach { amt ->
                                Button(
                                    onClick = { if (amt <= totalCoins) betAmount = amt },
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(4.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = CyberPurple.copy(alpha = 0.2f),
                                        contentColor = CyberWhite
                                    ),
                                    contentPadding = PaddingValues(vertical = 4.dp)
                                ) {
                                    Text(text = "$amt", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                            Button(
                                onClick = { betAmount = totalCoins },
                                modifier = Modifier.weight(1.2f),
                                shape = RoundedCornerShape(4.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = CyberYellow.copy(alpha = 0.15f),
                                    contentColor = CyberYellow
                                ),
                                contentPadding = PaddingValues(vertical = 4.dp)
                            ) {
                                Text(text = "MAX", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                            }
                        }
                    }
                    
                    // A race needs a positive bet within the balance and a selection that exists
                    // in the current list.
                    val canStart = betAmount > 0 && betAmount <= totalCoins &&
                        horsesList.find { it.id == selectedHorseId } != null
                    Button(
                        onClick = {
                            if (canStart) raceActive = true
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp)
                            .neonBorder(
                                color = if (canStart) CyberCyan else Color.Transparent,
                                shape = RoundedCornerShape(8.dp)
                            ),
                        enabled = canStart,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (canStart) CyberCyan else CyberGray.copy(alpha = 0.2f),
                            contentColor = CyberBlack
                        )
                    ) {
                        Text(
                            text = if (betAmount > totalCoins) "INSUFFICIENT CREDITS" else "START RACE",
                            style = MaterialTheme.typography.titleSmall.copy(
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.2.sp,
                                color = CyberBlack
                            )
                        )
                    }
                }
            } else {
                // Running the active competition track
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Race status banner
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(
                                width = 1.dp,
                                color = CyberCyan.copy(alpha = 0.2f),
                                shape = RoundedCornerShape(8.dp)
                            ),
                        color = CyberBlack.copy(alpha = 0.8f)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = if (raceActive) "RACE IN PROGRESS" else "RACE COMPLETE",
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontWeight = FontWeight.Bold,
                                    color = CyberCyan.copy(alpha = if (raceActive) alphaPulse else 1f)
                                )
                            )
                            Text(
                                text = "BET: ${betAmount} CR ON #${selectedHorseId}",
                                style = MaterialTheme.typography.labelSmall.copy(color = CyberYellow)
                            )
                        }
                    }

                    // Progress bars
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1.8f)
                            .neonBorder(
                                color = CyberCyan,
                                shape = RoundedCornerShape(12.dp)
                            )
                            .border(
                                width = 1.dp,
                                color = CyberCyan.copy(alpha = 0.25f),
                                shape = RoundedCornerShape(12.dp)
                            ),
                        color = Color(0xFF070A0F)
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(12.dp),
                            verticalArrangement = Arrangement.SpaceEvenly
                        ) {
                            horsesList.forEachIndexed { idx, h ->
                                val trackProgress = horseProgress.getOrElse(idx) { 0f }.coerceIn(0f, 1f)
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = h.name,
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            fontWeight = FontWeight.Bold,
                                            color = if (h.id == selectedHorseId) CyberYellow else CyberWhite
                                        ),
                                        maxLines = 1,
                                        modifier = Modifier.width(75.dp)
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(14.dp)
                                            .background(CyberGray.copy(alpha = 0.2f), RoundedCornerShape(7.dp))
                                    ) {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxHeight()
                                                .fillMaxWidth(trackProgress)
                                                .background(h.color, RoundedCornerShape(7.dp))
                                        )
                                    }
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(
                                        text = "${(trackProgress * 100).toInt()}%",
                                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, color = h.color)
                                    )
                                }
                            }
                        }
                    }

                    // Race log
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .border(
                                width = 1.dp,
                                color = CyberPurple.copy(alpha = 0.2f),
                                shape = RoundedCornerShape(8.dp)
                            ),
                        color = Color.Black.copy(alpha = 0.6f)
                    ) {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            items(matchLogs) { logStr ->
                                Text(
                                    text = "> $logStr",
                                    style = MaterialTheme.typography.labelSmall.copy(color = CyberGreen),
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                        }
                    }

                    if (raceFinished) {
                        Button(
                            onClick = {
                                for (i in horseProgress.indices) {
                                    horseProgress[i] = 0f
                                }
                                raceFinished = false
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .neonBorder(
                                    color = CyberYellow,
                                    shape = RoundedCornerShape(8.dp)
                                ),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = CyberYellow,
                                contentColor = CyberBlack
                            )
                        ) {
                            Text("NEXT RACE", style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
                        }
                    }
                }
            }
        }

        CyberFooter()
    }
}

// Delegated state values used by the derby screen, plus the back action
// that is ignored while a race is running.
private class CyberDerbyScreenState(alphaPulseState: State<Float>) {
    /**
     * Starts at id 1 while horsesList is still empty.
     */
    var selectedHorseId: Int by mutableStateOf(1)

    var betAmount: Int by mutableStateOf(100)

    var raceActive: Boolean by mutableStateOf(false)

    var raceFinished: Boolean by mutableStateOf(false)

    var horsesList: List<CyberHorse> by mutableStateOf(emptyList())

    var isListLoading: Boolean by mutableStateOf(false)

    var refreshTrigger: Int by mutableStateOf(0)

    var winningHorseId: Int? by mutableStateOf(null)

    /**
     * Delegates to the passed State, so each read returns its current value and no copy is stored
     * here.
     */
    val alphaPulse: Float by alphaPulseState

    /**
     * Only raceActive blocks leaving; once it is false, back works whether or not raceFinished is
     * set.
     */
    fun onBackIfNotRacing(onBack: () -> Unit) {
        if (!raceActive) {
            onBack()
        }
    }
}

// Compact custom currency indicator
@Composable
private fun CoinBalance(totalCoins: Int) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "🪙", fontSize = 16.sp, modifier = Modifier.padding(end = 6.dp))
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                text = "CREDITS",
                style = MaterialTheme.typography.labelSmall.copy(
                    color = CyberYellow.copy(alpha = 0.8f),
                    fontWeight = FontWeight.Bold,
                    fontSize = 8.sp
                )
            )
            Text(
                text = "%04d CR".format(totalCoins),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = CyberWhite,
                    fontWeight = FontWeight.Black,
                    fontSize = 12.sp
                )
            )
        }
    }
}

// Header block of the cyber derby screen: the forecast labels, the clickable
// refresh box and the description text.
@Composable
fun CyberDerbyHeaderContent(refreshTrigger: MutableState<Int>) {
Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween puts the title at the start and the refresh box at the end of the
            // full-width row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "DAILY TERMINAL CYBER-FORECAST",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = CyberCyan,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp
                    )
                )
                // Modifier order matters here: clickable comes before padding, so taps on the
                // padded area also count, and background comes before padding, so the tint fills
                // the whole box. The header never reads refreshTrigger and only passes it to
                // incrementRefreshTrigger.
                Box(
                    modifier = Modifier
                        .border(1.dp, CyberCyan, RoundedCornerShape(4.dp))
                        .background(CyberCyan.copy(alpha = 0.1f))
                        .clickable { incrementRefreshTrigger(refreshTrigger) }
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    // The 8.sp size replaces the labelSmall size, while the colour and weight
                    // match the title.
                    Text(
                        "CYCLE RACERS",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = CyberCyan,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // The pool size and competitor count are literal text, so they do not follow any
            // change in the data they describe.
            Text(
                "Racing horse pool holds 100 historical entities. Five competitors have been drafted randomly from Room memory below. Analyze stats, recent positions, and total career wins to make your Solo-Win (\u5358\u52dd) placement.",
                style = MaterialTheme.typography.bodySmall.copy(
                    color = CyberWhite.copy(alpha = 0.7f),
                    fontSize = 10.sp,
                    lineHeight = 14.sp
                )
            )
        }
}

/**
 * Int addition wraps past Int.MAX_VALUE to a negative value, but the trigger still differs from
 * its previous value.
 */
private fun incrementRefreshTrigger(refreshTrigger: MutableState<Int>) { setRefreshTrigger(refreshTrigger, (refreshTriggerOf(refreshTrigger) + 1)) }

private fun selectHorse(horse: CyberHorse, selectedHorseId: MutableState<Int>) { setSelectedHorseId(selectedHorseId, horse.id) }

// Caps the chosen amount at the player's coins, but never below the minimum bet of 10
private fun setBetAmountCapped(amt: Int, totalCoins: Int, betAmount: MutableState<Int>) {setBetAmount(betAmount, amt.coerceAtMost(totalCoins.coerceAtLeast(10)))}

@Composable
private fun RowScope.BetChipLabel(amt: Int) { Text(amt.toString(), fontSize = 10.sp, fontWeight = FontWeight.Bold) }

/**
 * Stakes the whole balance, floored at 10. With 4 coins the bet becomes 10, which is more than the
 * player holds.
 */
private fun setMaxBet(totalCoins: Int, betAmount: MutableState<Int>) {setBetAmount(betAmount, totalCoins.coerceAtLeast(10))}

/**
 * Does nothing while a race is already active, so repeated taps cannot restart it.
 */
private fun activateRace(isBetValid: Boolean, raceActive: MutableState<Boolean>) {if (isBetValid && !raceActiveOf(raceActive)) { setRaceActive(raceActive, true) }}

@Composable
private fun RowScope.RaceButtonLabel(totalCoins: Int, betAmount: MutableState<Int>) {
    // The bet can exceed the balance because both bet setters floor at 10. With 4 coins and a bet
    // of 10, this label reads INSUFFICIENT FUNDS.
    Text(
        if (totalCoins < betAmountOf(betAmount)) "INSUFFICIENT FUNDS" else "INITIATE RACING SEQUENCE",
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
    )
}

@Composable
private fun RaceStatusRow(raceActive: MutableState<Boolean>, alphaPulse: State<Float>, selectedHorseId: MutableState<Int>, betAmount: MutableState<Int>) {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot uses a 100.dp corner radius on a 10.dp box, which draws it as a circle. It
        // pulses green only during a race and is grey otherwise.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Pulsing indicator
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(
                        if (raceActiveOf(raceActive)) CyberGreen.copy(alpha = alphaPulseOf(alphaPulse)) else CyberGray,
                        RoundedCornerShape(100.dp)
                    )
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = if (raceActiveOf(raceActive)) "LIVE KINETIC STREAMING..." else "FINAL RACE REPORT",
                style = MaterialTheme.typography.labelSmall.copy(color = CyberWhite, fontWeight = FontWeight.Bold)
            )
        }
        Text(
            text = "BET: #${selectedHorseIdOf(selectedHorseId)} (${betAmountOf(betAmount)} CR)",
            style = MaterialTheme.typography.labelSmall.copy(color = CyberYellow)
        )
    }
}

private fun setBetAmount(betAmount: MutableState<Int>, value: Int) { betAmount.value = value }

private fun betAmountOf(betAmount: MutableState<Int>): Int = betAmount.value

private fun raceActiveOf(raceActive: MutableState<Boolean>): Boolean = raceActive.value

private fun setRaceActive(raceActive: MutableState<Boolean>, value: Boolean) { raceActive.value = value }

private fun selectedHorseIdOf(selectedHorseId: MutableState<Int>): Int = selectedHorseId.value

private fun setSelectedHorseId(selectedHorseId: MutableState<Int>, value: Int) { selectedHorseId.value = value }

private fun refreshTriggerOf(refreshTrigger: MutableState<Int>): Int = refreshTrigger.value

private fun setRefreshTrigger(refreshTrigger: MutableState<Int>, value: Int) { refreshTrigger.value = value }

private fun alphaPulseOf(alphaPulse: State<Float>): Float = alphaPulse.value

/**
 * Draws at most five lanes. A lane is skipped when horsesList has no horse at that index, so fewer
 * horses give fewer lanes.
 */
@Composable
private fun RaceLanes(horseProgress: SnapshotStateList<Float>, horsesList: MutableState<List<CyberHorse>>, selectedHorseId: MutableState<Int>) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.Start
    ) {
        (0 until 5).forEach { index ->
            val horseInfo = horsesList.value.getOrNull(index) ?: return@forEach
            // Progress is read as a 0..1 fraction. If horseProgress is shorter than the horse
            // list, the lane shows 0 instead of throwing.
            val position = horseProgress.getOrElse(index) { 0f }
            // The bet is matched by horse id, not by lane index, so it stays on the right horse
            // whatever order the list is in.
            val isSelected = horseInfo.id == selectedHorseId.value

            // مسار سباق مفصل ومبدع لكل حصان بتأثير زجاجي هولوجرافي
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The lane number is index + 1. A selected horse's label switches to yellow in
                    // place of its own colour.
                    Text(
                        text = "LANE ${index + 1}: ${horseInfo.name} ${if(isSelected) "◀【YOUR BET】" else ""}",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = if (isSelected) CyberYellow else horseInfo.color,
                            fontWeight = FontWeight.Bold,
                            fontSize = 9.sp
                        )
                    )
                    // toInt truncates toward zero, so 0.999 shows as 99% and only a full 1.0 shows
                    // 100%.
                    Text(
                        text = "PROGRESS: ${(position * 100).toInt()}%",
                        style = MaterialTheme.typography.labelSmall.copy(color = CyberWhite.copy(alpha = 0.6f), fontSize = 8.sp)
                    )
                }

                // المضمار الديناميكي المنسدل أمام الفرسان
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(30.dp)
                        .background(Color(0xFF131822), RoundedCornerShape(4.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.05f), RoundedCornerShape(4.dp))
                        .drawBehind {
                            // خطوط تخطيط المضمار المائلة
                            val w = size.width
                            val h = size.height
                            val steps = 6
                            for (i in 1..steps) {
                                // Six lines at equal fractions of the width. For w = 300 they
                                // start at 50, 100, …, 300.
                                val gridX = w * (i.toFloat() / steps.toFloat())
                                // Each line ends 5% further right at the bottom than at the top
                                // (100 → 105), which gives the slant.
                                drawLine(
                                    color = Color(0xFF1B242C),
                                    start = Offset(gridX, 0f),
                                    end = Offset(gridX * 1.05f, h),
                                    strokeWidth = 1.5f
                                )
                            }
                        },
                    contentAlignment = Alignment.CenterStart
                ) {
                    // التقدم النشط الممتد أمام الحصان
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.92f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The row spans position times the 92% inner track. For example, 0.5 gives
                        // 46% of the lane width. The 0.01 floor keeps a sliver of width at zero
                        // progress, so the trail and bubble still lay out at the start line.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth(position.coerceAtLeast(0.01f))
                                .fillMaxHeight()
                                .padding(end = 4.dp),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // شريط الأثر النيوني المتوهج
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(4.dp)
                                    .background(
                                        Brush.horizontalGradient(
                                            colors = listOf(Color.Transparent, horseInfo.color.copy(alpha = 0.3f))
                                        )
                                    )
                            )

                            // فقاعة هوية الحصان (دائرة الفارس الزجاجية المتوهجة)
                            Box(
                                modifier = Modifier
                                    .size(24.dp)
                                    .neonBorder(horseInfo.color, RoundedCornerShape(100.dp), glowRadius = 12f)
                                    .background(horseInfo.color, RoundedCornerShape(100.dp))
                                    .border(1.dp, CyberWhite.copy(alpha = 0.6f), RoundedCornerShape(100.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                // Shows the horse's own id, which need not match the lane number
                                // in the label above.
                                Text(
                                    text = "${horseInfo.id}",
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        color = CyberBlack,
                                        fontWeight = FontWeight.Black,
                                        fontSize = 10.sp
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
