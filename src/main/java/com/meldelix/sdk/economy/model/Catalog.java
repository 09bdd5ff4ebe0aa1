package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EqualsUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The catalog: categories, campaigns, experiments, and the items, originals and the player's
 * overrides of them. getAllItems() holds all of them; getItems() those the player sees.
 */
public class Catalog implements Cloneable {
    /**
     * Every method that reads or changes these lists holds the catalog's lock, either directly or
     * through getItems.
     */
    private final List<Category> mCategories = new ArrayList<Category>();
    private final List<Campaign> mCampaigns = new ArrayList<Campaign>();
    private final List<Item> mItems = new ArrayList<Item>();
    private final List<Experiment> mExperiments = new ArrayList<Experiment>();

    /**
     * Reads the server's catalog ("categories", "campaigns", "experiments", "original_items",
     * "override_items"); null gives an empty catalog.
     */
    public Catalog(JSONObject json) {
        if (json != null) {
            JSONArray categories = json.optJSONArray("categories");
            // Entries that are not JSON objects are skipped, here and in addItems.
            for (int i = 0; categories != null && i < categories.length(); i++) {
                if (categories.optJSONObject(i) != null) mCategories.add(Category.fromJson(categories.optJSONObject(i)));
            }
            JSONArray campaigns = json.optJSONArray("campaigns");
            for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
                if (campaigns.optJSONObject(i) != null) mCampaigns.add(Campaign.fromJson(campaigns.optJSONObject(i)));
            }
            JSONArray experiments = json.optJSONArray("experiments");
            for (int i = 0; experiments != null && i < experiments.length(); i++) {
                if (experiments.optJSONObject(i) != null) mExperiments.add(Experiment.fromJson(experiments.optJSONObject(i)));
            }
            // Originals are added before overrides, so in getItems a code and variant keeps the
            // position of its original.
            addItems(json.optJSONArray("original_items"), true);
            addItems(json.optJSONArray("override_items"), false);
        }
    }

    /**
     * Copies the elements into this catalog's own lists; the element objects themselves are
     * shared.
     */
    public Catalog(List<Category> categories, List<Campaign> campaigns, List<Item> items, List<Experiment> experiments) {
        mCategories.addAll(categories);
        mCampaigns.addAll(campaigns);
        mItems.addAll(items);
        mExperiments.addAll(experiments);
    }

    private void addItems(JSONArray items, boolean original) {
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.optJSONObject(i) != null) {
                mItems.add(Item.fromJson(items.optJSONObject(i), original));
            }
        }
    }

    /**
     * @return every item: originals, overrides and deleted overrides
     */
    public synchronized List<Item> getAllItems() {
        return new ArrayList<Item>(mItems);
    }

    /**
     * @return the items the player sees: per code and variant the override when there is one,
     *         else the original; deleted ones are left out
     */
    public synchronized List<Item> getItems() {
        // The key is code|variant, and a null variant gives e.g. "sword|null". An override always
        // takes the key, while an original takes it only when the key is free, so the override
        // wins in any order. Of several overrides the last wins. LinkedHashMap keeps each key's
        // first position.
        Map<String, Item> visible = new LinkedHashMap<String, Item>();
        for (Item item : mItems) {
            String key = item.getCode() + "|" + item.getVariantCode();
            if (!item.isOriginal() || !visible.containsKey(key)) {
                visible.put(key, item);
            }
        }
        List<Item> items = new ArrayList<Item>();
        for (Item item : visible.values()) {
            // Deleted is checked after the choice, so a deleted override hides its original
            // instead of letting it through.
            if (!item.isDeleted()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Returns the first visible item with the code, whatever its variant.
     */
    public Item getItemByCode(String code) {
        for (Item item : getItems()) {
            if (EqualsUtils.areEqual(item.getCode(), code)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first visible item with the SKU, whatever its variant.
     */
    public Item getItemBySku(String sku) {
        for (Item item : getItems()) {
            if (EqualsUtils.areEqual(item.getSku(), sku)) {
                return item;
            }
        }
        return null;
    }

    /**
     * @return the item with the SKU and variant; with a null variant, the first with the SKU
     */
    public Item getItemBySkuAndVariantCode(String sku, String variantCode) {
        if (variantCode == null) {
            return getItemBySku(sku);
        }
        for (Item item : getItems()) {
            if (EqualsUtils.areEqual(item.getSku(), sku) && variantCode.equals(item.getVariantCode())) {
                return item;
            }
        }
        return null;
    }

    public synchronized List<Category> getCategories() {
        return new ArrayList<Category>(mCategories);
    }

    public synchronized List<Campaign> getCampaigns() {
        return new ArrayList<Campaign>(mCampaigns);
    }

    public synchronized List<Experiment> getExperiments() {
        return new ArrayList<Experiment>(mExperiments);
    }

    /**
     * Merges a catalog update from the server: what it names replaces what this catalog holds
     * under the same code (items: code, variant and original), the rest is kept.
     */
    public synchronized void updateCatalog(JSONObject json) {
        // The update is parsed on its own first, so a null update changes nothing.
        Catalog update = new Catalog(json);
        for (Category category : update.mCategories) {
            // Walks backwards so that removing at i does not shift the entries still to be
            // checked. A replaced entry moves to the end of the list.
            for (int i = mCategories.size() - 1; i >= 0; i--) {
                if (EqualsUtils.areEqual(mCategories.get(i).getCode(), category.getCode())) mCategories.remove(i);
            }
            mCategories.add(category);
        }
        for (Campaign campaign : update.mCampaigns) {
            for (int i = mCampaigns.size() - 1; i >= 0; i--) {
                if (EqualsUtils.areEqual(mCampaigns.get(i).getCode(), campaign.getCode())) mCampaigns.remove(i);
            }
            mCampaigns.add(campaign);
        }
        for (Experiment experiment : update.mExperiments) {
            for (int i = mExperiments.size() - 1; i >= 0; i--) {
                if (EqualsUtils.areEqual(mExperiments.get(i).getName(), experiment.getName())) mExperiments.remove(i);
            }
            mExperiments.add(experiment);
        }
        for (Item item : update.mItems) {
            for (int i = mItems.size() - 1; i >= 0; i--) {
                // Items match on code, variant and original flag, so updating an override keeps
                // its original, and the reverse.
                if (mItems.get(i).getUniqueIdentifier().equals(item.getUniqueIdentifier())) mItems.remove(i);
            }
            mItems.add(item);
        }
    }

    public synchronized void clear() {
        mCategories.clear();
        mCampaigns.clear();
        mItems.clear();
        mExperiments.clear();
    }

    /**
     * @return a catalog with the same content (its lists are its own)
     */
    @Override
    public synchronized Catalog clone() {
        return new Catalog(mCategories, mCampaigns, mItems, mExperiments);
    }
}
