/*
 * An empty ViewModel that holds no state and defines no methods of its own.
 */
package net.drateto.tecnosisasyncpay.Fragments

import androidx.lifecycle.ViewModel

class TSFragmentDebugViewModel : ViewModel() {
}
