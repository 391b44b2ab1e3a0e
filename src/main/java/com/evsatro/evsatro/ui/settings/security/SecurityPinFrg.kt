/*
 * PIN entry screen driven by a Stage argument. SETUP_PIN collects a PIN and pushes a CONFIRM_PIN
 * copy of itself that carries it. CONFIRM_PIN stores the PIN in Prefs when both entries match.
 * ERASE_PIN clears the stored PIN after checking it, and VERIFY_PIN reports success to
 * VerifyActivity. Keyboard digits fill VerifyPinDisplayView; once it is complete, handlePinEntry
 * runs 200 ms later, and wrong entries post an error task that clears the display.
 */
package com.evsatro.evsatro.ui.settings.security

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.evsatro.evsatro.R.ViewIds
import com.evsatro.evsatro.tool.Toaster
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.evsatro.work.Prefs
import com.vestel.cloud.R

class SecurityPinFrg : SecurityBaseFrg() {

  enum class Stage {
    SETUP_PIN,
    CONFIRM_PIN,
    ERASE_PIN,
    VERIFY_PIN
  }

  companion object PinFrgFactory {
    private const val ARG_STAGE = "arg.stage"
    private const val ARG_FIRST_PIN = "arg.firstPin"

    /**
     * CONFIRM_PIN needs a PIN to compare against, so a blank one throws; other stages store the
     * default, for example create(SETUP_PIN) saves "".
     */
    fun create(frgStage: Stage, firstPin: String = ""): SecurityPinFrg {
      if (frgStage == Stage.CONFIRM_PIN && firstPin.isBlank()) {
        throw IllegalArgumentException("PIN must be non-blank")
      }

      val args = Bundle()
      args.putString(ARG_STAGE, frgStage.name)
      args.putString(ARG_FIRST_PIN, firstPin)

      return SecurityPinFrg().apply { arguments = args }
    }
  }

  /**
   * Both fields are set from the arguments in onCreate and read by handlePinEntry; firstPin is
   * only compared in CONFIRM_PIN.
   */
  private lateinit var stage: Stage
  private lateinit var firstPin: String

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    arguments?.let { args ->
      args.getString(ARG_STAGE)?.let { stage = Stage.valueOf(it) }
      firstPin = args.getString(ARG_FIRST_PIN, "")
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.fragment_security_pin, container, false)

    val keyboard: VerifyPinKeyboardView = view.findViewById(ViewIds.verifyPinKeyboard)
    // The stage is read again from the arguments here, falling back to SETUP_PIN when missing, so
    // the title and keyboard follow this local value.
    val stage = (arguments?.getString(ARG_STAGE, Stage.SETUP_PIN.name) ?: Stage.SETUP_PIN.name).let {
      Stage.valueOf(it)
    }

    when (stage) {
      Stage.SETUP_PIN -> {
        val tvTitle = view.findViewById<FontTextView>(ViewIds.pinTitle)
        tvTitle.setText(R.string.security__pinCode__setup__title)

        keyboard.setFingerprintVisible(false)
      }

      Stage.CONFIRM_PIN -> {
        val tvTitle = view.findViewById<FontTextView>(ViewIds.pinTitle)
        tvTitle.setText(R.string.security__pinCode__confirm__title)

        keyboard.setFingerprintVisible(false)
      }

      Stage.ERASE_PIN -> {
        val tvTitle = view.findViewById<FontTextView>(ViewIds.pinTitle)
        tvTitle.setText(R.string.security__pinCode__disable__title)

        keyboard.setFingerprintVisible(false)
      }

      Stage.VERIFY_PIN -> {
        val tvTitle = view.findViewById<FontTextView>(ViewIds.pinTitle)
        tvTitle.setText(R.string.security__pinCode__verify__title)

        // Only the verify screen can show the fingerprint key, and only when the device supports
        // it and Prefs has it enabled.
        val enableFinger = FingerprintAvailability.isAvailable(requireContext())
            && Prefs.getInstance(context).isFingerprintEnabled
        keyboard.setFingerprintVisible(enableFinger)
      }
    }
    keyboard.setListener(keyboardListener)

    val tvError = view.findViewById<FontTextView>(ViewIds.pinError)
    // INVISIBLE rather than GONE keeps the error's space reserved, so showing it later does not
    // shift the layout.
    tvError.visibility = View.INVISIBLE

    return view
  }

  private fun handlePinEntry() {
    val view = view ?: return

    when (stage) {
      Stage.SETUP_PIN -> {
        // The entered PIN travels in the new fragment's arguments, and this screen stays on the
        // back stack beneath it.
        val firstPin = view.findViewById<VerifyPinDisplayView>(ViewIds.verifyPinDisplay).value
        fragmentManager?.beginTransaction()
          ?.replace(
            R.id.securityContent,
            create(Stage.CONFIRM_PIN, firstPin)
          )
          ?.addToBackStack(null)
          ?.commit()
      }

      Stage.CONFIRM_PIN -> {
        val pin = view.findViewById<VerifyPinDisplayView>(ViewIds.verifyPinDisplay).value
        if (firstPin == pin) {
          val prefs = Prefs.getInstance(context)
          prefs.securityPinCode = firstPin

          Toaster.showToast(
            R.string.security__pinCode__setupSuccess__message
          )

          // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, removing the
          // setup and confirm screens together.
          fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
          // On a mismatch the user retries the confirmation here, and the stored PIN stays
          // unchanged.
          view.postDelayed(PinMismatchTask(view), 200)
        }
      }

      Stage.ERASE_PIN -> {
        val prefs = Prefs.getInstance(context)
        val pin = view.findViewById<VerifyPinDisplayView>(ViewIds.verifyPinDisplay).value

        // Erasing requires the current PIN; a wrong entry leaves the stored PIN in place.
        if (prefs.securityPinCode != pin) {
          view.postDelayed(IncorrectPinTask(view), 200)
          return
        }

        Prefs.getInstance(context).securityPinCode = ""
        Toaster.showToast(
          R.string.security__pinCode__disableSuccess__message
        )
        fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
      }

      Stage.VERIFY_PIN -> {
        val prefs = Prefs.getInstance(context)
        val pin = view.findViewById<VerifyPinDisplayView>(ViewIds.verifyPinDisplay).value

        if (prefs.securityPinCode != pin) {
          view.postDelayed(
            VerifyIncorrectPinTask(view), 200
          )
          return
        }

        val activity = activity
        // Success is only reported when the host is a VerifyActivity.
        if (activity is VerifyActivity) activity.onVerified()
      }
    }
  }

  private val keyboardListener = object : VerifyPinKeyboardView.KeyboardListener {
    override fun onDigit(value: String) {
      val view = view ?: return

      view.findViewById<VerifyPinDisplayView>(ViewIds.verifyPinDisplay).addDigit(value)
      // Any new digit hides the previous error message.
      view.findViewById<FontTextView>(ViewIds.pinError).visibility = View.INVISIBLE

      // The digit that completes the display schedules the check 200 ms later on the same view.
      if (view.findViewById<VerifyPinDisplayView>(ViewIds.verifyPinDisplay).isComplete) {
        view.postDelayed({ handlePinEntry() }, 200)
      }
    }

    override fun onFingerprint() {
      val activity = activity
      if (activity is VerifyActivity) activity.showFingerprintDialog()
    }

    override fun onDelete() {
      val view = view ?: return

      view.findViewById<VerifyPinDisplayView>(ViewIds.verifyPinDisplay).deleteLast()
    }
  }
}
