/*
 * A stateless Reversi rules engine and computer opponent working on 8x8 boards of Cell indexed
 * [row][col]. Move legality grows from one ray scan (findFlipsInDirection) into the flips for a
 * square, a legality test and the full move list, and makeMove applies a move to a fresh copy, so
 * callers' boards are never changed. The computer always plays MAGENTA. getCpuMove sends each
 * level to a strategy: random choice, greedy flips, square weights, or alpha-beta minimax at
 * growing depth, with some levels taking a corner first. Minimax leaves are scored by
 * evaluateBoard, which mixes square weights, piece balance and mobility by game stage.
 */
package com.example.game

object ReversiEngine {
    /**
     * The eight (row step, col step) offsets a capture ray can follow. getFlippedCells and
     * isValidMove scan them in this order.
     */
    val DIRECTIONS = listOf(
        -1 to -1, -1 to 0, -1 to 1,
        0 to -1,           0 to 1,
        1 to -1,  1 to 0,  1 to 1
    )

    /**
     * Per-square value, read as [row][col] by getLevel3Move and evaluateBoard. The grid is
     * symmetric under mirroring. Corners score 120, and the squares diagonally next to corners
     * score -40, so holding them counts against a side.
     */
    private val POSITION_WEIGHTS = arrayOf(
        intArrayOf(120, -20, 20, 5, 5, 20, -20, 120),
        intArrayOf(-20, -40, -5, -5, -5, -5, -40, -20),
        intArrayOf(20, -5, 15, 3, 3, 15, -5, 20),
        intArrayOf(5, -5, 3, 3, 3, 3, -5, 5),
        intArrayOf(5, -5, 3, 3, 3, 3, -5, 5),
        intArrayOf(20, -5, 15, 3, 3, 15, -5, 20),
        intArrayOf(-20, -40, -5, -5, -5, -5, -40, -20),
        intArrayOf(120, -20, 20, 5, 5, 20, -20, 120)
    )

    /**
     * Each call builds new arrays, so callers can change the result freely. The two centre
     * diagonals get opposite colors: MAGENTA on (3,3) and (4,4), CYAN on (3,4) and (4,3).
     */
    fun createInitialBoard(): Array<Array<Cell>> {
        val board = Array(8) { Array(8) { Cell.EMPTY } }
        board[3][3] = Cell.MAGENTA
        board[4][4] = Cell.MAGENTA
        board[3][4] = Cell.CYAN
        board[4][3] = Cell.CYAN
        return board
    }

    /**
     * Copies both levels of arrays, so writing to the copy never touches the source. Cell values
     * are enum constants and can be shared. The source must be at least 8x8.
     */
    fun copyBoard(board: Array<Array<Cell>>): Array<Array<Cell>> {
        return Array(8) { r -> Array(8) { c -> board[r][c] } }
    }

    fun isWithinBounds(r: Int, c: Int): Boolean {
        return r in 0..7 && c in 0..7
    }

    /**
     * Requires (r,c) to be in bounds, because it indexes board[r][c] before any bounds check. From
     * the empty square it walks over a run of opponent pieces. Example: CYAN at (2,3) on the
     * starting board with dir (1,0) passes MAGENTA at (3,3) and stops on CYAN at (4,3), giving
     * [(3,3)].
     */
    fun findFlipsInDirection(board: Array<Array<Cell>>, r: Int, c: Int, color: Cell, dir: Pair<Int, Int>): List<Pair<Int, Int>> {
        if (board[r][c] != Cell.EMPTY) return emptyList()
        val opponent = if (color == Cell.CYAN) Cell.MAGENTA else Cell.CYAN
        val (dr, dc) = dir
        var currR = r + dr
        var currC = c + dc
        val potentialFlips = mutableListOf<Pair<Int, Int>>()

        while (isWithinBounds(currR, currC) && board[currR][currC] == opponent) {
            potentialFlips.add(currR to currC)
            currR += dr
            currC += dc
        }

        // A run counts only when it is non-empty and closed by the mover's own piece. Running off
        // the board or reaching an empty square discards the whole run.
        if (isWithinBounds(currR, currC) && board[currR][currC] == color && potentialFlips.isNotEmpty()) {
            return potentialFlips
        }
        return emptyList()
    }

    fun getFlippedCells(board: Array<Array<Cell>>, r: Int, c: Int, color: Cell): List<Pair<Int, Int>> {
        // The bounds check here is what makes the unchecked indexing in findFlipsInDirection safe.
        // Rays in different directions never share a cell, so the joined list has no duplicates.
        if (!isWithinBounds(r, c) || board[r][c] != Cell.EMPTY) return emptyList()
        val flips = mutableListOf<Pair<Int, Int>>()
        for (dir in DIRECTIONS) {
            flips.addAll(findFlipsInDirection(board, r, c, color, dir))
        }
        return flips
    }

    /**
     * Stops at the first direction that captures anything, which is cheaper than building the full
     * flip list.
     */
    fun isValidMove(board: Array<Array<Cell>>, r: Int, c: Int, color: Cell): Boolean {
        if (!isWithinBounds(r, c) || board[r][c] != Cell.EMPTY) return false
        for (dir in DIRECTIONS) {
            if (findFlipsInDirection(board, r, c, color, dir).isNotEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * Moves come out in row-major order. The search levels start from validMoves[0] and replace it
     * only on a strictly better score, so ties go to the earliest square in this order.
     */
    fun getValidMoves(board: Array<Array<Cell>>, color: Cell): List<Pair<Int, Int>> {
        val moves = mutableListOf<Pair<Int, Int>>()
        for (r in 0..7) {
            for (c in 0..7) {
                if (isValidMove(board, r, c, color)) {
                    moves.add(r to c)
                }
            }
        }
        return moves
    }

    fun makeMove(board: Array<Array<Cell>>, r: Int, c: Int, color: Cell): Array<Array<Cell>> {
        val nextBoard = copyBoard(board)
        // An illegal move gives back an unchanged copy instead of an error, so the caller cannot
        // tell from the result type whether the move was applied.
        if (!isValidMove(board, r, c, color)) return nextBoard
        nextBoard[r][c] = color
        // Flips are read from the original board because getFlippedCells returns nothing once
        // (r,c) is filled, and nextBoard already holds the new piece there.
        val flips = getFlippedCells(board, r, c, color)
        for ((fr, fc) in flips) {
            nextBoard[fr][fc] = color
        }
        return nextBoard
    }

    /**
     * The pair is (cyan, magenta), in that order.
     */
    fun countPieces(board: Array<Array<Cell>>): Pair<Int, Int> {
        var cyan = 0
        var magenta = 0
        for (r in 0..7) {
            for (c in 0..7) {
                if (board[r][c] == Cell.CYAN) cyan++
                if (board[r][c] == Cell.MAGENTA) magenta++
            }
        }
        return cyan to magenta
    }

    /**
     * True when neither color has a legal move. This covers a full board and also positions where
     * both sides are blocked.
     */
    fun isGameOver(board: Array<Array<Cell>>): Boolean {
        return getValidMoves(board, Cell.CYAN).isEmpty() && getValidMoves(board, Cell.MAGENTA).isEmpty()
    }

    // --- CPU AI LOGIC USING MINIMAX ---
    fun getCpuMove(board: Array<Array<Cell>>, level: Int): Pair<Int, Int>? {
        // A null result means MAGENTA must pass. Levels 4 to 10 rebuild this move list themselves
        // from the board.
        val validMoves = getValidMoves(board, Cell.MAGENTA)
        if (validMoves.isEmpty()) return null

        // Any level outside 1 to 10, including zero or negative values, plays as level 10.
        return when (level) {
            1 -> getLevel1Move(validMoves)
            2 -> getLevel2Move(board, validMoves)
            3 -> getLevel3Move(board, validMoves)
            4 -> getLevel4Move(board)
            5 -> getLevel5Move(board)
            6 -> getLevel6Move(board)
            7 -> getLevel7Move(board)
            8 -> getLevel8Move(board)
            9 -> getLevel9Move(board)
            10 -> getLevel10Move(board)
            else -> getLevel10Move(board)
        }
    }

    /**
     * One-ply lookahead by MAGENTA, then minimax at depth 3 starting with CYAN to move. Each
     * candidate is judged by the worst outcome CYAN can force within those plies.
     */
    private fun getLevel6Move(board: Array<Array<Cell>>): Pair<Int, Int>? {
        val validMoves = getValidMoves(board, Cell.MAGENTA)
        if (validMoves.isEmpty()) return null

        var bestScore = Int.MIN_VALUE
        var bestMove = validMoves[0]

        for (move in validMoves) {
            val nextBoard = makeMove(board, move.first, move.second, Cell.MAGENTA)
            val score = minimax(nextBoard, 3, Int.MIN_VALUE, Int.MAX_VALUE, false)
            // A strict comparison keeps the first best move in row-major order when scores tie.
            if (score > bestScore) {
                bestScore = score
                bestMove = move
            }
        }
        return bestMove
    }

    /**
     * Plays like level 6 but takes a legal corner without searching.
     */
    private fun getLevel7Move(board: Array<Array<Cell>>): Pair<Int, Int>? {
        val validMoves = getValidMoves(board, Cell.MAGENTA)
        if (validMoves.isEmpty()) return null

        // Take a corner whenever one is available
        val corners = listOf(0 to 0, 0 to 7, 7 to 0, 7 to 7)
        // When several corners are legal, one is picked uniformly at random, so this level is not
        // deterministic.
        val availableCorners = validMoves.filter { it in corners }
        if (availableCorners.isNotEmpty()) {
            return availableCorners[kotlin.random.Random.nextInt(availableCorners.size)]
        }

        var bestScore = Int.MIN_VALUE
        var bestMove = validMoves[0]

        for (move in validMoves) {
            val nextBoard = makeMove(board, move.first, move.second, Cell.MAGENTA)
            val score = minimax(nextBoard, 3, Int.MIN_VALUE, Int.MAX_VALUE, false)
            if (score > bestScore) {
                bestScore = score
                bestMove = move
            }
        }
        return bestMove
    }

    /**
     * Same scheme as level 6 with one more ply of search, and no corner shortcut.
     */
    private fun getLevel8Move(board: Array<Array<Cell>>): Pair<Int, Int>? {
        val validMoves = getValidMoves(board, Cell.MAGENTA)
        if (validMoves.isEmpty()) return null

        var bestScore = Int.MIN_VALUE
        var bestMove = validMoves[0]

        for (move in validMoves) {
            val nextBoard = makeMove(board, move.first, move.second, Cell.MAGENTA)
            val score = minimax(nextBoard, 4, Int.MIN_VALUE, Int.MAX_VALUE, false) // look ahead 4 ply
            if (score > bestScore) {
                bestScore = score
                bestMove = move
            }
        }
        return bestMove
    }

    /**
     * Level 8 search depth combined with the corner shortcut.
     */
    private fun getLevel9Move(board: Array<Array<Cell>>): Pair<Int, Int>? {
        val validMoves = getValidMoves(board, Cell.MAGENTA)
        if (validMoves.isEmpty()) return null

        // Strategy: prioritize corners
        val corners = listOf(0 to 0, 0 to 7, 7 to 0, 7 to 7)
        val availableCorners = validMoves.filter { it in corners }
        if (availableCorners.isNotEmpty()) {
            return availableCorners[kotlin.random.Random.nextInt(availableCorners.size)]
        }

        var bestScore = Int.MIN_VALUE
        var bestMove = validMoves[0]

        for (move in validMoves) {
            val nextBoard = makeMove(board, move.first, move.second, Cell.MAGENTA)
            val score = minimax(nextBoard, 4, Int.MIN_VALUE, Int.MAX_VALUE, false)
            if (score > bestScore) {
                bestScore = score
                bestMove = move
            }
        }
        return bestMove
    }

    /**
     * The deepest search. Cost grows roughly with the branching factor per extra ply, and each
     * leaf also runs two full move scans.
     */
    private fun getLevel10Move(board: Array<Array<Cell>>): Pair<Int, Int>? {
        val validMoves = getValidMoves(board, Cell.MAGENTA)
        if (validMoves.isEmpty()) return null

        // Prioritize corners
        val corners = listOf(0 to 0, 0 to 7, 7 to 0, 7 to 7)
        val availableCorners = validMoves.filter { it in corners }
        if (availableCorners.isNotEmpty()) {
            return availableCorners[kotlin.random.Random.nextInt(availableCorners.size)]
        }

        var bestScore = Int.MIN_VALUE
        var bestMove = validMoves[0]

        // At level 10, search 5 ply deep
        for (move in validMoves) {
            val nextBoard = makeMove(board, move.first, move.second, Cell.MAGENTA)
            val score = minimax(nextBoard, 5, Int.MIN_VALUE, Int.MAX_VALUE, false)
            if (score > bestScore) {
                bestScore = score
                bestMove = move
            }
        }
        return bestMove
    }

    /**
     * A uniform random legal move. The caller guarantees the list is non-empty.
     */
    private fun getLevel1Move(validMoves: List<Pair<Int, Int>>): Pair<Int, Int> {
        return validMoves[kotlin.random.Random.nextInt(validMoves.size)]
    }

    /**
     * Greedy choice: the move that flips the most pieces right now. Starting maxFlipped at -1
     * means the first move is always taken, and ties keep the earliest square.
     */
    private fun getLevel2Move(board: Array<Array<Cell>>, validMoves: List<Pair<Int, Int>>): Pair<Int, Int> {
        var bestMove = validMoves[0]
        var maxFlipped = -1
        for (move in validMoves) {
            val flippedCount = getFlippedCells(board, move.first, move.second, Cell.MAGENTA).size
            if (flippedCount > maxFlipped) {
                maxFlipped = flippedCount
                bestMove = move
            }
        }
        return bestMove
    }

    /**
     * Picks the highest POSITION_WEIGHTS square and chooses at random among ties. Example: with
     * (2,3) worth 3 and (2,2) worth 15 legal, it returns (2,2). If (2,2) and (2,5) are both legal
     * at 15, either may be chosen.
     */
    private fun getLevel3Move(board: Array<Array<Cell>>, validMoves: List<Pair<Int, Int>>): Pair<Int, Int> {
        var bestValue = Int.MIN_VALUE
        var bestMoves = mutableListOf<Pair<Int, Int>>()
        for (move in validMoves) {
            val weight = POSITION_WEIGHTS[move.first][move.second]
            if (weight > bestValue) {
                bestValue = weight
                bestMoves.clear()
                bestMoves.add(move)
            } else if (weight == bestValue) {
                bestMoves.add(move)
            }
        }
        return bestMoves[kotlin.random.Random.nextInt(bestMoves.size)]
    }

    /**
     * The shallowest search level: depth 2 after MAGENTA's candidate move.
     */
    private fun getLevel4Move(board: Array<Array<Cell>>): Pair<Int, Int>? {
        val validMoves = getValidMoves(board, Cell.MAGENTA)
        if (validMoves.isEmpty()) return null

        var bestScore = Int.MIN_VALUE
        var bestMove = validMoves[0]

        for (move in validMoves) {
            val nextBoard = makeMove(board, move.first, move.second, Cell.MAGENTA)
            val score = minimax(nextBoard, 2, Int.MIN_VALUE, Int.MAX_VALUE, false)
            if (score > bestScore) {
                bestScore = score
                bestMove = move
            }
        }
        return bestMove
    }

    /**
     * Corner shortcut, then the same depth-3 search as level 6.
     */
    private fun getLevel5Move(board: Array<Array<Cell>>): Pair<Int, Int>? {
        val validMoves = getValidMoves(board, Cell.MAGENTA)
        if (validMoves.isEmpty()) return null

        // Check for corners first, then search
        val corners = listOf(0 to 0, 0 to 7, 7 to 0, 7 to 7)
        val availableCorners = validMoves.filter { it in corners }
        if (availableCorners.isNotEmpty()) {
            return availableCorners[kotlin.random.Random.nextInt(availableCorners.size)]
        }

        var bestScore = Int.MIN_VALUE
        var bestMove = validMoves[0]

        for (move in validMoves) {
            val nextBoard = makeMove(board, move.first, move.second, Cell.MAGENTA)
            val score = minimax(nextBoard, 3, Int.MIN_VALUE, Int.MAX_VALUE, false)
            if (score > bestScore) {
                bestScore = score
                bestMove = move
            }
        }
        return bestMove
    }

    /**
     * Plain alpha-beta minimax with MAGENTA maximizing and CYAN minimizing. Scores are never
     * negated, so the Int.MIN_VALUE and Int.MAX_VALUE window cannot overflow. Depth counts plies,
     * and the board is scored only at depth 0 or when the game ends.
     */
    private fun minimax(board: Array<Array<Cell>>, depth: Int, alpha: Int, beta: Int, isMaximizing: Boolean): Int {
        if (depth == 0) {
            return evaluateBoard(board)
        }

        val currColor = if (isMaximizing) Cell.MAGENTA else Cell.CYAN
        val validMoves = getValidMoves(board, currColor)

        // When the side to move has no move but the other side does, it passes. The same board
        // goes down with the turn switched, and the pass uses up one ply of depth.
        if (validMoves.isEmpty()) {
            val oppMoves = getValidMoves(board, if (isMaximizing) Cell.CYAN else Cell.MAGENTA)
            if (oppMoves.isEmpty()) {
                // A finished game is scored by the same heuristic as any other leaf, with no
                // special win or loss value.
                return evaluateBoard(board) // game ended
            }
            return minimax(board, depth - 1, alpha, beta, !isMaximizing)
        }

        var localAlpha = alpha
        var localBeta = beta
        if (isMaximizing) {
            var maxScore = Int.MIN_VALUE
            for (move in validMoves) {
                val nextBoard = makeMove(board, move.first, move.second, Cell.MAGENTA)
                val score = minimax(nextBoard, depth - 1, localAlpha, localBeta, false)
                maxScore = maxOf(maxScore, score)
                localAlpha = maxOf(localAlpha, score)
                // Cutoff: the opponent already has a better option elsewhere, so this node's value
                // is only a bound and the remaining moves are skipped.
                if (localBeta <= localAlpha) break
            }
            return maxScore
        } else {
            var minScore = Int.MAX_VALUE
            for (move in validMoves) {
                val nextBoard = makeMove(board, move.first, move.second, Cell.CYAN)
                val score = minimax(nextBoard, depth - 1, localAlpha, localBeta, true)
                minScore = minOf(minScore, score)
                localBeta = minOf(localBeta, score)
                if (localBeta <= localAlpha) break
            }
            return minScore
        }
    }

    /**
     * Scores the board from MAGENTA's side, so positive favors MAGENTA. The positional part adds
     * the weight of each MAGENTA square and subtracts the weight of each CYAN square.
     */
    private fun evaluateBoard(board: Array<Array<Cell>>): Int {
        var score = 0

        var magentaPieces = 0
        var cyanPieces = 0
        for (r in 0..7) {
            for (c in 0..7) {
                val cell = board[r][c]
                val weight = POSITION_WEIGHTS[r][c]
                if (cell == Cell.MAGENTA) {
                    magentaPieces++
                    score += weight
                } else if (cell == Cell.CYAN) {
                    cyanPieces++
                    score -= weight
                }
            }
        }

        val totalPieces = magentaPieces + cyanPieces
        
        // Piece Count Difference
        val pieceDifference = magentaPieces - cyanPieces
        // The share of the material lead, from -100 to 100, with integer division truncating
        // toward zero. Example: 10 MAGENTA against 6 CYAN gives 4*100/16 = 25.
        val pieceDifferenceScore = if (totalPieces > 0) (pieceDifference * 100) / totalPieces else 0

        // Mobility (Move Availability)
        val magentaMoves = getValidMoves(board, Cell.MAGENTA).size
        val cyanMoves = getValidMoves(board, Cell.CYAN).size
        // Relative move availability, from -50 to 50. Example: 5 MAGENTA moves against 3 CYAN
        // moves gives 2*50/8 = 12 after truncation, and no moves for either side gives 0.
        val mobilityScore = if (magentaMoves + cyanMoves > 0) ((magentaMoves - cyanMoves) * 50) / (magentaMoves + cyanMoves) else 0

        // The stage is chosen by the number of pieces on the board. Fewer than 24 is early: the
        // starting 4 pieces ignore material. Fewer than 48 is middle. 48 or more is the endgame,
        // where material is weighted 30 times.
        return when {
            totalPieces < 24 -> {
                // Early stage: Mobility + Position
                mobilityScore * 20 + score * 4
            }
            totalPieces < 48 -> {
                // Mid stage: balance Mobility + Piece Count + Position
                mobilityScore * 10 + pieceDifferenceScore * 5 + score * 3
            }
            else -> {
                // End stage: Piece Count weighs most
                pieceDifferenceScore * 30 + score
            }
        }
    }
}
