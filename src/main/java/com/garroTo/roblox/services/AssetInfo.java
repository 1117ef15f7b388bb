/*
 * Immutable asset metadata: id, name, description, type id and creator name.
 */
package com.garroTo.roblox.services;

public record AssetInfo(long assetId, String name, String description, int assetTypeId, String creatorName) {}
