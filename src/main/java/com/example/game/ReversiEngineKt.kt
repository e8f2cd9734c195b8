package com.example.game
