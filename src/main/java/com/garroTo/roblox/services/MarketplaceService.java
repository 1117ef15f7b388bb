/*
 * Answers product-info queries from the shared RobloxAssetCache, returning cached metadata or a
 * generated record.
 */
package com.garroTo.roblox.services;

import com.garroTo.roblox.instance.Instance;

public class MarketplaceService extends Instance {
    public MarketplaceService() { super("MarketplaceService"); this.name = "MarketplaceService"; }
    public AssetInfo getProductInfo(long assetId) {
        if (assetId <= 0) return null;
        try {
            AssetInfo cached = RobloxAssetCache.getInstance().getCachedAssetInfo(assetId);
            if (cached != null) return cached;
            // On a cache miss the id is handed to resolveAssetInfo and a record named "Audio <id>"
            // is returned; any exception yields "Asset <id>" instead.
            RobloxAssetCache.getInstance().resolveAssetInfo(assetId);
            return new AssetInfo(assetId, "Audio " + assetId, "", 0, "");
        } catch (Exception ignored) { return new AssetInfo(assetId, "Asset " + assetId, "", 0, ""); }
    }
}
