/*
 * Turns a stored language preference code into a Locale and applies it in one of three ways: as a
 * new configuration context, by updating existing Resources in place, or as a bare Configuration.
 * Every path resolves the code through getLocaleFromPrefCode. For OPTION_PHONE_LANGUAGE, that
 * method uses the device language when it is in supportedLocales and Spanish otherwise.
 * getLocalizedContext and applyLocalizedContext always set the default Locale, but only build a
 * new configuration when the locale string differs. getLocalizedConfiguration(locale) also
 * replaces the default LocaleList, so these calls affect the whole process.
 */
package net.drateto.tecnosisasyncpay.Objects

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import androidx.core.os.ConfigurationCompat
import java.util.Locale

class LocaleUtil {
    companion object {
        /**
         * The context returned is a configuration context for the desired locale when it differs
         * from the base locale, and baseContext otherwise. The Locale default is also updated.
         */
        fun getLocalizedContext(baseContext: Context, prefLocaleCode: String): Context? {
            val desiredLocal = getLocaleFromPrefCode(prefLocaleCode)
            val baseConfiguration: Configuration = baseContext.resources.configuration
            val baseLocale: Locale = getLocaleFromConfiguration(baseConfiguration)
            Locale.setDefault(desiredLocal)
            // Full locale strings are compared ignoring case. A current en_US against a desired en
            // differs, so a new context is built even though the language matches.
            if (!baseLocale.toString().equals(desiredLocal.toString(), ignoreCase = true)) {
                // The configuration is built from desiredLocal.
                val configuration: Configuration = getLocalizedConfiguration(desiredLocal)
                return baseContext.createConfigurationContext(configuration)
            }
            return baseContext
        }

        fun getLocalizedConfiguration(prefLocaleCode: String): Configuration {
            return getLocalizedConfiguration(getLocaleFromPrefCode(prefLocaleCode))
        }

        /**
         * Updates the resources in place with a configuration built from desiredLocal.
         */
        fun applyLocalizedContext(baseContext: Context, prefLocaleCode: String) {
            val desiredLocal = getLocaleFromPrefCode(prefLocaleCode)
            val baseConfiguration: Configuration = baseContext.resources.configuration
            val baseLocale: Locale = getLocaleFromConfiguration(baseConfiguration)
            Locale.setDefault(desiredLocal)
            // When the strings match, the resources are left as they are and only the default
            // Locale was changed.
            if (!baseLocale.toString().equals(desiredLocal.toString(), ignoreCase = true)) {
                val configuration: Configuration = getLocalizedConfiguration(desiredLocal)
                baseContext.resources.updateConfiguration(
                    configuration,
                    baseContext.resources.displayMetrics
                )
            }
        }

        private fun getLocaleFromConfiguration(configuration: Configuration): Locale {
            // Takes the first, highest-priority locale from the configuration's list.
            return configuration.locales.get(0)!!
        }

        fun getLocalizedResources(resources: Resources, prefLocaleCode: String): Resources? {
            val desiredLocal = getLocaleFromPrefCode(prefLocaleCode)
            val configuration: Configuration = resources.configuration
            // Mutates the configuration held by these resources and pushes it back, so every user
            // of this Resources instance sees the new locale; the same instance is returned.
            configuration.locale = desiredLocal
            configuration.setLayoutDirection(desiredLocal)
            resources.updateConfiguration(configuration, resources.displayMetrics)
            return resources
        }

        fun getLocaleFromPrefCode(prefLocaleCode: String): Locale {
            var prefLocaleCode: String? = prefLocaleCode
            // Example: sys_def on a phone set to French gives fr, which is not in the list, so the
            // result is Locale("es"); a phone set to bn gives Locale("bn"). Any other code goes
            // straight to Locale.
            if (prefLocaleCode == OPTION_PHONE_LANGUAGE) {
                var phoneLocale = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0)
                    ?.language
                if (!supportedLocales.contains(phoneLocale)) {
                    // if our app doesn't support the phone's language, we default to Spanish
                    phoneLocale = "es"
                }
                prefLocaleCode = phoneLocale
            }
            return Locale(prefLocaleCode)
        }

        fun getLocalizedConfiguration(locale: Locale): Configuration {
            val configuration = Configuration()
            configuration.setLayoutDirection(locale)
            configuration.setLocale(locale)
            val localeList: LocaleList
            localeList = LocaleList(locale)
            // Replaces the process default LocaleList as a side effect, even for callers that only
            // want the returned Configuration.
            LocaleList.setDefault(localeList)
            configuration.locales = localeList
            return configuration
        }

        fun getSupportedLocales(): List<String> {
            return supportedLocales
        }

        private val supportedLocales: List<String> = listOf(
            "en",
            "bn"
        )

        // If the app does not support the phone language, Spanish is used as default language.
        const val OPTION_PHONE_LANGUAGE: String = "sys_def"
    }
}
