package com.example.ui.screens

import androidx.compose.runtime.Composable

// Placeholder until branch arcade1 lands: that branch deletes this file.
@Composable fun InvadersGame(onBackToLobby: () -> Unit) {}
@Composable fun BrickBreakerGame(onBackToLobby: () -> Unit) {}
@Composable fun TetrisGame(onBackToLobby: () -> Unit) {}
