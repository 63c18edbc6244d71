/*
 * Drives MyKtxGame one frame at a time in a headless libGDX. It reads and writes the game's
 * private fields by reflection to set up herds, timers and sprites, then checks the score, the
 * counts and the text drawn. Before each test, start() creates the game, swaps in a RecordingFont
 * and pushes all spawn timers far ahead, so no animal appears unless a test asks for one. Time
 * passes only through frame(), which sets the delta, presses keys for that one render and first
 * clears the recorded text.
 */
package de.elverex.ggj2022.game

import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.Sprite
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class MyKtxGameTest {
    private val input = ScriptedInput()
    private val graphics = ScriptedGraphics()
    private lateinit var font: RecordingFont
    /**
     * Holds the font that create() made, so the test can check it was set before the RecordingFont
     * replaces it.
     */
    private var createdFont: BitmapFont? = null
    private lateinit var app: TestApp
    /**
     * JUnit Jupiter makes a new test instance for each test by default, so each test gets a fresh
     * game and fresh scripted input.
     */
    private val game = MyKtxGame()

    @BeforeEach
    fun start() {
        app = headless(input, graphics)
        game.create()
        createdFont = get("font")
        font = RecordingFont()
        set("font", font)
        // A 1000 s timer keeps spawning out of every test that doesn't reset it.
        spawnIn(1000F)
    }

    /**
     * getDeclaredField finds only fields declared on MyKtxGame itself, and a wrong name throws
     * NoSuchFieldException.
     */
    private fun field(name: String) = MyKtxGame::class.java.getDeclaredField(name).apply { isAccessible = true }
    /**
     * The cast is unchecked, so a wrong type argument fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> get(name: String) = field(name).get(game) as T
    private fun set(name: String, value: Any) = field(name).set(game, value)
    private fun sprites(name: String) = get<ArrayList<Sprite>>(name)
    private val livestock get() = get<Livestock>("livestock")
    private val score get() = get<Float>("score")

    private fun spawnIn(seconds: Float) {
        for (timer in listOf("nextCow", "nextPig", "nextChicken", "nextGiraffe")) set(timer, seconds)
    }

    private fun frame(delta: Float = 0.01F, vararg keys: Int) {
        graphics.delta = delta
        // Keys count as just pressed for this one render and are cleared after it.
        input.justPressed += keys.toList()
        font.drawn.clear()
        game.render()
        input.justPressed.clear()
    }

    /**
     * Every placed sprite uses the cow texture and a 72 by 64 box, whichever list it joins, and it
     * goes straight into the game's list without being spawned.
     */
    private fun place(list: String, x: Float, y: Float) =
        Sprite(get<Texture>("cowTex")).apply { setBounds(x, y, 72F, 64F) }.also { sprites(list) += it }

    @Test
    fun `create loads the textures and the font and a frame renders`() {
        for (texture in listOf("shipTex", "cowTex", "pigTex", "chickenTex", "giraffeTex", "shotTex")) {
            assertTrue(get<Texture>(texture).width > 0, texture)
        }
        assertNotNull(createdFont)
        assertTrue(input.isCursorCatched)
        frame()
        // 100 is the herd capacity that the cull tests go over.
        assertTrue("Total: 0 / 100" in font.drawn)
    }

    @Test
    fun `the ship is placed at the cursor`() {
        input.mouseX = 200
        input.mouseY = 150
        frame()
        assertEquals(200F, get<Sprite>("ship").x)
        // Screen y counts down from the top, so mouse y 150 in the 600 high window becomes world y
        // 600 - 150 = 450.
        assertEquals(450F, get<Sprite>("ship").y)
    }

    @Test
    fun `a held button fires at most once per 0,1 s and bullets rise until past the top`() {
        input.mouseY = 300
        input.leftButton = true
        frame(0.05F)
        val first = sprites("bullets").single()
        // From here the bullet reaches 380 after 0.11 s of frames, a rise of 500 per second, and
        // 325 is the ship's y 300 plus one 0.05 s step at that speed.
        assertEquals(325F, first.y)
        frame(0.05F)
        // After 0.1 s the held button has not fired again, but by 0.16 s it has.
        assertEquals(1, sprites("bullets").size)
        frame(0.06F)
        assertEquals(2, sprites("bullets").size)
        assertEquals(380F, first.y)
        input.leftButton = false
        // A 1 s frame lifts the bullets 500 more, past the top at 600, and they are removed.
        frame(1F)
        assertTrue(sprites("bullets").isEmpty())
    }

    @Test
    fun `animals spawn above the top and each that falls off the bottom joins its count`() {
        set("livestock", Livestock(1, 2, 3, 4))
        spawnIn(0F)
        frame()
        spawnIn(1000F)
        val herds = listOf("cows", "pigs", "chickens", "giraffes")
        for (herd in herds) assertTrue(sprites(herd).single().y > MyKtxGame.worldHeight, herd)
        // After 3.3 s no animal has passed the bottom yet, and 0.2 s more takes all four past it,
        // each adding one to its count.
        frame(3.3F)
        assertEquals(Livestock(1, 2, 3, 4), livestock)
        frame(0.2F)
        assertEquals(Livestock(2, 3, 4, 5), livestock)
        for (herd in herds) assertTrue(sprites(herd).isEmpty(), herd)
        // 14 is the new total, 2 + 3 + 4 + 5.
        assertTrue(listOf("Total: 14 / 100", "Cows: 2", "Pigs: 3", "Chickens: 4", "Giraffes: 5").all { it in font.drawn })
    }

    @Test
    fun `a bullet on an animal removes both and costs 10 points, a far one removes nothing`() {
        place("cows", 100F, 300F)
        // This bullet spans x 300 to 372 and misses the cow's 100 to 172, while the next one, at
        // 136, overlaps the cow.
        val far = place("bullets", 300F, 330F)
        place("bullets", 136F, 330F)
        // A 0.001 s frame moves the bullets only 0.5, too little to change which boxes overlap.
        frame(0.001F)
        assertTrue(sprites("cows").isEmpty())
        assertEquals(listOf(far), sprites("bullets"))
        assertEquals(-10F, score)
    }

    @Test
    fun `one bullet removes one animal, cows before pigs`() {
        place("pigs", 100F, 300F)
        // The pig is added first and both boxes sit at the same spot, so the order of the game's
        // checks, not the order of placing, decides that the cow goes.
        place("cows", 100F, 300F)
        place("bullets", 136F, 330F)
        frame(0.001F)
        assertTrue(sprites("cows").isEmpty())
        assertEquals(1, sprites("pigs").size)
        assertEquals(-10F, score)
    }

    @Test
    fun `the score rises with a balanced herd and falls with an unbalanced one`() {
        set("livestock", Livestock(10, 10, 10, 10))
        frame(0.5F)
        // Half a second with four equal herds of 10 earns 28, shown as 100% diversity.
        assertEquals(28F, score, 0.001F)
        assertTrue("DIVERSITY" in font.drawn && "100%" in font.drawn && "28" in font.drawn)
        set("livestock", Livestock(1, 0, 0, 39))
        frame(0.5F)
        assertTrue(score < 28F)
    }

    @Test
    fun `over capacity the rarest is culled and a herd of one species ends the game`() {
        set("livestock", Livestock(40, 30, 20, 12))
        frame()
        // 102 is 2 over capacity, so those 2 come off the giraffes, the rarest herd at 12.
        assertEquals(Livestock(40, 30, 20, 10), livestock)
        assertFalse(get<Boolean>("gameover"))

        set("livestock", Livestock(cows = 101))
        frame()
        // Taking off the one extra cow leaves a single species, which sets gameover.
        assertEquals(Livestock(cows = 100), livestock)
        assertTrue(get<Boolean>("gameover"))
        val bullet = place("bullets", 0F, 100F)
        val before = score
        frame(1F)
        // While gameover holds, a 1 s frame neither moves the bullet nor changes the score.
        assertEquals(100F, bullet.y)
        assertEquals(before, score)
        assertTrue("GAME OVER" in font.drawn && "Biodiversity: Monoculture" in font.drawn)
        assertFalse(app.exited)
        frame(keys = intArrayOf(Input.Keys.Q))
        assertTrue(app.exited)
    }

    @Test
    fun `the cull takes chunks from the rarest species, the first of equal counts in order`() {
        // With 107 animals, the 2 pigs go and then the 5 giraffes, which reaches exactly 100; with
        // 101, one cow goes, because cows come before chickens when both have 5.
        val herds = mapOf(
            Livestock(60, 2, 40, 5) to Livestock(60, 0, 40, 0),
            Livestock(5, 50, 5, 41) to Livestock(4, 50, 5, 41),
        )
        for ((herd, culled) in herds) {
            set("livestock", herd)
            frame()
            assertEquals(culled, livestock)
        }
    }

    @Test
    fun `Escape pauses and resumes, Q quits only while paused`() {
        // Q does nothing while the game is running.
        frame(keys = intArrayOf(Input.Keys.Q))
        assertFalse(app.exited)
        set("livestock", Livestock(10, 10, 10, 10))
        val bullet = place("bullets", 0F, 100F)
        frame(keys = intArrayOf(Input.Keys.ESCAPE))
        assertFalse(input.isCursorCatched)
        val before = score
        // While paused, a 1 s frame leaves the bullet at 100 and the score unchanged.
        frame(1F)
        assertEquals(100F, bullet.y)
        assertEquals(before, score)
        assertTrue("PAUSED" in font.drawn)
        frame(keys = intArrayOf(Input.Keys.Q))
        // TestApp only records exit(), so rendering can go on after Q.
        assertTrue(app.exited)
        frame(keys = intArrayOf(Input.Keys.ESCAPE))
        assertTrue(input.isCursorCatched)
        // The frame that resumes the game already moves the bullet.
        assertTrue(bullet.y > 100F)
    }
}
