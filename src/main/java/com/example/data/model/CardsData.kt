/*
 * Builds a fixed registry of 256 cards the first time the object is used, and serves random draws
 * from it. Each id from 1 to 256 gets a rarity by range and an identity: ids 242–256 get
 * hand-written entries, and the rest are assembled from the id by modular arithmetic. Each card
 * also gets a power scaled by rarity and two derived factors, so the list is identical on every
 * run. cardsMap indexes the same cards by id. drawSingleCard maps one random value to a rarity
 * using CardRarity's rates, then to a card of that rarity.
 */
package com.example.data.model

object CardsData {
    
    // Core 256 Card registry generated mathematically!
    val allCards = (1..256).map { id ->
        val rarity = when {
            // The ranges give 140 COMMON cards (1–140), 70 RARE (141–210), 34 EPIC (211–244) and
            // 12 LEGENDARY (245–256); every pool is non-empty, which drawSingleCard's modulo
            // relies on.
            id <= 140 -> CardRarity.COMMON
            id <= 210 -> CardRarity.RARE
            id <= 244 -> CardRarity.EPIC
            else -> CardRarity.LEGENDARY
        }

        // Hand-named entries cover ids 242–256, so the named cards 242–244 are EPIC while 245–256
        // are LEGENDARY; IDOL appears only here.
        val cardInit = when (id) {
            256 -> CardInit("CYBER NEKO EMPRESS", "WAIFU", "👑🐱", "The supreme ruler of the Neon Kingdom. Exudes unmatched cute power.")
            255 -> CardInit("SAMURAI OMEGA JIN", "FIGHTER", "⚔️🤖", "A veteran plasma-blade swordsman. His steel serves the grid resistance.")
            254 -> CardInit("IDOL STARLET V-404", "IDOL", "🎤🦊", "Virtual diva whose techno-melodies can reprogram corrupted core sectors.")
            253 -> CardInit("APEX MECH GOLIATH", "MECH", "🦖🤖", "Colossal war droid powered by a dense miniature fusion reactor.")
            252 -> CardInit("NETRUNNER GHOST", "HACKER", "👻💻", "A legendary cyberghost entity residing solely across public DNS buffers.")
            251 -> CardInit("CHIBI TECH BUNNY", "WAIFU", "🐰🔋", "Compact espionage unit hopping seamlessly across security barriers.")
            250 -> CardInit("VOID SHADOW REI", "FIGHTER", "👤🔮", "Special forces assassin trained in quantum-phase ocular stealth.")
            249 -> CardInit("NANITE HEALER ECE-7", "ANDROID", "🏥🩹", "Critical cell reconstruction drone deployed on hazardous nodes.")
            248 -> CardInit("GRID GLIDE SLIDER", "HACKER", "🏄‍♂️🌐", "Data-stream navigation racer bypassing high-tier security firewalls.")
            247 -> CardInit("ASTRA TIME EMPEROR", "MAGIC", "⏳🌌", "Grid chronomancer capable of altering background CPU cycle times.")
            246 -> CardInit("CYBERPUNK NEKO MAID", "WAIFU", "🎀🐈", "Serves green tea and neural-net bypass packets with a robotic grin.")
            245 -> CardInit("SHADOW FOX INARI", "BEAST", "🦊🔥", "Digital kitsune embodying the spiritual firewall of sacred networks.")
            244 -> CardInit("SABER VALKYRIE BRYN", "FIGHTER", "🛡️⚡", "Heavy tactical defensive android armed with magnetic photon shielding.")
            243 -> CardInit("NANO DRUID GAIA", "MAGIC", "🌱☘️", "Environmental restoration system seeding green leaves into silicon hubs.")
            242 -> CardInit("LASER DRAKE ROUGE", "BEAST", "🐉🔴", "An experimental military program projecting concentrated thermal damage.")
            else -> {
                // Mathematically deterministic name assembler!
                val prefixes = listOf("NEO", "CYBER", "BIO", "NANO", "HYPER", "OMEGA", "KINETIC", "QUANTUM", "SYNTH", "NIGHT", "VOID", "GRID", "NEXUS", "PIXEL", "GLITCH", "ALPHA", "CHRONO", "ASTRA", "VORTEX", "APEX", "COSMIC")
                val suffixes = listOf("EVE", "BLADE", "REI", "REAPER", "DROID", "HACKER", "PHANTOM", "TITAN", "ARCHITECT", "TEMPLAR", "SPECTRE", "BEAST", "PRODIGY", "VALK", "CHIBI", "KITTEN", "BOT", "MECH", "PULSE", "SPARK", "ENGINEER", "MAGE", "SENTINEL", "RANGER", "SENTRY")
                val typeList = listOf("MECH", "WAIFU", "FIGHTER", "HACKER", "BEAST", "ANDROID", "MAGIC")
                
                // Worked example for id 1: prefix index 31 % 21 = 10 gives VOID, suffix index 43 %
                // 25 = 18 gives PULSE, and type index 17 % 7 = 3 gives HACKER. The "-$id" suffix
                // in the name below keeps generated names distinct even when words repeat.
                val p = prefixes[(id * 31) % prefixes.size]
                val s = suffixes[(id * 43) % suffixes.size]
                val t = typeList[(id * 17) % typeList.size]
                // The emoji is one of five per type, indexed by a type-specific multiple of the
                // id; for id 1 as HACKER, 13 % 5 = 3 picks 📡.
                val em = when (t) {
                    "MECH" -> listOf("🤖", "🦾", "⚙️", "🛸", "⚙️")[(id * 7) % 5]
                    "WAIFU" -> listOf("👧", "🎀", "🌸", "⭐", "💜")[(id * 9) % 5]
                    "FIGHTER" -> listOf("⚔️", "🏹", "🥊", "🥋", "🛡️")[(id * 11) % 5]
                    "HACKER" -> listOf("💻", "💾", "🔌", "📡", "🌐")[(id * 13) % 5]
                    "BEAST" -> listOf("🐺", "🦁", "🐯", "🦅", "🐾")[(id * 15) % 5]
                    "MAGIC" -> listOf("🔮", "✨", "🔥", "⚡", "🌟")[(id * 23) % 5]
                    "ANDROID" -> listOf("👾", "👽", "🛰️", "🔋", "💡")[(id * 19) % 5]
                    else -> "❓"
                }
                
                CardInit("$p $s-$id", t, em, "A specialized ${t} program calibrated for Level $id compatibility. Perfect cybernet design.")
            }
        }

        // Tiers do not overlap: COMMON spans 105–800, RARE 3115–4150, EPIC 9330–10320 and
        // LEGENDARY 43750–45400, so any higher rarity always outpowers a lower one.
        val basePow = when (rarity) {
            CardRarity.COMMON -> 100 + id * 5
            CardRarity.RARE -> 1000 + id * 15
            CardRarity.EPIC -> 3000 + id * 30
            CardRarity.LEGENDARY -> 7000 + id * 150
        }

        // Both factors are 30 plus a remainder mod 61, so they range from 30 to 90; for id 1, cute
        // is 30 + 90 % 61 = 59 and cool is 30 + 76 % 61 = 45.
        CyberCard(
            id = id,
            name = cardInit.name,
            rarity = rarity,
            type = cardInit.type,
            emoji = cardInit.emoji,
            description = cardInit.desc,
            power = basePow,
            cuteFactor = 30 + (id * 73 + 17) % 61,
            coolFactor = 30 + (id * 47 + 29) % 61
        )
    }

    /**
     * Ids are unique from 1 to 256, so no entry is overwritten and the map holds all 256 cards.
     */
    val cardsMap = allCards.associateBy { it.id }

    /**
     * Draws a single card: the given value, from 0.0 to 1.0, picks the rarity by distribution and then the card within it.
     */
    fun drawSingleCard(rand: Double): CyberCard {
        // A negative value would give a negative index below, and values of 1.0 or more fall to
        // COMMON.
        // The thresholds are cumulative: below 0.02 LEGENDARY, below 0.10 EPIC, below 0.30 RARE,
        // otherwise COMMON.
        val targetRarity = when {
            rand < CardRarity.LEGENDARY.rate -> CardRarity.LEGENDARY
            rand < CardRarity.LEGENDARY.rate + CardRarity.EPIC.rate -> CardRarity.EPIC
            rand < CardRarity.LEGENDARY.rate + CardRarity.EPIC.rate + CardRarity.RARE.rate -> CardRarity.RARE
            else -> CardRarity.COMMON
        }
        // The pool is re-filtered from all 256 cards on every call, keeping the original id order.
        val possibleItems = allCards.filter { it.rarity == targetRarity }
        // The same value selects both rarity and card, so they are coupled: rand 0.05 picks EPIC,
        // then 5000 % 34 = 2 gives the third EPIC card, id 213; rand 0.015 gives LEGENDARY with
        // 1500 % 12 = 0, id 245.
        val index = ((rand * 100000).toInt()) % possibleItems.size
        return possibleItems[index]
    }
}
