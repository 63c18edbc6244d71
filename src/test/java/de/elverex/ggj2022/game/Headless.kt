package de.elverex.ggj2022.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics
import com.badlogic.gdx.backends.headless.mock.input.MockInput
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import java.lang.reflect.Proxy
import java.nio.IntBuffer

/** Test helpers: a headless libGDX with a GL20 stand-in, scripted input and frame time. */

/** GL20 stand-in: does nothing, hands out id 1 for new shaders and programs and reports them compiled and linked. */
val glStandIn = Proxy.newProxyInstance(GL20::class.java.classLoader, arrayOf(GL20::class.java)) { _, method, args ->
    if (method.name == "glGetShaderiv" || method.name == "glGetProgramiv") {
        if (args[1] == GL20.GL_COMPILE_STATUS || args[1] == GL20.GL_LINK_STATUS) (args[2] as IntBuffer).put(0, 1)
    }
    when (method.returnType) {
        Int::class.javaPrimitiveType -> if (method.name.startsWith("glCreate")) 1 else 0
        Boolean::class.javaPrimitiveType -> false
        String::class.java -> ""
        else -> null
    }
} as GL20

/** Sets Gdx.app; render is never called on its own, and exit() is only recorded. */
class TestApp : HeadlessApplication(object : ApplicationAdapter() {}, HeadlessApplicationConfiguration().apply { updatesPerSecond = -1 }) {
    var exited = false
    override fun exit() {
        exited = true
    }
}

class ScriptedInput : MockInput() {
    var mouseX = 0
    var mouseY = 0
    var leftButton = false
    val justPressed = HashSet<Int>()
    private var catched = false
    override fun getX() = mouseX
    override fun getY() = mouseY
    override fun isButtonPressed(button: Int) = leftButton && button == Input.Buttons.LEFT
    override fun isKeyJustPressed(key: Int) = key in justPressed
    override fun setCursorCatched(catched: Boolean) {
        this.catched = catched
    }
    override fun isCursorCatched() = catched
}

class ScriptedGraphics : MockGraphics() {
    var delta = 0F
    override fun getDeltaTime() = delta
    override fun getWidth() = 800
    override fun getHeight() = 600
}

/** The default font, keeping the lines drawn in the last frame. */
class RecordingFont : BitmapFont() {
    val drawn = ArrayList<String>()
    override fun draw(batch: Batch, str: CharSequence, x: Float, y: Float): GlyphLayout? {
        drawn += str.toString()
        return super.draw(batch, str, x, y)
    }
}

fun headless(input: ScriptedInput, graphics: ScriptedGraphics): TestApp {
    val app = TestApp()
    Gdx.input = input
    Gdx.graphics = graphics
    Gdx.gl = glStandIn
    Gdx.gl20 = glStandIn
    return app
}
