/*
 * Lists the purchasable Amazon SKUs, here a single subscription entry whose marketplace is null.
 * fromSku maps the SKU text from a receipt back to the enum constant, and the IAP manager uses it
 * to decide whether a receipt can be granted.
 */
package com.melrevia.biblereadinglibrary.model;

public enum AmazonSku {
    Amazon_SUBS("com.example.amazon.reflections.subs", null);

    private final String sku;
    private final String availableMarkpetplace;

    public String getSku() {
        return sku;
    }

    public String getAvailableMarketplace() {
        return availableMarkpetplace;
    }

    private AmazonSku(final String sku, String availableMarkpetplace) {
        this.sku = sku;
        this.availableMarkpetplace = availableMarkpetplace;
    }

    /**
     * Find the AmazonSku from the SKU text.
     *
     * @return the AmazonSku found, else null if there is no match.
     */
    public static AmazonSku fromSku(final String sku, String marketplace) {
        // The match is exact and case-sensitive, the marketplace argument is never consulted, and
        // a null sku gives null.
        return (Amazon_SUBS.getSku().equals(sku)) ? Amazon_SUBS : null;
    }
}
