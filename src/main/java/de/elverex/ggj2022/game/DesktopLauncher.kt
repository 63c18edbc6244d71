/*
 * Starts the game in an 800 by 600 desktop window titled Biodiversity through libGDX's LWJGL3
 * backend.
 */
package de.elverex.ggj2022.game

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration

fun main() {
    val config = Lwjgl3ApplicationConfiguration()
    config.setTitle("Biodiversity")
    config.setWindowedMode(800, 600)
    Lwjgl3Application(MyKtxGame(), config)
}
