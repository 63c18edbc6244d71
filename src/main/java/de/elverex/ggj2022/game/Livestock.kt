package de.elverex.ggj2022.game

data class Livestock(
    var cows: Int = 0,
    var pigs: Int = 0,
    var chickens: Int = 0,
    var giraffes: Int = 0,
) {

    fun total(): Int {
        return (cows + pigs + chickens + giraffes)
    }

    // Smallest count among the species that still have animals, or 0 if none do.
    fun minNotExtinct(): Int {
        val stockList = intArrayOf(cows, pigs, chickens, giraffes)
        return stockList.filter { it > 0 }.minOrNull() ?: 0
    }

    // Ratio of the smallest to the largest count, both clamped to at least 1.
    fun balance(): Float {
        val stockList = intArrayOf(cows, pigs, chickens, giraffes)
        val min = stockList.min().coerceAtLeast(1)
        val max = stockList.max().coerceAtLeast(1)

        // Example: counts 0, 2, 3, 8 give 1/8 = 0.125; all zeros give 1.0, so an empty herd counts
        // as balanced.
        return min.toFloat() / max
    }
}
