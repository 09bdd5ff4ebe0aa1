/*
 * Hosts an OpenGL ES game surface inside an AndroidX Fragment and connects it to the
 * Cocos2dxHelper runtime and native code. onViewCreated builds the surface view, its renderer and
 * an EGL config chooser whose attributes come from a native call, and attaches the video, web view
 * and edit box helpers to the root layout. Rendering resumes only through tryResumeRendering,
 * which onResume, window focus changes and the first surface creation all call. The lateinit view
 * fields are used from onStart, onPause and onResume, so the view must be created before those
 * run. Activity results, back presses and GL-thread tasks are forwarded to the surface view or to
 * the helper's listeners.
 */
package org.cocos2dx.lib

import android.content.Intent
import android.graphics.PixelFormat
import android.media.AudioManager
import android.opengl.EGL14.EGL_OPENGL_ES2_BIT
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.opengles.GL10

open class Cocos2dxGameFragment : Fragment(),
    ICocos2dxGameFragment,
    Cocos2dxHelper.Cocos2dxHelperListener,
    Cocos2dxRenderer.SurfaceViewCallback,
    WindowFocusListener,
    ActivityResultHandler {

    private lateinit var mGLSurfaceView: Cocos2dxGLSurfaceView
    private lateinit var mGLSurfaceViewRenderer: Cocos2dxRenderer
    private var mVideoHelper: Cocos2dxVideoHelper? = null
    private var mWebviewHelper: Cocos2dxWebViewHelper? = null
    private var mEditBoxHelper: Cocos2dxEditBoxHelper? = null

    @Volatile
    private var mSurfaceReady = false

    /**
     * This is false when the fragment is detached or its activity is not a Cocos2dxV2Activity, and
     * that blocks any resume.
     */
    private val mHasFocus: Boolean
        get() {
            val activity = activity as? Cocos2dxV2Activity
            return activity?.hasFocus ?: false
        }

    companion object {
        private const val TAG = "Cocos2dxGameFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onDestroy clears this registration and the surface view registered in onViewCreated.
        Cocos2dxContextHelper.setGameFragment(this)
        Cocos2dxHelper.init(context, this)
        activity?.setVolumeControlStream(AudioManager.STREAM_MUSIC)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // requireActivity inside configureBackButton throws if there is no activity. The fragment
        // is attached during onCreate.
        configureBackButton()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_game, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        Cocos2dxContextHelper.clearSurfaceView()
        Cocos2dxContextHelper.clearGameFragment()
    }

    override fun onPause() {
        super.onPause()
        // The helper is paused before the surface view. mGLSurfaceView must already be set by
        // onViewCreated here.
        Cocos2dxHelper.onPause()
        mGLSurfaceView.onPause()
    }

    override fun onResume() {
        super.onResume()
        tryResumeRendering()
    }

    override fun onStart() {
        super.onStart()
        mGLSurfaceView.onStart()
    }

    override fun onSurfaceCreated(gl: GL10) {
        DeviceHardwareInfo.saveGpuInfoIfNeeded(gl)
        if (!mSurfaceReady) {
            mSurfaceReady = true
            Log.d(TAG, "onSurfaceCreated - surface is now ready, posting tryResumeRendering")
            // Only the first surface creation posts a resume, because the flag stays true
            // afterwards. post moves the call onto the UI thread.
            mGLSurfaceView.post { tryResumeRendering() }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mGLSurfaceView = view.findViewById(R.id.cocos2dxGLSurfaceView)

        // A null result from native code becomes an empty array, so every ConfigAttributes field
        // falls back to 0.
        mGLSurfaceView.setEGLConfigChooser(
            Cocos2dxEGLConfigChooser(
                Cocos2dxEGLConfigChooser.ConfigAttributes(getGLContextAttrs() ?: intArrayOf())
            )
        )

        mGLSurfaceViewRenderer = Cocos2dxRenderer(this)
        mGLSurfaceView.setCocos2dxRenderer(mGLSurfaceViewRenderer)
        mGLSurfaceView.setCocos2dxEditText(view.findViewById(R.id.cocos2dxEditBox))
        mGLSurfaceView.holder.setFormat(PixelFormat.TRANSLUCENT)
        mGLSurfaceView.setZOrderOnTop(false)
        mGLSurfaceView.setZOrderMediaOverlay(false)

        Cocos2dxContextHelper.setSurfaceView(mGLSurfaceView)

        val rootLayout: ResizeLayout = view.findViewById(R.id.root_layout)
        mVideoHelper = Cocos2dxVideoHelper(rootLayout)
        mWebviewHelper = Cocos2dxWebViewHelper(rootLayout)
        mEditBoxHelper = Cocos2dxEditBoxHelper(rootLayout)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
            // The hasFocus argument is ignored. Focus is read again from the activity through
            // mHasFocus.
            tryResumeRendering()
    }

    // --- ICocos2dxGameFragment ---

    override fun runOnGLThread(runnable: Runnable) {
        // This queues onto the GL thread exactly as runOnGLThreadWithGlSurfaceView does.
        mGLSurfaceView.queueEvent(runnable)
    }

    override fun runOnGLThreadWithGlSurfaceView(action: Runnable) {
        mGLSurfaceView.queueEvent(action)
    }

    override fun requestFocusForGlSurfaceView() {
        mGLSurfaceView.requestFocus()
    }

    override fun setKeepScreenOn(value: Boolean) {
        // keepScreenOn is applied on the UI thread. If the fragment has no activity, the request
        // is dropped.
        activity?.runOnUiThread {
            mGLSurfaceView.keepScreenOn = value
        }
    }

    override fun requestLayoutForGlSurfaceView() {
        mGLSurfaceView.requestLayout()
    }

    override fun setSoftKeyboardShownForGlSurfaceView(show: Boolean) {
        mGLSurfaceView.setSoftKeyboardShown(show)
    }

    override fun showDialog(title: String, message: String) {
        activity?.runOnUiThread {
            showDialogInternal(title, message)
        }
    }

    // --- ActivityResultHandler ---

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If there is no listener list, the result is ignored.
        val listeners = Cocos2dxHelper.getOnActivityResultListeners() ?: return
        for (listener in listeners) {
            listener.onActivityResult(requestCode, resultCode, data)
        }
    }

    // --- Back Button Handling ---

    private fun configureBackButton() {
        // The callback is tied to this fragment's lifecycle and created enabled, so back is always
        // consumed here, even when the surface is hidden and nothing is sent.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (::mGLSurfaceView.isInitialized) {
                    mGLSurfaceView.let { surfaceView ->
                        if (surfaceView.isShown) {
                            // A synthetic down and up pair is sent so the surface view's key
                            // handling sees a complete back press.
                            surfaceView.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                            surfaceView.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                        }
                    }
                }
            }
        })
    }

    // --- Internal / Native Methods ---

    private fun tryResumeRendering() {
        // Helper resume and surface resume are gated separately. Example: onResume runs before the
        // surface exists, so Cocos2dxHelper.onResume is called and the method returns early. When
        // the surface is created, the posted call reaches Cocos2dxHelper.onResume again and then
        // resumes mGLSurfaceView.
        val ctx = context ?: return
        val canResume = mHasFocus && !ctx.isDeviceLocked() && !ctx.isDeviceAsleep()
        if (!canResume) {
            Log.d(TAG, "Delaying GL resume: device not ready.")
            return
        }

        Log.d(TAG, "GL resume allowed.")
        Cocos2dxHelper.onResume()

        if (!mSurfaceReady) {
            Log.d(TAG, "Delaying GL surface resume: surface not ready yet.")
            return
        }

        mGLSurfaceView.onResume()
    }

    private external fun getGLContextAttrs(): IntArray?

    // --- EGL Config ---

    private class Cocos2dxEGLConfigChooser(
        private val attrs: ConfigAttributes
    ) : GLSurfaceView.EGLConfigChooser {

        override fun chooseConfig(egl: EGL10, display: EGLDisplay): EGLConfig? {
            // Candidates are tried in order of decreasing demand. Example: depth 24 and samples 4
            // give (24,4), then (16,4), then (16,0), and finally any ES2-renderable config.
            val depthCandidates = listOf(
                buildConfig(attrs.depth, attrs.samples),
                buildConfig(depthOr16(attrs.depth), attrs.samples),
                buildConfig(depthOr16(attrs.depth), 0),
                intArrayOf(
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
                ),
            )
            for (config in depthCandidates) {
                val result = doChooseConfig(egl, display, config)
                if (result != null) return result
            }
            Log.e("EGLConfigChooser", "Unable to select an EGLConfig for rendering")
            return null
        }

        private fun buildConfig(depth: Int, samples: Int): IntArray {
            return intArrayOf(
                EGL10.EGL_RED_SIZE, attrs.red,
                EGL10.EGL_GREEN_SIZE, attrs.green,
                EGL10.EGL_BLUE_SIZE, attrs.blue,
                EGL10.EGL_ALPHA_SIZE, attrs.alpha,
                EGL10.EGL_DEPTH_SIZE, depth,
                EGL10.EGL_STENCIL_SIZE, attrs.stencil,
                EGL10.EGL_SAMPLE_BUFFERS, if (samples > 0) 1 else 0,
                EGL10.EGL_SAMPLES, samples,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
            )
        }

        // Depths of 24 or more drop to 16. For example, 32 becomes 16, while 16 and 0 stay
        // unchanged.
        private fun depthOr16(depth: Int): Int = if (depth >= 24) 16 else depth

        private fun doChooseConfig(
            egl: EGL10,
            display: EGLDisplay,
            attribs: IntArray
        ): EGLConfig? {
            // Only one matching config is requested, so the first one EGL returns is used.
            val configs = arrayOfNulls<EGLConfig>(1)
            val result = IntArray(1)
            val success = egl.eglChooseConfig(display, attribs, configs, 1, result)
            // A successful call with zero matches also yields null, which moves the loop on to the
            // next candidate.
            return if (success && result[0] > 0) configs[0] else null
        }

        data class ConfigAttributes(
            val red: Int,
            val green: Int,
            val blue: Int,
            val alpha: Int,
            val depth: Int,
            val stencil: Int,
            val samples: Int,
        ) {
            /**
             * Native values are read by position as red, green, blue, alpha, depth, stencil,
             * samples. Any missing index defaults to 0, so [8,8,8,8,24,8] gives samples 0.
             */
            constructor(values: IntArray) : this(
                red = values.getOrElse(0) { 0 },
                green = values.getOrElse(1) { 0 },
                blue = values.getOrElse(2) { 0 },
                alpha = values.getOrElse(3) { 0 },
                depth = values.getOrElse(4) { 0 },
                stencil = values.getOrElse(5) { 0 },
                samples = values.getOrElse(6) { 0 },
            )
        }
    }

}
