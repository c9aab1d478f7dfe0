/*
 * Stand-in for the Amazon Appstore SDK, which no machine here has: only the members that the app
 * calls. See PurchasingService.
 */
package com.amazon.device.iap.model;

public class PurchaseResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        ALREADY_PURCHASED,
        NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /** The new receipt; null unless SUCCESSFUL. */
    public Receipt getReceipt() {
        return receipt;
    }
}
