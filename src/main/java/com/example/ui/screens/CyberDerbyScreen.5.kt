package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.cyberBlack
import com.example.ui.theme.cyberWhite
import com.example.ui.theme.cyberYellow
import com.example.ui.theme.neonBorder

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
                            color = if (isSelected) cyberYellow else horseInfo.color,
                            fontWeight = FontWeight.Bold,
                            fontSize = 9.sp
                        )
                    )
                    // toInt truncates toward zero, so 0.999 shows as 99% and only a full 1.0 shows
                    // 100%.
                    Text(
                        text = "PROGRESS: ${(position * 100).toInt()}%",
                        style = MaterialTheme.typography.labelSmall.copy(color = cyberWhite.copy(alpha = 0.6f), fontSize = 8.sp)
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
                                    .border(1.dp, cyberWhite.copy(alpha = 0.6f), RoundedCornerShape(100.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                // Shows the horse's own id, which need not match the lane number
                                // in the label above.
                                Text(
                                    text = "${horseInfo.id}",
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        color = cyberBlack,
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
