package com.example.ui.screens

import androidx.compose.runtime.Composable
import com.example.data.entity.PlayerProgress
import com.example.data.model.CyberCard
import com.example.ui.viewmodel.GameViewModel

// Placeholder until branch titlegacha lands: that branch deletes this file.
@Composable fun TitleScreen(viewModel: GameViewModel, playerProgress: PlayerProgress?, onLevelSelected: (Int) -> Unit) {}
@Composable fun GachaScreen(viewModel: GameViewModel, playerProgress: PlayerProgress?, isRunning: Boolean, drawResults: List<CyberCard>, onBackToTitle: () -> Unit) {}
@Composable fun MonstCardIllustration(card: CyberCard, isFaceUp: Boolean) {}
@Composable fun CardDetailDialog(card: CyberCard, count: Int, unlockTime: Long, onDismiss: () -> Unit) {}
