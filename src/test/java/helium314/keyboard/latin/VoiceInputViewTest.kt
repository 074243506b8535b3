/*
 * Drives the keyboard's voice dictation panel under Robolectric. registerSpeechService makes a
 * recognition service and the microphone permission visible, and the voice toolbar key is sent
 * straight to the input method. The shadow of the newest SpeechRecognizer then plays the
 * recognizer's callbacks. Each test checks what reached the text field, whether the panel shows,
 * and whether a failed recognition hands over to another input method. The panel and recognizer
 * are looked up on every access, so each step sees the current view and the recognizer created
 * last.
 */
package helium314.keyboard.latin

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import com.android.internal.infra.AndroidFuture
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations
import com.android.internal.inputmethod.InputMethodPrivilegedOperations
import com.android.internal.view.IInputMethodManager
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.ImeHost
import helium314.keyboard.latin.utils.ToolbarKey
import helium314.keyboard.stubs.SpeechServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/** What the device has: a speech recognition service, and (if [granted]) the microphone allowed for the keyboard. */
fun registerSpeechService(context: Context, granted: Boolean = true) {
    // The service is registered under the intent filter for RecognitionService.SERVICE_INTERFACE,
    // so a package manager query for recognition services finds it. The permission is granted or
    // denied on the application, so either case is set explicitly.
    val service = ComponentName(context, SpeechServiceStandIn::class.java)
    shadowOf(context.packageManager).addServiceIfNotPresent(service)
    shadowOf(context.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
}

/** The recognizer's side: what it heard, as the system's SpeechRecognizer hands it to its listener. */
fun heard(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

/**
 * Builds a java.lang.reflect.Proxy that implements interface T and passes every method call to
 * answer with the method's name and arguments. A call without arguments gets an empty array,
 * because reflection hands over a null array then.
 */
inline fun <reified T> answering(crossinline answer: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args -> answer(m.name, args ?: emptyArray()) } as T

@RunWith(RobolectricTestRunner::class)
class VoiceInputViewTest {
    private val host = ImeHost()
    private val panel get() = host.inputView.findViewById<VoiceInputView>(R.id.voice_panel)!!
    /**
     * Read again on each use, so after a new session it follows whichever recognizer was created
     * last.
     */
    private val recognizer get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun voiceKey() {
        // Sends the voice toolbar key's code with -1 for both coordinates; the idle then lets any
        // work this posts on the main looper run.
        host.ime.onCodeInput(ToolbarKey.VOICE.code, -1, -1, false)
        host.idle()
    }

    @Test fun dictationIsTypedWithSpacingAndAutoCaps() {
        registerSpeechService(host.ime)
        voiceKey()
        assertEquals(View.VISIBLE, panel.visibility)
        // The recognizer is asked for Czech, the language the keyboard is set to here.
        assertEquals("cs", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnPartialResults(heard("dobrý"))
        // Partial results type nothing; only a final result, or closing the panel, writes to the
        // field.
        assertEquals("", host.field.text.toString())
        recognizer.triggerOnResults(heard("dobrý den"))
        host.idle() // listening starts again
        recognizer.triggerOnResults(heard("jak se máš"))
        host.idle()
        recognizer.triggerOnPartialResults(heard("a ty"))
        voiceKey() // closing types what was heard so far
        assertEquals(View.GONE, panel.visibility)
        // The first piece is capitalised at the start of the field and each later piece is joined
        // with one space, including the partial "a ty" typed when the panel closed.
        assertEquals("Dobrý den jak se máš a ty", host.field.text.toString())
    }

    @Test fun errorBeforeReadyFallsBackButNotMidSession() {
        registerSpeechService(host.ime)
        // the system's side: another input method with a voice subtype, and the keyboard's privileged operations
        val voice = InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeMode("voice").build()
        val other = InputMethodInfo(ResolveInfo().apply { serviceInfo = ServiceInfo().apply {
            packageName = "com.example.voice"; name = "com.example.voice.Ime"; applicationInfo = host.ime.applicationInfo
        } }, false, null, listOf(voice), 0, false)
        shadowOf(host.ime.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(mutableListOf(other))
        val invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker")
        val system = ReflectionHelpers.getStaticField<IInputMethodManager>(invoker, "sServiceCache")
        ReflectionHelpers.setStaticField(invoker, "sServiceCache",
            answering<IInputMethodManager> { _, _ -> listOf(voice) })
        val switched = ArrayList<Any?>()
        // Replaces the binder behind the input method's privileged operations. Each
        // setInputMethodAndSubtype call records its first argument, the target id, and completes
        // the future passed third with null so the call returns.
        ReflectionHelpers.getField<InputMethodPrivilegedOperations>(host.ime, "mPrivOps").set(
            answering<IInputMethodPrivilegedOperations> { name, args ->
                if (name == "setInputMethodAndSubtype") switched += args[0].also { (args[2] as AndroidFuture<*>).complete(null) }
                null
            })
        voiceKey()
        recognizer.triggerOnReadyForSpeech(Bundle())
        // An error after onReadyForSpeech, in the middle of a session, keeps the panel open and
        // switches nothing.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_CLIENT)
        assertEquals(View.VISIBLE, panel.visibility)
        // Close and reopen: this is a fresh session, and it fails before it was ready.
        voiceKey()
        voiceKey()
        recognizer.triggerOnError(SpeechRecognizer.ERROR_CLIENT)
        host.idle()
        // Restored before the assertions, so a failing assertion does not leave the proxy in the
        // static field for later tests.
        ReflectionHelpers.setStaticField(invoker, "sServiceCache", system)
        assertEquals(View.GONE, panel.visibility)
        // Exactly one switch, to the other input method: the mid-session error caused none.
        assertEquals(listOf(other.id), switched)
    }

    @Test fun missingPermissionIsAskedForAndThePanelOpensOnReturn() {
        registerSpeechService(host.ime, granted = false)
        voiceKey()
        // Without the permission the panel stays closed, and an activity is started to ask for it
        // instead.
        assertEquals(View.GONE, panel.visibility)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(VoicePermissionActivity::class.java, intent).setup().get()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The permission is granted first and the result delivered after, so the permission check
        // and the result agree.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.isFinishing)
        host.startInput() // the keyboard shows again
        assertEquals(View.VISIBLE, panel.visibility)
    }
}
