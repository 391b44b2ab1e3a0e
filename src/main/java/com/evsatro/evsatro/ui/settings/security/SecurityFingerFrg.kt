/*
 * Screen with a single fingerprint button. Each click asks the hosting activity to show its
 * fingerprint dialog, but only when that activity is a VerifyActivity. The click subscription is
 * created with the view and disposed in onDestroyView.
 */
package com.evsatro.evsatro.ui.settings.security

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evsatro.evsatro.R.ViewIds
import com.jakewharton.rxbinding2.view.RxView
import com.vestel.cloud.R
import io.reactivex.disposables.CompositeDisposable

class SecurityFingerFrg : SecurityBaseFrg() {

  companion object FingerFrgFactory {
    fun newInstance() = SecurityFingerFrg().apply {
      val args = Bundle()
      arguments = args
    }
  }

  private var disposables: CompositeDisposable? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.fragment_security_finger, container, false)

    // A new container is made for each view, because a disposed CompositeDisposable immediately
    // disposes anything added to it later.
    disposables = CompositeDisposable()

    disposables?.add(
      RxView.clicks(view.findViewById(ViewIds.fingerprintButton))
        .subscribe {
          finishVerification()
        }
    )

    return view
  }

  override fun onDestroyView() {
    disposables?.dispose()
    super.onDestroyView()
  }

  private fun finishVerification() {
    val activity = activity
    // With any other host activity the click does nothing.
    if (activity is VerifyActivity) activity.showFingerprintDialog()
  }
}
