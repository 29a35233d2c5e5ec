/*
 * Runs the splash start-up check in a coroutine launched when the ViewModel is built. After a
 * two-second pause, the coroutine checks internet access and, if online, asks the signature
 * service whether this app version is valid. Both outcomes are gathered in one SplashState and
 * posted through a LiveData that the screen reads from getSplashStateNotifier. When offline, the
 * state is posted at once; when online, it is posted later from onVersionValidated, which the
 * service client calls on this object as its listener.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.evbevik.android_digital_signature_sdk.util.AndroidByteArrayToBase64TypeAdapter
import com.evbevik.common_digital_signature_sdk.internet.InternetManager
import com.evbevik.common_digital_signature_sdk.model.SignatureValidationInfo
import com.evbevik.common_digital_signature_sdk.rest.client.DigitalSignatureClient
import com.evbevik.common_digital_signature_sdk.service.ISignatureService
import com.evbevik.common_digital_signature_sdk.util.Constants
import com.evbevik.common_digital_signature_sdk.util.ServiceClient
import com.evbevik.common_digital_signature_sdk.validator.certificate.ICertificateValidator
import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.util.AndroidAppUtils
import java.security.cert.X509Certificate
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashScreenViewModel(application: Application) :
    AndroidViewModel(application), DigitalSignatureClient.RestSignatureListener {

    private lateinit var mServiceClient : ServiceClient
    /**
     * Created by the coroutine before the version request is made, so onVersionValidated can
     * change this same instance in place.
     */
    private lateinit var mSplashState: SplashState

    private val mContext: Context
    /**
     * Always written with postValue, because the writes come from background work rather than the
     * main thread.
     */
    private val mSplashStateNotifier = MutableLiveData<SplashState>()
    private val mSplashJob: Job

    init {
        mContext = getApplication<Application>().applicationContext

        // GlobalScope is not tied to this ViewModel, so the Job is kept to let onCleared cancel
        // the coroutine.
        mSplashJob = GlobalScope.launch {

            delay(2000)

            mServiceClient = ServiceClient(
                ServiceClient.ClientType.MOBILE,
                AndroidAppUtils.getVersionCode(mContext)
            )

            // Instancia de nuestro postulador de estado
            mSplashState = SplashState(false, false, "")
            // Verificamos primero que exista internet
            val isInternetAvailable = InternetManager(null).checkInternetConnectionSynchronous(null)
            mSplashState.isInternetAvailable = isInternetAvailable
            // When offline, the state is posted right away with isVersionValid still false and
            // errorMessage empty.
            if (isInternetAvailable) {
                // Loads the server certificate from assets; if the asset is missing or unreadable,
                // this throws and nothing is posted.
                val certificate : X509Certificate = AndroidAppUtils.loadCertificate("ssl_certificates/softel_ssl_certificate.crt", mContext)
                val digitalSignatureClient =
                    DigitalSignatureClient(mContext.getString(R.string.service_url),certificate, AndroidByteArrayToBase64TypeAdapter(),mServiceClient,this@SplashScreenViewModel)
                // The answer arrives in onVersionValidated, not as a return value, so the
                // coroutine ends here without posting.
                digitalSignatureClient.isVersionValid()
            }else{
                mSplashStateNotifier.postValue(mSplashState)
            }
        }
    }

    /**
     * Leaving the splash before the pause ends cancels the flow.
     */
    override fun onCleared() {
        mSplashJob.cancel()
    }

    fun getSplashStateNotifier(): LiveData<SplashState> {
        return mSplashStateNotifier
    }

    override fun onVersionValidated(
        validationResult: Boolean?,
        result: Constants.AsyncResult?,
        errorMessage: String?,
        debugError: String?
    ) {
        // On OK, only isVersionValid changes; on any other result, including null, only
        // errorMessage is set. Because of the !! operators, OK must come with a non-null
        // validationResult, and any other result with a non-null errorMessage. In both cases
        // isInternetAvailable is already true.
        if (result == Constants.AsyncResult.OK){
            mSplashState.isVersionValid = validationResult!!
        }else{
            mSplashState.errorMessage = errorMessage!!
        }
        mSplashStateNotifier.postValue(mSplashState)
    }

    override fun onCertificateValidated(
        certificateStatus: ICertificateValidator.CertificateStatus?,
        result: Constants.AsyncResult?,
        errorMessage: String?,
        debugError: String?
    ) {
        TODO("Not yet implemented")
    }

    override fun onFileSigned(
        signedFile: ByteArray?,
        format: ISignatureService.FileFormat?,
        result: Constants.AsyncResult?,
        errorMessage: String?,
        debugError: String?
    ) {
        TODO("Not yet implemented")
    }

    override fun onSignaturesValidated(
        validationResult: MutableList<SignatureValidationInfo>?,
        result: Constants.AsyncResult?,
        errorMessage: String?,
        debugError: String?
    ) {
        TODO("Not yet implemented")
    }
}
