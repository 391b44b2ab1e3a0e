/*
 * IOException subclass with the fixed message "Device in roaming", so IOException handlers catch
 * it.
 */
package com.evsatro.cloudikephotos.core

import java.io.IOException

class DeviceInRoamingException : IOException("Device in roaming")
