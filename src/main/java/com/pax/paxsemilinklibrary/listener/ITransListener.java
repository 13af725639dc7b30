/*
 * Receives a transaction outcome: response text, or an integer error code.
 */
package com.pax.paxsemilinklibrary.listener;

public interface ITransListener {

    void onResponseSuccess(String response);

    void onResponseFailure(int errorCode);
}
