/*
 * Tests whether a host name resolves through DNS, either blocking or on a throwaway worker thread
 * that reports to the constructor's listener along with the caller's request code.
 */
package com.evbevik.common_digital_signature_sdk.internet;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InternetManager {

    public interface InternetManagerListener {
        void onCheckInternetConnection(boolean isConnected, int requestCode);
    }

    private InternetManagerListener mInternetManagerListener;

    public InternetManager(InternetManagerListener listener) {
        mInternetManagerListener = listener;
    }

    /**
     * Each call makes its own executor and shuts it down right after submitting; shutdown still
     * lets the submitted check finish, so the listener runs later on that worker thread, not the
     * caller's.
     */
    public void checkInternetConnection(String checkAddress, final int RequestCode) {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        try {
            executor.execute( () -> {
                boolean isConnected = checkInternetConnectionSynchronous(checkAddress);

                mInternetManagerListener.onCheckInternetConnection(isConnected, RequestCode);
            });
        }
        finally {
            executor.shutdown();
        }
    }

    public boolean checkInternetConnectionSynchronous(String checkAddress) {

        // Compruebo si estoy conectado a internet
        boolean respuesta = false;
        try {
            // Null or empty input falls back to a fixed default host.
            if (checkAddress==null || checkAddress.equals("")) {
                checkAddress = "www.google.com";
            }

            // True whenever the lookup returns without throwing; an unresolvable name ends in the
            // catch below and gives false.
            respuesta = !InetAddress.getByName(checkAddress).equals("");
        } catch (UnknownHostException e) {
            respuesta = false;
        }

        return  respuesta;

    }
}
