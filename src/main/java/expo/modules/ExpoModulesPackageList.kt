/*
 * Feeds the host its module classes in this order; each needs a no-argument constructor, and the
 * host keys it by its definition's name.
 */
package expo.modules

import expo.modules.kotlin.modules.Module
import expo.modules.pcmstream.PcmStreamModule
import expo.modules.pnsauth.PnsAuthModule
import expo.modules.simphone.SimPhoneModule

/**
 * The app's Expo modules, as Expo's autolinking lists them; the host creates each one.
 */
object ExpoModulesPackageList {
  fun getModulesList(): List<Class<out Module>> =
    listOf(PcmStreamModule::class.java, SimPhoneModule::class.java, PnsAuthModule::class.java)
}
