/*
 * Renders the card collection screen. Every card in CardsData.allCards appears in a grid: owned
 * cards are shown face-up and the rest as locked placeholders. CollectionScreen turns the owned
 * list into a lookup by card id and keeps the rarity filter, sort mode and selected card as local
 * Compose state. It derives the visible list from the filter and sort. FilterBadge draws each
 * filter and sort chip, and CardGridItem draws one grid cell and reports taps back so
 * CollectionScreen can open CardDetailDialog. The owned list and progress come from the caller,
 * and nothing here writes them back.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.entity.OwnedCard
import com.example.data.entity.PlayerProgress
import com.example.data.model.CardRarity
import com.example.data.model.CardsData
import com.example.data.model.CyberCard
import com.example.ui.theme.*

@Composable
fun CollectionScreen(
    ownedCards: List<OwnedCard>,
    progress: PlayerProgress?,
    onBack: () -> Unit
) {
    // Keyed on ownedCards, so the map is rebuilt only when a new list arrives. associateBy keeps
    // the last entry for a repeated cardId, so duplicate rows collapse into one.
    val ownedMap = remember(ownedCards) {
        ownedCards.associateBy { it.cardId }
    }
    
    // Counts distinct owned card ids, not copies: one row with count 5 adds one, and two rows for
    // the same card also add one.
    val totalUnlocked = ownedMap.size
    val allCards = CardsData.allCards
    // With no progress loaded, the header and tier bar are drawn as if level 1 is the highest
    // unlocked.
    val maxUnlocked = progress?.maxUnlockedLevel ?: 1

    // Filtering & Sorting states
    var selectedRarityFilter by remember { mutableStateOf<CardRarity?>(null) }
    // Three-state sort: null means by id, true means power ascending and false means power
    // descending.
    var sortByPowerAscending by remember { mutableStateOf<Boolean?>(null) }

    // Apply filtration & sort logic
    val filteredCards = remember(selectedRarityFilter, sortByPowerAscending) {
        // The filter runs before the sort, so only cards of the chosen rarity get sorted.
        val baseList = if (selectedRarityFilter == null) allCards else allCards.filter { it.rarity == selectedRarityFilter }
        // sortedBy and sortedByDescending are stable, so cards with equal power keep their order
        // from allCards; for example, two power-50 cards stay in catalog order.
        when (sortByPowerAscending) {
            true -> baseList.sortedBy { it.power }
            false -> baseList.sortedByDescending { it.power }
            null -> baseList.sortedBy { it.id }
        }
    }

    // Card currently shown in the detail dialog
    var viewingCardDetails by remember { mutableStateOf<CyberCard?>(null) }

    // The insets padding comes after the background in the chain, so the gradient reaches under
    // the status and navigation bars while the content stays clear of them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(CyberBlack, CyberDarkBg)))
            .retroScanlines()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // Header
        CyberHeader(maxUnlocked = maxUnlocked)

        // Tier progression
        TierProgressionBar(maxUnlocked = maxUnlocked)

        // Tab Header / Back Button
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .border(width = 1.dp, color = CyberCyan, shape = RoundedCornerShape(8.dp))
                        .background(CyberCyan.copy(alpha = 0.10f))
                        .size(36.dp)
                        .testTag("collection_back_button")
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = CyberWhite, modifier = Modifier.size(20.dp))
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text("CORE ARCHIVES", style = MaterialTheme.typography.titleMedium.copy(color = CyberWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold))
                    Text("SYS_DATABASE_INTEGRITY", style = MaterialTheme.typography.labelSmall.copy(color = CyberCyan.copy(alpha = 0.6f), fontSize = 8.sp, fontWeight = FontWeight.Bold))
                }
            }

            // Completion status
            Surface(
                modifier = Modifier
                    .neonBorder(CyberGreen, RoundedCornerShape(8.dp), glowRadius = 10f)
                    .border(width = 1.dp, color = CyberGreen.copy(alpha = 0.4f), shape = RoundedCornerShape(8.dp)),
                color = Color(0xFF0C1613).copy(alpha = 0.8f)
            ) {
                Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("SYNC RATE", style = MaterialTheme.typography.labelSmall.copy(color = CyberGreen.copy(alpha = 0.8f), fontSize = 8.sp, fontWeight = FontWeight.Bold))
                    // The numerator is the number of distinct owned ids from ownedMap, including
                    // ids that are not in allCards.
                    Text("$totalUnlocked / 256 CORES", style = MaterialTheme.typography.bodyMedium.copy(color = CyberWhite, fontSize = 12.sp, fontWeight = FontWeight.Black))
                }
            }
        }

        // Rarity filter selection row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping ALL clears the rarity filter. Its label shows fixed text rather than an
            // owned count.
            FilterBadge("ALL [256]", selectedRarityFilter == null, CyberCyan) {
                selectedRarityFilter = null
            }
            // Adds one chip per CardRarity value, in declaration order.
            for (r in CardRarity.values()) {
                val totalByRarity = allCards.count { it.rarity == r }
                // Counts owned cards of this rarity among catalog cards only, so owned ids missing
                // from allCards are left out here even though they count toward totalUnlocked. For
                // example, 10 RARE cards with 3 owned gives "[3/10]". The count is recomputed on
                // every recomposition of this row.
                val ownedByRarity = allCards.filter { it.rarity == r }.count { ownedMap.containsKey(it.id) }
                
                // Highlighted when this rarity is the active filter. Tapping it replaces the
                // current filter rather than adding to it.
                FilterBadge("${r.label} [$ownedByRarity/$totalByRarity]", selectedRarityFilter == r, r.color) {
                    selectedRarityFilter = r
                }
            }
        }

        // Sorting options
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("SORT BY:", style = MaterialTheme.typography.labelSmall.copy(color = CyberWhite.copy(alpha = 0.6f), fontSize = 10.sp, fontWeight = FontWeight.Bold))
            // Each sort chip sets one value of the three-state sort. A chip shows as selected by
            // comparing the state against its own value.
            FilterBadge("DEFAULT (ID)", sortByPowerAscending == null, CyberPurple) {
                sortByPowerAscending = null
            }
            FilterBadge("POWER: HIGH ➔ LOW", sortByPowerAscending == false, CyberMagenta) {
                sortByPowerAscending = false
            }
            FilterBadge("POWER: LOW ➔ HIGH", sortByPowerAscending == true, CyberYellow) {
                sortByPowerAscending = true
            }
        }

        // The grid container below uses weight(1f), so the grid fills whatever height is left
        // between the filter rows and CyberFooter.
        Spacer(modifier = Modifier.height(8.dp))

        // Inventory Grid display
        Box(modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
            
            // Empty when allCards is empty or when the chosen rarity has no cards in the catalog.
            if (filteredCards.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Default.Warning, contentDescription = "Void result", modifier = Modifier.size(48.dp), tint = CyberMagenta)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("NO CORES DETECTED IN THIS REGION", style = MaterialTheme.typography.bodyMedium.copy(color = CyberMagenta, fontWeight = FontWeight.Bold))
                }
            } else {
                // Adaptive columns: the count is (width + spacing) / (minSize + spacing), at least
                // 1. For example, 328dp of width with 10dp spacing gives (328+10)/(100+10) = 3
                // columns, each stretched to share the width.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 100.dp),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Items have no key, so they are identified by position, and a filter or sort
                    // change re-lays the grid by index.
                    items(filteredCards) { cardData ->
                        val owned = ownedMap[cardData.id]
                        // A card counts as unlocked only by having a row in ownedMap, whatever
                        // that row's count value is.
                        val isUnlocked = owned != null
                        
                        CardGridItem(
                            card = cardData,
                            isOwned = isUnlocked,
                            ownedCount = owned?.count ?: 0,
                            onClick = {
                                viewingCardDetails = cardData
                            }
                        )
                    }
                }
            }
        }

        CyberFooter()
    }

    // Card detail dialog
    viewingCardDetails?.let { card ->
        val ownedInstance = ownedMap[card.id]
        // A card with no owned row is shown with a count of 0.
        val count = ownedInstance?.count ?: 0
        // The current time is a fallback for a card with no owned row. Grid cells of unowned cards
        // are not clickable, so on this screen the dialog opens for owned cards.
        val unlockTime = ownedInstance?.unlockedAt ?: System.currentTimeMillis()
        
        // Placed after the Column, so it is composed on top of the screen. Dismissing clears
        // viewingCardDetails, which removes the dialog on the next recomposition.
        CardDetailDialog(
            card = card,
            count = count,
            unlockTime = unlockTime,
            onDismiss = { viewingCardDetails = null }
        )
    }
}

/**
 * Draws one selectable chip. When selected, the border and text take activeColor and the fill is
 * activeColor at 20% alpha. Otherwise it uses a dim gray border, a fixed dark fill and faded white
 * text. The caller decides selection and what a tap does.
 */
@Composable
fun FilterBadge(label: String, isSelected: Boolean, activeColor: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    val borderCol = if (isSelected) activeColor else CyberGray.copy(alpha = 0.3f)
    // clickable is applied before the border, so the whole chip, border included, receives taps.
    Surface(
        modifier = Modifier
            .clickable(onClick = onClick)
            .border(width = 1.dp, color = borderCol, shape = RoundedCornerShape(6.dp)),
        shape = RoundedCornerShape(6.dp),
        color = if (isSelected) activeColor.copy(alpha = 0.20f) else Color(0xFF0F121C)
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelSmall.copy(
                color = if (isSelected) activeColor else CyberWhite.copy(alpha = 0.6f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}

/**
 * Draws one collection cell. Unowned cards show only a locked placeholder with the zero-padded id
 * and cannot be tapped. Owned cards show id, type, illustration, name and power in rarity colors,
 * plus a copy-count badge when more than one copy is owned.
 */
@Composable
fun CardGridItem(
    card: CyberCard,
    isOwned: Boolean,
    ownedCount: Int,
    onClick: () -> Unit
) {
    // Frame color follows the rarity once the card is owned
    val frameColor = if (isOwned) card.rarity.color else CyberGray.copy(alpha = 0.2f)
    
    // aspectRatio 0.72 sets height from width, so a 100dp-wide cell is about 139dp tall. The
    // clickable modifier is enabled only for owned cards, so taps on locked cells do nothing.
    Surface(
        modifier = Modifier
            .aspectRatio(0.72f)
            .clickable(enabled = isOwned, onClick = onClick)
            .neonBorder(frameColor, RoundedCornerShape(10.dp), glowRadius = if (isOwned) {
                // For owned cards, glow grows with rarity: LEGENDARY 16, EPIC 12 and RARE 8. Every
                // other rarity, and every locked card, gets 0.
                when(card.rarity) {
                    CardRarity.LEGENDARY -> 16f
                    CardRarity.EPIC -> 12f
                    CardRarity.RARE -> 8f
                    else -> 0f
                }
            } else 0f)
            .border(width = 1.dp, color = frameColor.copy(alpha = if (isOwned) 0.6f else 0.2f), shape = RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .testTag("collection_card_${card.id}"),
        color = if (isOwned) CyberCardBg else Color(0xFF08090C).copy(alpha = 0.9f)
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Locked cells never show the card's name, type or power.
            if (!isOwned) {
                // Locked / Hidden status display
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("CLASSIFIED", style = MaterialTheme.typography.labelSmall.copy(color = CyberGray.copy(alpha = 0.4f), fontSize = 8.sp, fontWeight = FontWeight.Bold))
                    Spacer(modifier = Modifier.height(6.dp))
                    Text("🔒", fontSize = 20.sp)
                    Spacer(modifier = Modifier.height(6.dp))
                    // %03d pads the id to three digits, so id 7 shows "#007", while ids above 999
                    // print all their digits.
                    Text("#%03d".format(card.id), style = MaterialTheme.typography.labelSmall.copy(color = CyberGray.copy(alpha = 0.3f), fontSize = 8.sp))
                }
            } else {
                // Unlocked card
                // Rarity-tinted radial glow behind the content
                Box(modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            listOf(card.rarity.color.copy(alpha = 0.08f), Color.Transparent)
                        )
                    )
                )
                
                // Drawn after the gradient Box, so it sits on top of the glow. SpaceBetween pins
                // the header to the top and the title to the bottom, with the illustration between
                // them.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Top Card Header
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("#%03d".format(card.id), style = MaterialTheme.typography.labelSmall.copy(color = card.rarity.color, fontSize = 8.sp, fontWeight = FontWeight.Bold))
                        Text(card.type, style = MaterialTheme.typography.labelSmall.copy(color = CyberWhite.copy(alpha = 0.6f), fontSize = 8.sp, fontWeight = FontWeight.Bold))
                    }

                    // Card illustration
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(8.dp))
                    ) {
                        // isFaceUp is passed as true because only owned cards reach this branch.
                        MonstCardIllustration(
                            card = card,
                            isFaceUp = true
                        )
                    }

                    // Bottom Title bar
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Limited to one ellipsized line, so long names do not change the cell's
                        // layout.
                        Text(
                            card.name,
                            modifier = Modifier.fillMaxWidth(),
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = CyberWhite,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Black,
                                textAlign = TextAlign.Center
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // %04d pads power to four digits: power 85 shows "POW: 0085".
                        Text("POW: %04d".format(card.power), style = MaterialTheme.typography.labelSmall.copy(color = card.rarity.color, fontSize = 8.sp, fontWeight = FontWeight.Bold))
                    }
                }

                // Multiplicity Stack Badge
                if (ownedCount > 1) {
                    // Shown only for two or more copies; for example, count 3 shows "x3". Declared
                    // last in the Box, so it draws over the card content at the top-right corner.
                    // The first padding offsets it from the edge, and the second pads inside the
                    // colored background.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 4.dp, end = 4.dp)
                            .background(card.rarity.color, RoundedCornerShape(4.dp))
                            .padding(horizontal = 4.dp, vertical = 2.dp)
                    ) {
                        Text("x$ownedCount", style = MaterialTheme.typography.labelSmall.copy(color = CyberBlack, fontSize = 7.sp, fontWeight = FontWeight.Black))
                    }
                }
            }
        }
    }
}
