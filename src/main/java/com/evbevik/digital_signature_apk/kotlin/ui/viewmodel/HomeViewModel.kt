/*
 * Exposes a greeting as read-only LiveData; text stays null until the ordinary method
 * HomeViewModel() is called, which creates the LiveData and sets its value.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {
    private var mText: MutableLiveData<String>? = null

    fun HomeViewModel() {
        mText = MutableLiveData()
        mText!!.value = "This is home fragment"
    }

    val text: LiveData<String>?
        get() = mText
}
