/*
 * Checks Livestock's statistics: total sums all four counts, and minNotExtinct skips zeros and
 * gives 0 for Livestock(), which has balance 1.
 */
package de.elverex.ggj2022.game

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LivestockTest {
    @Test
    fun `herd statistics`() {
        assertEquals(14, Livestock(1, 2, 3, 8).total())
        assertEquals(2, Livestock(0, 2, 3, 8).minNotExtinct())
        assertEquals(0, Livestock().minNotExtinct())
        assertEquals(0.125F, Livestock(0, 2, 3, 8).balance())
        assertEquals(1F, Livestock().balance())
    }
}
