/*
 * Stand-in for the FairBid SDK's network adapter base (an ad service, served by no registry):
 * the members the adapters override or read, and the adapters in use by class.
 */
package com.fyber.fairbid.mediation.abstr;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.Network;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NetworkAdapter {
    public static final Map<Class<?>, NetworkAdapter> i = new HashMap<>();

    public abstract Network getNetwork();

    public boolean areCredentialsAvailable() { return true; }

    public List<String> getActivities() { return new ArrayList<>(); }

    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() { return EnumSet.noneOf(Constants.AdType.class); }

    public List<String> getCredentialsInfo() { return new ArrayList<>(); }

    public int getIconResource() { return 0; }

    public String getMarketingVersion() { return "0"; }

    public String getMinimumSupportedVersion() { return "0"; }

    public List<String> getPermissions() { return new ArrayList<>(); }

    public boolean isOnBoard() { return true; }

    public void muteAdsOnStart(boolean mute) {}

    public void onInit() {}

    public void onStart() {}

    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions options) { return new SettableFuture<>(); }

    public void setGdprConsent(int consent) {}
}
