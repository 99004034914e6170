/*
 * Starts the game server on the host phone and shows its page in a WebView at the loopback
 * address, so the host plays through the same HTTP API as the other player.
 */
package net.melleren.statki

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/** Telefon gospodarza: serwer gry i strona gry w WebView. */
class MainActivity : Activity() {

    private lateinit var server: GameServer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        server = GameServer(GameEngine(), assets)
        server.start()
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.loadUrl("http://127.0.0.1:8080/")
        setContentView(web)
    }

    override fun onDestroy() {
        // Stopping the server frees port 8080 for the next activity, such as the one each
        // Robolectric test starts.
        server.stop()
        super.onDestroy()
    }
}
