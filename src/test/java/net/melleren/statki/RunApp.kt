package net.melleren.statki

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start aplikacji pod Robolectric (README): `mvn -q test -Dtest=RunApp`, gra do Ctrl+C. Surefire nie uruchamia jej sam. */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test fun serve() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        println("Statki działa: http://127.0.0.1:8080/ (Ctrl+C kończy)")
        // This never returns. Idling the main looper runs queued main-thread work, and NanoHTTPD
        // answers on its own threads until the process is stopped.
        while (true) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
    }
}
