/*
 * Process-wide S3 access through a singleton. On first use it builds one S3 client and one
 * TransferUtility from the application context held by StartApp, with credentials from a Cognito
 * identity pool. Downloads and uploads run through TransferUtility and report only completion or
 * failure to an optional Listener; progress is ignored. Deletion calls the client directly and
 * synchronously. Because setup runs in the object's init, StartApp.INSTANCE must be set before any
 * member of this object is touched.
 */
package com.galbetra.familyorganizer.utils

import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AnonymousAWSCredentials
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.galbetra.familyorganizer.StartApp
import timber.log.Timber
import java.io.File

object S3ClientUtil {
    private val s3Client: AmazonS3Client
    private val transferUtility: TransferUtility

    init {
        val context = StartApp.INSTANCE.applicationContext
        // The provider caches identity-pool credentials; the pool and the S3 client both use
        // US_EAST_1.
        // The system property familyorganizer.awsUrl, where set, takes the place of AWS's
        // endpoints: the Cognito identity service and S3, addressed path-style.
        val endpoint = System.getProperty("familyorganizer.awsUrl")
        val provider = if (endpoint == null) CognitoCachingCredentialsProvider(
            context,
            "us-east-1:COGNITO_IDENTITY_POOL_ID",
            Regions.US_EAST_1
        ) else CognitoCachingCredentialsProvider(
            context, null, "us-east-1:COGNITO_IDENTITY_POOL_ID", null, null,
            AmazonCognitoIdentityClient(AnonymousAWSCredentials(), ClientConfiguration()).apply {
                setRegion(Region.getRegion(Regions.US_EAST_1))
                setEndpoint(endpoint)
            }, null
        )
        s3Client = AmazonS3Client(provider, Region.getRegion(Regions.US_EAST_1))
        if (endpoint != null) {
            s3Client.setEndpoint(endpoint)
            // With path-style access the bucket name goes in the URL path rather than becoming a
            // subdomain of the custom endpoint.
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
        }
        transferUtility = TransferUtility(s3Client, context)
        // The returned instance is discarded; the call is made for its side effect of setting up
        // the network-loss handler that TransferUtility uses.
        TransferNetworkLossHandler.getInstance(StartApp.INSTANCE.applicationContext)
    }

    /**
     * Downloads a file from a given [bucket] with the given [key] to the [file] given
     */
    @JvmOverloads
    fun download(file: File, bucket: String, key: String, listener: Listener? = null) {
        // Only COMPLETED triggers onComplete. Other states, including FAILED and CANCELED, are
        // ignored here, and failures reach the listener only through onError.
        transferUtility.download(bucket, key, file, object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState?) {
                if (TransferState.COMPLETED == state) {
                    listener?.onComplete()
                }
            }

            override fun onError(id: Int, ex: Exception?) {
                ex?.let { Timber.e(it) }
                listener?.onFailure()
            }

            // Progress is dropped because Listener has no progress callback.
            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) { }
        })
    }

    /**
     * Upload a [file] to the [bucket] at the given [key].
     */
    @JvmOverloads
    fun upload(file: File, bucket: String, key: String, listener: Listener? = null) {
        // Uses the same callback mapping as download; with a null listener the upload still runs
        // and errors are only logged.
        transferUtility.upload(bucket, key, file).setTransferListener(object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState?) {
                if (TransferState.COMPLETED == state) {
                    listener?.onComplete()
                }
            }

            override fun onError(id: Int, ex: Exception?) {
                ex?.let { Timber.e(it) }
                listener?.onFailure()
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) { }
        })
    }

    /**
     * Deletes a file from bucket [bucket] with the given [key]
     */
    fun delete(bucket: String, key: String) {
        try {
            // This is a blocking network request on the calling thread, so on Android it must not
            // be called from the main thread.
            s3Client.deleteObject(bucket, key)
        } catch (e: Exception) {
            Timber.e(e)
            // The exception is rethrown after logging, so callers still see the failure.
            throw e
        }
    }

    /**
     * Download/Upload completion callbacks.
     */
    interface Listener {
        /**
         * Called when the transfer reaches COMPLETED; onFailure is called for each error the
         * transfer reports.
         */
        fun onComplete()
        fun onFailure()
    }
}
