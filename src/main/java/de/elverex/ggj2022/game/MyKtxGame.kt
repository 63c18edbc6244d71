/*
 * Runs a libGDX game where a ship follows the mouse cursor and fires shots upward, while animal
 * sprites fall from just above the top of an 800x600 world. Animals that fall past the bottom edge
 * are added to a Livestock tally. Shots that hit an animal remove it and cost 10 points. Each
 * render call advances the simulation through updateGame, unless the game is paused or over, and
 * then draws either the game-over text or every sprite plus a stats panel. After movement and
 * collisions, any livestock beyond stageCapacity is culled, and score accrues from the tally's
 * size and its balance() value.
 */
package de.elverex.ggj2022.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.Input.Buttons
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.ScreenUtils
import kotlin.math.abs
import kotlin.random.Random

class MyKtxGame : ApplicationAdapter() {
    private lateinit var batch: SpriteBatch
    private lateinit var shipTex: Texture
    private lateinit var cowTex: Texture
    private lateinit var pigTex: Texture
    private lateinit var giraffeTex: Texture
    private lateinit var chickenTex: Texture
    private lateinit var shotTex: Texture

    private lateinit var ship: Sprite
    private val mousePos = Vector3()
    private var isPaused = false

    private val cows = ArrayList<Sprite>()
    private val pigs = ArrayList<Sprite>()
    private val chickens = ArrayList<Sprite>()
    private val giraffes = ArrayList<Sprite>()
    private val bullets = ArrayList<Sprite>()

    /**
     * Spawn timers count down by delta in updateGame. A species spawns once its timer drops below
     * zero, and the timer then resets to a random value in [0, 5) seconds.
     */
    private var nextCow = Random.nextFloat()*5F
    private var nextPig = Random.nextFloat()*5F
    private var nextChicken = Random.nextFloat()*5F
    private var nextGiraffe = Random.nextFloat()*5F
    /**
     * updateGame adds delta before trySpawnBullet runs, so a shot is possible on the first
     * unpaused frame with a positive delta.
     */
    private var lastBullet = bulletDelay

    /**
     * Counts animals that escaped off the bottom. Culling, scoring and the stats panel all read
     * it.
     */
    private var livestock = Livestock()

    private lateinit var camera: OrthographicCamera
    private lateinit var font: BitmapFont

    override fun create() {
        camera = OrthographicCamera()
        // A y-up view of the whole world.
        camera.setToOrtho(false, worldWidth, worldHeight)
        batch = SpriteBatch()
        shipTex = Texture("ship_0002.png")
        cowTex = Texture("animals/round/cow.png")
        pigTex = Texture("animals/round/pig.png")
        chickenTex = Texture("animals/round/chicken.png")
        giraffeTex = Texture("animals/round/giraffe.png")
        shotTex = Texture("shot1.png")
        ship = Sprite(shipTex)
        ship.setPosition(0F, 0F)
        // Sprite.scale adds to the current scale, so the ship is drawn at twice its texture size.
        ship.scale(1F)
        // Catching the cursor hides it and keeps it for steering the ship. Pausing releases it.
        Gdx.input.isCursorCatched = true
        font = BitmapFont()
    }

    override fun render() {
        val delta = Gdx.graphics.deltaTime
        camera.update()

        // Toggle pause on escape key
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            isPaused = !isPaused
            Gdx.input.isCursorCatched = !isPaused
        }
        
        // Q is only polled while paused or after game over, so quitting never interrupts live
        // play.
        if (!isPaused && !gameover) {
            updateGame(delta)
        } else if (Gdx.input.isKeyJustPressed(Input.Keys.Q)) {
            Gdx.app.exit()
        }

        // Render frame
        ScreenUtils.clear(0F, 0F, 0F, 1F)
        batch.projectionMatrix = camera.combined
        batch.begin()
        
        // end() is called before the early return so every begin() stays paired with an end().
        if (gameover) {
            font.draw(batch, "GAME OVER", 350F, 400F)
            font.draw(batch, "Biodiversity: Monoculture", 330F, 380F)
            font.draw(batch, "Final Score:", 350F, 360F)
            font.draw(batch, "%.0f".format(score), 350F, 345F)
            font.draw(batch, "Press Q to quit", 350F, 300F)
            batch.end()
            return
        }
        
        cows.forEach { it.draw(batch) }
        pigs.forEach { it.draw(batch) }
        chickens.forEach { it.draw(batch) }
        giraffes.forEach { it.draw(batch) }
        bullets.forEach { it.draw(batch) }
        ship.draw(batch)
        // Draw biodiversity stats
        font.draw(batch, "Total: ${livestock.total()} / $stageCapacity", 680F, 580F)
        font.draw(batch, "Cows: ${livestock.cows}", 680F, 550F)
        font.draw(batch, "Chickens: ${livestock.chickens}", 680F, 520F)
        font.draw(batch, "Pigs: ${livestock.pigs}", 680F, 490F)
        font.draw(batch, "Giraffes: ${livestock.giraffes}", 680F, 460F)
        font.draw(batch, "DIVERSITY", 700F, 430F)
        // balance() is shown as a whole percentage, so 0.456 is drawn as "46%".
        font.draw(batch, "%.0f".format(livestock.balance()*100)+"%", 710F, 415F)
        font.draw(batch, "SCORE", 700F, 395F)
        font.draw(batch, "%.0f".format(score), 710F, 380F)

        // Draw pause text on screen
        if (isPaused) {
            font.draw(batch, "PAUSED", 300F, 500F)
            font.draw(batch, "ESC - Resume", 300F, 400F)
            font.draw(batch, "Q - Quit", 300F, 350F)
        }
        
        batch.end()
    }

    private fun updateGame(delta: Float) {
        // Updating input/delta variables
        mousePos.set(Gdx.input.x.toFloat(), Gdx.input.y.toFloat(), 0F)
        // Converts screen pixels, where y points down, into world units, where y points up, so the
        // cursor maps onto the 800x600 view.
        camera.unproject(mousePos)
        lastBullet += delta
        nextCow -= delta
        nextPig -= delta
        nextChicken -= delta
        nextGiraffe -= delta

        // Ship linear movement
        val speed: Float = 1F * delta
        if (Gdx.input.isKeyPressed(Input.Keys.W)) ship.translate(0F, speed)
        if (Gdx.input.isKeyPressed(Input.Keys.A)) ship.translate(-speed, 0F)
        if (Gdx.input.isKeyPressed(Input.Keys.S)) ship.translate(0F, -speed)
        if (Gdx.input.isKeyPressed(Input.Keys.D)) ship.translate(speed, 0F)

        // Shooting on mouse left btn
        if (Gdx.input.isButtonPressed(Buttons.LEFT)) {
            trySpawnBullet()
        }

        // Bullets are moved before animals spawn and move. Collisions are tested only after all
        // sprites have their new positions for this frame.
        updateBullets(delta)

        // Mouse-based movement
        ship.setPosition(mousePos.x, mousePos.y)

        // Spawns/Updates animals
        trySpawnCow()
        trySpawnPig()
        trySpawnChicken()
        trySpawnGiraffe()
        updateCows(delta)
        updatePigs(delta)
        updateChickens(delta)
        updateGiraffes(delta)

        checkBulletCollisions()
        // Culling runs after collisions, so shots fired this frame have already removed their
        // targets.
        cullLivestockToCapacity()
        scoreTick(delta)
    }
    
    private var stageCapacity = 100
    private var score = 0F
    private var gameover = false
    
    /**
     * Culls the species with the smallest count from minNotExtinct until the total fits the
     * capacity. For example, with a total of 110 and a capacity of 100, overcrowd is 10. If that
     * minimum is 4, that species loses 4 and 6 remain to cull. If the next minimum is 15, it loses
     * 6. Game over is flagged when the minimum is 0 or at least the capacity.
     */
    private fun cullLivestockToCapacity() {
        var overcrowd = livestock.total() - stageCapacity
        while (overcrowd > 0) {
            val min = livestock.minNotExtinct()
            if (min == 0 || min >= stageCapacity) {
                gameover = true
            }
            val cull = if (min > overcrowd) overcrowd else min
            overcrowd -= cull
            // Counts are compared to min, so on ties the first matching species in the order cows,
            // pigs, chickens, giraffes is reduced.
            when (min) {
                livestock.cows -> livestock.cows -= cull
                livestock.pigs -> livestock.pigs -= cull
                livestock.chickens -> livestock.chickens -= cull
                livestock.giraffes -> livestock.giraffes -= cull
            }
        }
    }
    
    private fun scoreTick(delta: Float) {
        // A balance of 0.8 with 50 animals over a 0.016 s frame adds (0.5*2)*50*0.016 = 0.8. Any
        // balance below 0.3 makes the increment negative.
        score += ((livestock.balance() - 0.3F)*2) * livestock.total() * delta
    }
    
    private fun checkBulletCollisions() {
        val bulletIter = bullets.iterator()
        while (bulletIter.hasNext()) {
            val bullet = bulletIter.next()
            // The || chain stops at the first hit, so each bullet removes at most one animal,
            // checked in list order.
            if (checkBulletCollisionWithAnimals(bullet, cows) ||
                checkBulletCollisionWithAnimals(bullet, pigs) ||
                checkBulletCollisionWithAnimals(bullet, chickens) ||
                checkBulletCollisionWithAnimals(bullet, giraffes))
                bulletIter.remove()
        }
    }
    
    private fun checkBulletCollisionWithAnimals(bullet: Sprite, animalList: ArrayList<Sprite>): Boolean {
        val animalIter = animalList.iterator()
        while (animalIter.hasNext()) {
            val animal = animalIter.next()
            // The animal's centre is compared with the bullet's lower-left corner along each axis,
            // which gives a 60x60 square hit zone. An animal at x=100 with width 72 has its centre
            // at 136, so a bullet at x=110 (a gap of 26) counts as a hit on that axis.
            if (abs((animal.x + animal.width/2) - bullet.x) < animalCollisionRadius &&
                abs((animal.y + animal.height/2) - bullet.y) < animalCollisionRadius) {
                animalIter.remove()
                score -= 10F
                return true
            }
        }
        return false
    }

    private fun trySpawnCow() {
        if (nextCow < 0F) {
            val cow = Sprite(cowTex)
            // x is kept in [0, 728) so a 72-wide sprite fits inside the 800-wide world. y starts
            // at 610, just above the visible top edge.
            cow.setBounds(Random.nextFloat() * (worldWidth - 72F),
                worldHeight + 10F, 72F, 64F)
            cows.add(cow)
            nextCow = Random.nextFloat()*5F
        }
    }

    private fun updateCows(delta: Float) {
        // Animals that left the bottom this frame join the cow tally.
        livestock.cows += updateGeneralAnimals(cows, delta)
    }

    private fun trySpawnPig() {
        if (nextPig < 0F) {
            val pig = Sprite(pigTex)
            pig.setBounds(Random.nextFloat() * (worldWidth - 72F),
                worldHeight + 10F, 72F, 64F)
            pigs.add(pig)
            nextPig = Random.nextFloat()*5F
        }
    }

    private fun trySpawnChicken() {
        if (nextChicken < 0F) {
            val chicken = Sprite(chickenTex)
            chicken.setBounds(Random.nextFloat() * (worldWidth - 72F),
                worldHeight + 10F, 64F, 72F)
            chickens.add(chicken)
            nextChicken = Random.nextFloat()*5F
        }
    }
    private fun trySpawnGiraffe() {
        if (nextGiraffe < 0F) {
            val giraffe = Sprite(giraffeTex)
            giraffe.setBounds(Random.nextFloat() * (worldWidth - 72F),
                worldHeight + 10F, 77F, 81F)
            giraffes.add(giraffe)
            nextGiraffe = Random.nextFloat()*5F
        }
    }

    private fun updateChickens(delta: Float) {
        livestock.chickens += updateGeneralAnimals(chickens, delta)
    }

    private fun updateGiraffes(delta: Float) {
        livestock.giraffes += updateGeneralAnimals(giraffes, delta)
    }
    
    /**
     * Moves each animal down and returns how many were removed once their top edge passed below
     * y=0. A 64-tall cow starting at 610 needs (610+64)/200, about 3.4 s, to leave.
     */
    private fun updateGeneralAnimals(animals: ArrayList<Sprite>, delta: Float): Int {
        var removed = 0
        val iterator = animals.iterator()
        while (iterator.hasNext()) {
            val animal = iterator.next()
            animal.translateY(-animalTravelSpeed*delta)
            if (animal.y + animal.height < 0) {
                iterator.remove()
                removed++
            }
        }
        return removed
    }

    private fun updatePigs(delta: Float) {
        livestock.pigs += updateGeneralAnimals(pigs, delta)
    }

    private fun trySpawnBullet() {
        // Because the comparison is strict, shots come at most once every 0.1 s. Each shot starts
        // at the cursor, which is also the ship's corner.
        if (lastBullet > bulletDelay) {
            val bullet = Sprite(shotTex)
            bullet.setPosition(mousePos.x, mousePos.y)
            bullets.add(bullet)
            lastBullet = 0F
        }
    }
    
    private fun updateBullets(delta: Float) {
        val bulletIt = bullets.iterator()
        while (bulletIt.hasNext()) {
            val bullet = bulletIt.next()
            bullet.translateY(bulletTravelSpeed*delta)
            // A bullet is dropped once its lower edge passes the top of the world.
            if (bullet.y > worldHeight) {
                bulletIt.remove()
            }
        }
    }

    /**
     * The textures, batch and font hold native resources that are not freed automatically, so each
     * one is disposed here.
     */
    override fun dispose() {
        batch.dispose()
        shipTex.dispose()
        cowTex.dispose()
        shotTex.dispose()
        pigTex.dispose()
        chickenTex.dispose()
        giraffeTex.dispose()
        font.dispose()
    }

    /**
     * worldWidth and worldHeight define the camera view and also set the spawn, cull and
     * off-screen limits for sprites.
     */
    companion object {
        const val bulletDelay = 0.1F
        const val bulletTravelSpeed = 500F
        const val animalTravelSpeed = 200F
        const val animalCollisionRadius = 30F
        const val worldWidth = 800F
        const val worldHeight = 600F
    }
}
