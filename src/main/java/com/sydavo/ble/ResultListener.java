/*
 * Callback for receiving parsed advertisements and finished session summaries.
 */
package com.sydavo.ble;

/**
 * @exclude
 */
interface ResultListener
{
    void onAdvertisement(AdvertisementData advertisementData);

    void onSummary(SessionSummary summary);
}
