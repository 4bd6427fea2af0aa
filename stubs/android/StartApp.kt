// The start example: runs the app as Android would, under Robolectric, against the stand-in server.
// It launches the launcher activity, starts the screens the app asks for and hands their results
// back (the host's part); on the login screen it signs in with a seeded account as a user would
// (-Dcosmos.email / -Dcosmos.password). Each screen's picture and text go to target/start/.
// Not a test: run it with the README's start command.
package cosmos.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.belvetec.ang.ui.CosmosAccountRefreshState
import com.belvetec.ang.ui.CosmosImportState
import com.belvetec.ang.ui.CosmosTrialState
import cosmos.stub.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    private val out = File("target/start").apply { mkdirs() }

    private fun save(activity: Activity, name: String) {
        repeat(10) { AndroidHost.step(50) }
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File(out, "$name.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "$name.txt").writeText(Screen.texts(activity).joinToString("\n"))
        println("Saved ${File(out, "$name.png").path} and $name.txt")
    }

    @Test
    fun start() {
        StubServer.start()
        AndroidHost.reset()
        val app = RuntimeEnvironment.getApplication()
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "No launcher activity" }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().visible()
        val home = controller.get()
        AndroidHost.step()
        val request = shadowOf(home).nextStartedActivityForResult
        if (request != null) {
            // The app asked for its login screen, which covers the home while the user signs in there.
            controller.pause().stop()
            @Suppress("UNCHECKED_CAST")
            val login = Robolectric.buildActivity(Class.forName(request.intent.component!!.className) as Class<Activity>, request.intent).setup().visible().get()
            save(login, "login")
            login.window.decorView.findViewWithTag<android.view.View>("login-mode:1").performClick()
            login.window.decorView.findViewWithTag<EditText>("login-email").setText(System.getProperty("cosmos.email", "anna@example.com"))
            login.window.decorView.findViewWithTag<EditText>("login-password").setText(System.getProperty("cosmos.password", "cosmos-pass-1"))
            login.window.decorView.findViewWithTag<android.view.View>("login-submit").performClick()
            AndroidHost.await(seen = { Screen.texts(login) }) { login.isFinishing }
            // As on a device, the home restarts, gets the result, then resumes.
            controller.restart()
            shadowOf(home).receiveResult(request.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
            controller.resume()
        }
        // The home has loaded the signed-in account once its trial status is read and no account,
        // import or devices load is running.
        val models = ViewModelProvider(home as ComponentActivity)
        val trial = models[CosmosTrialState::class.java].presentation
        AndroidHost.await(seen = { Screen.texts(home) }) {
            val status = trial.value
            status != null && !status.checking && (status.eligible || status.unavailable != null) &&
                models[CosmosAccountRefreshState::class.java].busy.value != true &&
                models[CosmosImportState::class.java].busy.value != true &&
                "Загрузка устройств…" !in Screen.texts(home)
        }
        save(home, "home")
    }
}
