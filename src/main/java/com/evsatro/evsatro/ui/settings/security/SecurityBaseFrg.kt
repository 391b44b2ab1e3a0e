/*
 * Common parent of the security fragments; adds no members to BaseFragment.
 */
package com.evsatro.evsatro.ui.settings.security

import com.evsatro.evsatro.ui.BaseFragment

open class SecurityBaseFrg : BaseFragment()
