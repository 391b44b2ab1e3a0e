/*
 * Security options screen with two rows. One row opens the PIN screen in setup or erase mode. The
 * other toggles the stored fingerprint flag. Both switches only mirror Prefs: refreshSwitches
 * rewrites them from securityPinCode and isFingerprintEnabled on resume and after each toggle.
 * Fingerprint support is probed through FingerprintManager, and the fingerprint row only reacts to
 * clicks when hardware is detected.
 */
package com.evsatro.evsatro.ui.settings.security

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import com.evsatro.evsatro.R.ViewIds
import com.evsatro.evsatro.tool.Toaster
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.evsatro.work.Prefs
import com.jakewharton.rxbinding2.view.RxView
import com.vestel.cloud.R
import io.reactivex.disposables.CompositeDisposable

class SecurityOptionsFrg : SecurityBaseFrg() {

  companion object OptionsFrgFactory

  private var disposables: CompositeDisposable? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.fragment_security_options, container, false)

    disposables = CompositeDisposable()

    disposables?.add(
      RxView.clicks(view.findViewById<LinearLayoutCompat>(ViewIds.usePin))
        .subscribe {
          openPinSettings()
        }
    )

    // With detected hardware, a click handler is attached and the subtitle is hidden. Otherwise
    // the title is greyed and the switch disabled, and no handler is attached, so clicks do
    // nothing.
    if (isFingerprintAvailable()) {
      disposables?.add(
        RxView.clicks(view.findViewById<LinearLayoutCompat>(ViewIds.useFinger))
          .subscribe {
            toggleFingerprint()
          }
      )
      val subtitleView: FontTextView = view.findViewById(ViewIds.useFingerSubtitle)
      subtitleView.visibility = View.GONE
    } else {
      val textView: FontTextView = view.findViewById(ViewIds.useFingerTitle)
      val colour = Toaster.getColor(R.color.security_optionDisabled)
      textView.setTextColor(colour)
      val switchView: SwitchCompat = view.findViewById(ViewIds.useFingerSwitch)
      switchView.isEnabled = false
    }

    return view
  }

  override fun onDestroyView() {
    disposables?.dispose()
    super.onDestroyView()
  }

  override fun onResume() {
    super.onResume()
    // Clears the flag whenever no fingerprint is enrolled, including when hardware is missing,
    // since hasEnrolledFingerprint then returns false; the switches are refreshed after this
    // correction.
    if (!hasEnrolledFingerprint()) {
      Prefs.getInstance(activity).isFingerprintEnabled = false
    }
    refreshSwitches()
  }

  private fun refreshSwitches() {
    val view = view ?: return
    val prefs = Prefs.getInstance(activity)
    // A blank stored PIN means no PIN; erasing stores an empty string, which turns this switch
    // off.
    view.findViewById<SwitchCompat>(ViewIds.usePinSwitch).isChecked =
      prefs.securityPinCode.isNotBlank()
    view.findViewById<SwitchCompat>(ViewIds.useFingerSwitch).isChecked =
      prefs.isFingerprintEnabled
  }

  private fun openPinSettings() {
    val view = view ?: return

    // The switch state picks the mode: checked opens ERASE_PIN, unchecked opens SETUP_PIN.
    val fragment = if (view.findViewById<SwitchCompat>(ViewIds.usePinSwitch).isChecked) {
      SecurityPinFrg.create(SecurityPinFrg.Stage.ERASE_PIN)
    } else {
      SecurityPinFrg.create(SecurityPinFrg.Stage.SETUP_PIN)
    }
    // Added to the back stack; the PIN screens pop the whole stack on success.
    fragmentManager?.beginTransaction()
      ?.replace(R.id.securityContent, fragment)
      ?.addToBackStack(null)
      ?.commit()
  }

  private fun toggleFingerprint() {
    val prefs = Prefs.getInstance(context)
    if (prefs.isFingerprintEnabled) {
      prefs.isFingerprintEnabled = false
    } else {
      // Enabling requires at least one enrolled fingerprint. If the service is null, neither
      // branch runs and the flag stays false.
      val fingerprintManager = requireContext().getSystemService(
        Context.FINGERPRINT_SERVICE
      ) as FingerprintManager?

      if (fingerprintManager != null && !fingerprintManager.hasEnrolledFingerprints()) {
        Toaster.showMessage(
          R.string.security__error__noFingerprintsEnrolled,
          Toast.LENGTH_LONG
        )
        prefs.isFingerprintEnabled = false
      } else if (fingerprintManager != null) prefs.isFingerprintEnabled = true
    }
    refreshSwitches()
  }

  /**
   * FingerprintManager exists from API 23 (M), so older versions report false; a null service also
   * yields false.
   */
  private fun isFingerprintAvailable() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    val fingerprintManager = requireContext().getSystemService(
      Context.FINGERPRINT_SERVICE
    ) as FingerprintManager?

    fingerprintManager?.isHardwareDetected ?: false
  } else {
    false
  }

  private fun hasEnrolledFingerprint() = if (isFingerprintAvailable()) {
    val fingerprintManager = requireContext().getSystemService(
      Context.FINGERPRINT_SERVICE
    ) as FingerprintManager?

    fingerprintManager?.hasEnrolledFingerprints() ?: false
  } else {
    false
  }
}
