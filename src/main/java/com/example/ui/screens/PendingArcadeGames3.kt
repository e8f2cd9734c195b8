package com.example.ui.screens

import androidx.compose.runtime.Composable

// Placeholder until branch arcade3 lands: that branch deletes this file.
@Composable fun SideShooterGame(onBackToLobby: () -> Unit) {}
@Composable fun CyberFighterGame(onBackToLobby: () -> Unit) {}
@Composable fun FlappyNeonGame(onBackToLobby: () -> Unit) {}
