package net.drateto.tecnosisasyncpay.Objects

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

class ContextUtils(base: Context) :
    ContextWrapper(base) {
    companion object {
        /**
         * Changes the process-wide default LocaleList as well as returning the wrapped context, so
         * other code that reads the default sees the new locale.
         */
        fun updateLocale(c: Context, localeToSwitchTo: Locale): ContextWrapper {
            val context: Context

            val resources = c.resources
            // The configuration read from resources is changed in place before it is copied into
            // the new context.
            val configuration: Configuration = resources.configuration


            // Set new LocaleList to default so it will be our new Locale.
            val localeList = LocaleList(localeToSwitchTo)
            LocaleList.setDefault(localeList)

            // Set our new LocaleList to our configuration so we get our Context based on our new LocaleList.
            configuration.locales = localeList

            context = c.createConfigurationContext(configuration)

            return ContextUtils(context)
        }
    }
}
