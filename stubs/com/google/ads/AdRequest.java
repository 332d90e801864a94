/*
 * Stand-in for the ad service's request (com.google.ads.AdRequest): AdView.loadAd takes it and
 * loads nothing.
 */
package com.google.ads;

public class AdRequest {
}
