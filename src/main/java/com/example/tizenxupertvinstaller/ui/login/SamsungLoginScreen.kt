/*
 * Shows a full-screen sign-in flow: a toolbar with a cancel action, a progress bar, an explanatory
 * banner and a WebView that opens SamsungOAuth.authorizeUrl(). One SamsungCallbackServer is
 * created per composition. A LaunchedEffect waits on that server and passes the token JSON to
 * onToken, or an error message to onError. A DisposableEffect closes the server and clears cookies
 * when the screen leaves composition. The WebView clients set three state flags that recompose the
 * banner, progress bar and error text, and pages the site opens as popups are sent back into the
 * main WebView.
 */
package com.example.tizenxupertvinstaller.ui.login

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Message
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.tizenxupertvinstaller.samsung.SamsungCallbackServer
import com.example.tizenxupertvinstaller.samsung.SamsungOAuth
import com.example.tizenxupertvinstaller.ui.theme.bgMain
import com.example.tizenxupertvinstaller.ui.theme.bgSurface
import com.example.tizenxupertvinstaller.ui.theme.colorTizen
import com.example.tizenxupertvinstaller.ui.theme.colorWarn
import com.example.tizenxupertvinstaller.ui.theme.textMain
import java.util.concurrent.CancellationException

/** User agent string set on the login WebView. */
private const val CHROME_USER_AGENT =
    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/126.0.0.0 Mobile Safari/537.36"

/**
 * The lint suppression is needed because the WebView below turns JavaScript on.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SamsungLoginScreen(
    onToken: (String) -> Unit,
    onCancel: () -> Unit,
    onError: (String) -> Unit,
) {
    // System back cancels the login, same as the toolbar button.
    BackHandler(onBack = onCancel)

    // Set when a Google sign-in URL is intercepted, in the main WebView or in a popup; nothing
    // resets it, so the warning banner stays until the screen is left.
    var googleBlocked by remember { mutableStateOf(false) }
    // Starts true so the progress bar shows before the first onPageStarted callback arrives.
    var loginLoading by remember { mutableStateOf(true) }
    // Cleared on every page start, so a later navigation that starts loading hides the error text
    // again.
    var loginError by remember { mutableStateOf(false) }

    // remember keeps one server across recompositions; because it is also the key of both effects,
    // the waiting coroutine and the cleanup act on the same instance.
    val callbackServer = remember { SamsungCallbackServer() }

    // Runs once per server instance and is cancelled when the composable leaves composition.
    LaunchedEffect(callbackServer) {
        try {
            onToken(callbackServer.awaitTokenJson())
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working; without it, leaving the screen
            // while waiting would be reported through onError.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes a user-facing message, with a fixed Spanish fallback when
            // the exception carries no message.
            onError(e.message ?: "No se pudo completar el inicio de sesión.")
        }
    }

    DisposableEffect(callbackServer) {
        onDispose {
            callbackServer.close()
            // Drop the Samsung session cookies on leaving this screen.
            val cookies = CookieManager.getInstance()
            // With a null callback the removal gives no completion result; flush then writes the
            // cookie store to persistent storage.
            cookies.removeAllCookies(null)
            cookies.flush()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(bgMain)
            .pointerInput(Unit) { }
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Cuenta Samsung",
                color = textMain,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Cancelar",
                color = colorTizen,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clickable(onClick = onCancel)
                    .padding(8.dp),
            )
        }

        // The bar appears only while a main-frame load is in flight, between onPageStarted and
        // onPageFinished.
        if (loginLoading) {
            LinearProgressIndicator(
                Modifier.fillMaxWidth(),
                color = colorTizen,
                trackColor = bgSurface,
            )
        }
        // The banner's text and colour switch from the general hint to the warning once
        // googleBlocked becomes true.
        Text(
            text = if (googleBlocked) {
                "Google no permite iniciar sesión dentro de otra app. Entra con el correo " +
                    "y la contraseña de tu cuenta Samsung (si no tienes contraseña, toca " +
                    "«¿Olvidaste tu contraseña?» para crear una)."
            } else {
                "Entra con el correo y la contraseña de tu cuenta Samsung. «Continuar con " +
                    "Google» no funciona dentro de esta app."
            },
            color = if (googleBlocked) colorWarn else textMain,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier
                .fillMaxWidth()
                .background(bgSurface)
                .padding(16.dp),
        )
        if (loginError) {
            Text(
                text = "No se pudo cargar la página de Samsung. Revisa tu conexión a internet " +
                    "y vuelve a abrir esta pantalla.",
                color = colorWarn,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(bgSurface)
                    .padding(16.dp),
            )
        }
        // weight(1f) gives the WebView all the vertical space left under the toolbar and banners.
        AndroidView(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            factory = { ctx ->
                // Start each login with a fresh cookie session.
                CookieManager.getInstance().removeAllCookies(null)
                WebView(ctx).apply {
                    setBackgroundColor(bgMain.toArgb())
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // These two settings together make the WebView call onCreateWindow for pages
                    // that open new windows, instead of loading them in place.
                    settings.javaScriptCanOpenWindowsAutomatically = true
                    settings.setSupportMultipleWindows(true)
                    // HTTP subresources are refused on HTTPS pages.
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.userAgentString = CHROME_USER_AGENT
                    CookieManager.getInstance().setAcceptCookie(true)
                    // Third-party cookies are accepted for this WebView only.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    webViewClient = object : WebViewClient() {
                        // Returning true cancels the navigation: Google sign-in URLs are stopped
                        // and only flip the banner, while every other URL loads normally in the
                        // same WebView.
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean {
                            val target = request.url.toString()
                            if (SamsungOAuth.isGoogleSignIn(target)) {
                                googleBlocked = true
                                return true
                            }
                            return false
                        }

                        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                            loginLoading = true
                            loginError = false
                        }

                        override fun onPageFinished(view: WebView, url: String?) {
                            loginLoading = false
                        }

                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError,
                        ) {
                            if (request.isForMainFrame &&
                                !request.url.toString().startsWith("http://localhost")
                            ) {
                                loginError = true
                            }
                        }
                    }
                    webChromeClient = object : WebChromeClient() {
                        override fun onCreateWindow(
                            view: WebView,
                            isDialog: Boolean,
                            isUserGesture: Boolean,
                            resultMsg: Message,
                        ): Boolean {
                            // If the message does not carry a WebViewTransport, the window request
                            // is refused by returning false.
                            val transport = resultMsg.obj as? WebView.WebViewTransport
                                ?: return false
                            // Popup window: its first real URL is loaded in the main WebView, then the popup is destroyed.
                            val popup = WebView(view.context).apply {
                                // The popup is never shown; its client exists only to catch the
                                // popup's first navigation.
                                settings.javaScriptEnabled = true
                                webViewClient = object : WebViewClient() {
                                    override fun shouldOverrideUrlLoading(
                                        v: WebView,
                                        req: WebResourceRequest,
                                    ): Boolean {
                                        val target = req.url.toString()
                                        // Navigations to about:blank are swallowed without
                                        // destroying the popup, so it stays alive until a real URL
                                        // arrives.
                                        if (target == "about:blank") return true
                                        if (SamsungOAuth.isGoogleSignIn(target)) {
                                            googleBlocked = true
                                        } else {
                                            view.loadUrl(target)
                                        }
                                        // Destruction is posted rather than done immediately, so
                                        // the popup is not torn down inside its own callback.
                                        v.post { v.destroy() }
                                        return true
                                    }
                                }
                            }
                            // Setting the transport and sending the message hands the new window
                            // over to the popup WebView; returning true confirms that a window was
                            // created.
                            transport.webView = popup
                            resultMsg.sendToTarget()
                            return true
                        }
                    }
                    // The load runs inside factory, so it happens once per WebView creation and
                    // not on every recomposition.
                    loadUrl(SamsungOAuth.authorizeUrl())
                }
            },
            onRelease = { webView ->
                webView.destroy()
            },
        )
    }
}
