package com.jalvirel.base;

/**
 * A Wi-Fi Direct group. Forming one needs a device, so it stays a type only.
 */
public interface IWfP2pGroup {
}
