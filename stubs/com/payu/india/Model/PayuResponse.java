/* Stand-in for PayU's PayuResponse: the status of a web-service call and the stored cards it returned. */
package com.payu.india.Model;

import java.util.ArrayList;

public class PayuResponse {

    private PostData responseStatus;
    private ArrayList<StoredCard> storedCards;

    public boolean isResponseAvailable() {
        return responseStatus != null;
    }

    public PostData getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(PostData responseStatus) {
        this.responseStatus = responseStatus;
    }

    public boolean isStoredCardsAvailable() {
        return storedCards != null && !storedCards.isEmpty();
    }

    public ArrayList<StoredCard> getStoredCards() {
        return storedCards;
    }

    public void setStoredCards(ArrayList<StoredCard> storedCards) {
        this.storedCards = storedCards;
    }
}
