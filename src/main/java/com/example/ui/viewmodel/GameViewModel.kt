/*
 * Runs a Reversi match against the CPU and manages the coin economy, card draws, horse races and
 * screen changes for the UI. The UI reads state through read-only StateFlows, each backed by a
 * private mutable one. A player tap goes through playPlayerMove and then switchToCpuTurn.
 * switchToCpuTurn starts triggerCpuDecision, which waits, computes the CPU move off the main
 * thread and then hands the turn back, passes, or ends the match in handleGameOver. That path
 * shares the board, turn, thinking flag and score flows, and updateScores must run after each move
 * before handleGameOver reads the scores.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.entity.CyberHorseEntity
import com.example.data.entity.GameHistory
import com.example.data.entity.OwnedCard
import com.example.data.entity.PlayerProgress
import com.example.data.model.CardsData
import com.example.data.model.CyberCard
import com.example.data.repository.GameRepository
import com.example.game.Cell
import com.example.game.ReversiEngine
import com.example.ui.audio.CyberSoundManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * All work runs in viewModelScope, so pending delays, CPU decisions and repository calls are
 * cancelled when the view model is cleared.
 */
class GameViewModel(
    private val repository: GameRepository
) : ViewModel() {

    // Flow trackers
    private val _currentScreen = MutableStateFlow(AppScreen.TITLE)
    val currentScreen: StateFlow<AppScreen> = _currentScreen.asStateFlow()

    /**
     * Each move assigns the board returned by makeMove to this flow, and that assignment is what
     * lets collectors see the change.
     */
    private val _board = MutableStateFlow(ReversiEngine.createInitialBoard())
    val board: StateFlow<Array<Array<Cell>>> = _board.asStateFlow()

    /**
     * CYAN is always the player and MAGENTA the CPU; resetGame picks one of the two at random to
     * go first.
     */
    private val _currentTurn = MutableStateFlow(Cell.CYAN)
    val currentTurn: StateFlow<Cell> = _currentTurn.asStateFlow()

    private val _selectedLevel = MutableStateFlow(1)
    val selectedLevel: StateFlow<Int> = _selectedLevel.asStateFlow()

    /**
     * While this is true, playPlayerMove ignores taps, so the player cannot move during the CPU
     * delay.
     */
    private val _isCpuThinking = MutableStateFlow(false)
    val isCpuThinking: StateFlow<Boolean> = _isCpuThinking.asStateFlow()

    private val _isGameOver = MutableStateFlow(false)
    val isGameOver: StateFlow<Boolean> = _isGameOver.asStateFlow()

    /**
     * handleGameOver decides the winner from this value instead of recounting the board.
     */
    private val _scores = MutableStateFlow(Pair(2, 2)) // first = Cyan, second = Magenta
    val scores: StateFlow<Pair<Int, Int>> = _scores.asStateFlow()

    private val _soundStatusMessage = MutableStateFlow("")
    val soundStatusMessage: StateFlow<String> = _soundStatusMessage.asStateFlow()

    // DB flows
    val playerProgress: StateFlow<PlayerProgress?> = repository.playerProgressFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * WhileSubscribed(5000) keeps the repository flow collected for 5 seconds after the last
     * collector leaves, so a brief UI recreation does not restart it; the list is empty until the
     * first emission.
     */
    val gameHistory: StateFlow<List<GameHistory>> = repository.historyFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val ownedCards: StateFlow<List<OwnedCard>> = repository.ownedCardsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * A null progress row reads as 0 coins.
     */
    val totalCoins: StateFlow<Int> = repository.playerProgressFlow.map { it?.coins ?: 0 }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Kept only in memory; it is not passed to the repository.
     */
    private val highScores = mutableMapOf<String, Int>()

    // The CPU's pending decision, dropped when the match is restarted so it cannot land on the new board.
    private var cpuJob: Job? = null

    // Gacha pulls state.
    private val _lastDrawResults = MutableStateFlow<List<CyberCard>>(emptyList())
    val lastDrawResults: StateFlow<List<CyberCard>> = _lastDrawResults.asStateFlow()

    private val _gachaRunning = MutableStateFlow(false)
    val gachaRunning: StateFlow<Boolean> = _gachaRunning.asStateFlow()

    private val _duplicateRefundMsg = MutableStateFlow("")
    val duplicateRefundMsg: StateFlow<String> = _duplicateRefundMsg.asStateFlow()

    private val _duplicateRefundAmount = MutableStateFlow(0)
    val duplicateRefundAmount: StateFlow<Int> = _duplicateRefundAmount.asStateFlow()

    init {
        viewModelScope.launch {
            // Makes sure a progress row exists before the UI asks for coins; the returned value is
            // discarded.
            repository.getOrInitializeProgress()
        }
    }

    fun addGambleReward(amount: Int, message: String) {
        viewModelScope.launch {
            repository.addCoins(amount)
            // The message is set only after addCoins has returned.
            _soundStatusMessage.value = message
        }
    }

    /**
     * Answers whether the stored coins cover the bet; nothing is taken here.
     */
    fun placeBet(amount: Int, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            // The check uses >=, so an exact balance passes: 100 coins and a bet of 100 gives
            // true.
            onResult(repository.getOrInitializeProgress().coins >= amount)
        }
    }

    fun updateCoins(delta: Int) {
        viewModelScope.launch {
            repository.addCoins(delta)
        }
    }

    fun recordHighScore(game: String, score: Int) {
        // A missing entry counts as 0, so a first score of -5 is stored as 0.
        highScores[game] = maxOf(highScores[game] ?: 0, score)
    }

    fun deductGambleBet(amount: Int, message: String) {
        viewModelScope.launch {
            // The message is set after spendCoins returns; its Boolean result is not read here.
            repository.spendCoins(amount)
            _soundStatusMessage.value = message
        }
    }

    suspend fun loadRandomCompetingHorses(): List<CyberHorseEntity> {
        val horses = repository.getOrInitializeHorses()
        // Returns a shuffled copy; if fewer than five horses exist, all of them are returned.
        return horses.shuffled().take(5)
    }

    suspend fun recordHorseRaceOutcome(horseId: Int, position: Int) {
        repository.updateHorseRaceOutcome(horseId, position)
    }

    /**
     * Performs the draft card gacha pull sequence.
     */
    fun performGachaDraw(numPulls: Int) {
        // Each pull costs 100, so 10 pulls cost 1000 coins.
        val cost = numPulls * 100
        viewModelScope.launch {
            _gachaRunning.value = true
            // Clears the previous draw so the UI shows nothing stale while this draw runs.
            _lastDrawResults.value = emptyList()
            _duplicateRefundMsg.value = ""
            _duplicateRefundAmount.value = 0
            _soundStatusMessage.value = "CONNECTING DEEP DRAFT CHANNELS..."

            // Coins are taken before any card is drawn; on failure the method stops with no cards
            // drawn and no refund.
            val spendSuccess = repository.spendCoins(cost)
            if (!spendSuccess) {
                _soundStatusMessage.value = "ERROR: INSUFFICIENT DATA CREDITS (COINS)."
                _gachaRunning.value = false
                return@launch
            }

            // gachaRunning stays true for the whole 1.8 second wait.
            delay(1800L)

            val results = mutableListOf<CyberCard>()
            // If numPulls is below 1, the range is empty and no card is drawn.
            for (i in 1..numPulls) {
                // Each pull gets a new Math.random() value in [0, 1).
                results.add(CardsData.drawSingleCard(Math.random()))
            }

            // All drawn ids go to the repository in one call, and duplicates inside this same draw
            // are included; it returns the total refund and its message.
            val refundResult = repository.addOwnedCardsWithRefund(results.map { it.id })
            val totalRefund = refundResult.first
            val refundMessage = refundResult.second

            _duplicateRefundAmount.value = totalRefund
            _duplicateRefundMsg.value = refundMessage
            _lastDrawResults.value = results
            // The results are published before the running flag drops, so the UI has the cards
            // when the draw ends.
            _gachaRunning.value = false

            if (totalRefund > 0) {
                _soundStatusMessage.value = "DRAFT COMPLETED. $refundMessage"
            } else {
                _soundStatusMessage.value = "DRAFT SUCCESSFUL: COMPLETED ${results.size} DATA CARDS."
            }
        }
    }

    fun clearLastDrawResults() {
        // Leaves gachaRunning and the status message unchanged.
        _lastDrawResults.value = emptyList()
        _duplicateRefundMsg.value = ""
        _duplicateRefundAmount.value = 0
    }

    fun devGrantCoins() {
        viewModelScope.launch {
            repository.addCoins(10000)
            _soundStatusMessage.value = "SYS: INJECTED +10000 DIGITAL CR FOR EXPERIMENT."
        }
    }

    fun navigateTo(screen: AppScreen) {
        // The tap sound plays on every navigation, including the automatic move to ENDING.
        CyberSoundManager.playTap()
        _currentScreen.value = screen
    }

    fun selectLevelToPlay(level: Int) {
        _selectedLevel.value = level
        navigateTo(AppScreen.PLAY)
        // resetGame sets the level again, so the order of these three calls does not change the
        // level used.
        resetGame(level)
    }

    fun resetGame(level: Int) {
        // The cancel must come before the thinking flag is reset below, because a cancelled job
        // never reaches the line that clears that flag itself.
        cpuJob?.cancel()
        _board.value = ReversiEngine.createInitialBoard()
        // Randomly generate who goes first
        val playerGoesFirst = Math.random() < 0.5
        _currentTurn.value = if (playerGoesFirst) Cell.CYAN else Cell.MAGENTA
        _selectedLevel.value = level
        _isCpuThinking.value = false
        _isGameOver.value = false
        // Set directly rather than through updateScores, because the board was just replaced.
        _scores.value = Pair(2, 2)

        if (playerGoesFirst) {
            _soundStatusMessage.value = "CHIPS SYNCED. PLAYER FIRST [CYAN]."
        } else {
            _soundStatusMessage.value = "CPU COMM ADVANTAGE. CPU FIRST [MAGENTA]."
            // The turn is already MAGENTA, so playPlayerMove rejects taps until the CPU hands the
            // turn back.
            triggerCpuDecision()
        }
    }

    fun playPlayerMove(r: Int, c: Int) {
        // A move is accepted only when the match is running, the CPU is idle and it is CYAN's
        // turn.
        if (_isGameOver.value || _isCpuThinking.value || _currentTurn.value != Cell.CYAN) return

        if (ReversiEngine.isValidMove(_board.value, r, c, Cell.CYAN)) {
            val newBoard = ReversiEngine.makeMove(_board.value, r, c, Cell.CYAN)
            _board.value = newBoard
            updateScores()
            _soundStatusMessage.value = "PIECE PLACED. MATRIX FLIPPED."

            // updateScores has already run, so handleGameOver reads the counts after this move.
            if (ReversiEngine.isGameOver(newBoard)) {
                handleGameOver()
            } else {
                switchToCpuTurn()
            }
        } else {
            _soundStatusMessage.value = "ERROR: INVALID PLACEMENT NODE."
        }
    }

    /**
     * If the CPU cannot move, the turn is never switched and stays CYAN, so the player moves
     * again; if neither side can move, the match ends.
     */
    private fun switchToCpuTurn() {
        val cpuMoves = ReversiEngine.getValidMoves(_board.value, Cell.MAGENTA)
        if (cpuMoves.isNotEmpty()) {
            _currentTurn.value = Cell.MAGENTA
            triggerCpuDecision()
        } else {
            // CPU has no moves. Check if player also has no moves.
            val playerMoves = ReversiEngine.getValidMoves(_board.value, Cell.CYAN)
            if (playerMoves.isNotEmpty()) {
                _soundStatusMessage.value = "CPU COMM PASSES. YOUR TURN."
            } else {
                handleGameOver()
            }
        }
    }

    private fun triggerCpuDecision() {
        // A pass calls this again from inside the running job, which replaces cpuJob with the
        // newer job, so resetGame cancels the latest one.
        cpuJob = viewModelScope.launch {
            _isCpuThinking.value = true
            // Delay representing AI deliberation
            val thinkTime = when (_selectedLevel.value) {
                1 -> 500L
                2 -> 600L
                3 -> 700L
                5 -> 900L
                6 -> 1000L
                7 -> 1100L
                8 -> 1200L
                9 -> 1300L
                10 -> 1500L
                else -> 800L
            }
            delay(thinkTime)

            // The board is captured once so the search and makeMove both use the same board, even
            // though the level is read again inside the search.
            val boardToCompute = _board.value
            val move = withContext(Dispatchers.Default) {
                ReversiEngine.getCpuMove(boardToCompute, _selectedLevel.value)
            }

            // With a null move the board stays the same and only the turn logic below runs.
            if (move != null) {
                val newBoard = ReversiEngine.makeMove(boardToCompute, move.first, move.second, Cell.MAGENTA)
                _board.value = newBoard
                updateScores()
                _soundStatusMessage.value = "CPU DISRUPT COMPLETED."
            }

            // The flag is cleared before the turn returns to CYAN, since playPlayerMove checks
            // both values.
            _isCpuThinking.value = false

            // Check whose turn again
            if (ReversiEngine.isGameOver(_board.value)) {
                handleGameOver()
            } else {
                // Who is allowed to move next?
                val playerMoves = ReversiEngine.getValidMoves(_board.value, Cell.CYAN)
                // The player gets the turn if they can move; otherwise the CPU moves again in a
                // new job, which sets the thinking flag again.
                if (playerMoves.isNotEmpty()) {
                    _currentTurn.value = Cell.CYAN
                } else {
                    val cpuMoves = ReversiEngine.getValidMoves(_board.value, Cell.MAGENTA)
                    if (cpuMoves.isNotEmpty()) {
                        _soundStatusMessage.value = "PLAYER PASS DETECTED. CPU REACTS."
                        triggerCpuDecision()
                    } else {
                        handleGameOver()
                    }
                }
            }
        }
    }

    private fun updateScores() {
        // Replaces both counts from the current board, so it must run after the board flow has
        // been updated.
        _scores.value = ReversiEngine.countPieces(_board.value)
    }

    private fun handleGameOver() {
        // The flag is set before the repository call is launched, so taps are rejected at once.
        _isGameOver.value = true
        // Reads the stored scores, so updateScores must run after every move that leads
        // here.
        val (cyanCount, magentaCount) = _scores.value
        // The when below and the level 10 check compare these exact strings.
        val result = when {
            cyanCount > magentaCount -> "WIN"
            cyanCount < magentaCount -> "LOSS"
            else -> "DRAW"
        }

        viewModelScope.launch {
            // The message shows the coins that the repository actually granted for this level.
            val coinsEarned = repository.recordMatchResult(
                level = _selectedLevel.value,
                playerColor = "CYAN",
                playerScore = cyanCount,
                cpuScore = magentaCount,
                result = result
            )

            _soundStatusMessage.value = when (result) {
                "WIN" -> "VICTORY! EARNED +$coinsEarned CREDITS. DEEP CORES INTEGRATED."
                "LOSS" -> "CORE COLLAPSE. RETRY PROTOCOL AVAILABLE."
                else -> "STALEMATE DETECTED. DUAL CORE SYNC."
            }

            // If player won on Level 10 path, navigate to Ending
            if (result == "WIN" && _selectedLevel.value == 10) {
                // The wait lets the victory message show before the ending screen opens.
                delay(2500L)
                navigateTo(AppScreen.ENDING)
            }
        }
    }

    fun resetData() {
        viewModelScope.launch {
            // The screen returns to TITLE only after the repository reset finishes; the match
            // flows and highScores are left as they are.
            repository.resetProgress()
            _currentScreen.value = AppScreen.TITLE
        }
    }
}
