/*
 * Exception carrying the fixed message "Device in roaming", with no cause attached.
 */
package com.evsatro.cloudikecontacts.core

class DeviceInRoamingException : Exception("Device in roaming")
