package com.example.ui.screens

import androidx.compose.runtime.Composable

// Placeholder until branch arcade2 lands: that branch deletes this file.
@Composable fun NeonRunnerGame(onBackToLobby: () -> Unit) {}
@Composable fun RoadRacerGame(onBackToLobby: () -> Unit) {}
@Composable fun DanmakuGame(onBackToLobby: () -> Unit) {}
