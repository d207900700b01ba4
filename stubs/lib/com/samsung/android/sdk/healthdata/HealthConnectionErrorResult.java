package com.samsung.android.sdk.healthdata;

/**
 * Stands in for the Samsung Health SDK's HealthConnectionErrorResult, why a store could not connect. The stand-in
 * store always connects, so none is made; the type is there for HealthDataStore.ConnectionListener.
 */
public class HealthConnectionErrorResult {
}
