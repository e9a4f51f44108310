package com.belsavik.mobilebenefits.request;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

/**
 * A request's answer: data read into the requested class, and the same answer read as the
 * server's status and message.
 */
public class DataResult<T> {
    public T data;
    public ConsumerLoginResult response;
    private boolean successful = true;

    public void markUnsuccessful() {
        successful = false;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
