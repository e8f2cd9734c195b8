/*
 * Names the lobby and each arcade game as one enum value.
 */
package com.example.ui.screens

enum class ArcadeGameType {
    LOBBY, INVADERS, BRICK_BREAKER, TETRIS, NEON_RUNNER, ROAD_RACER, DANMAKU, PINBALL, SIDE_SHOOTER, CYBER_FIGHTER, FLAPPY_NEON
}
