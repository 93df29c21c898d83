package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing's ProductDetails: a catalogue product with its one-time offer ("inapp")
 * or its subscription offer ("subs", one monthly base plan).
 */
public final class ProductDetails {
    private final PlayStore.Product product;

    ProductDetails(PlayStore.Product product) {
        this.product = product;
    }

    public String getProductId() {
        return product.id;
    }

    public String getProductType() {
        return product.type;
    }

    public String getTitle() {
        return product.title;
    }

    /**
     * getName and getDescription both give the title in this stub, unlike Play Billing, where each
     * reads its own field of the product.
     */
    public String getName() {
        return product.title;
    }

    public String getDescription() {
        return product.title;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(product.type) ? new OneTimePurchaseOfferDetails(product) : null;
    }

    /**
     * Every subscription here has exactly one offer, a monthly base plan with one phase that
     * renews until cancelled; Play Billing lists the offers and pricing phases set up for the
     * product.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!BillingClient.ProductType.SUBS.equals(product.type)) {
            return null;
        }
        List<SubscriptionOfferDetails> offers = new ArrayList<>();
        offers.add(new SubscriptionOfferDetails(product));
        return offers;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + product.id + "', productType='" + product.type + "', title='"
                + product.title + "', price='" + product.formattedPrice + "'}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PlayStore.Product product;

        OneTimePurchaseOfferDetails(PlayStore.Product product) {
            this.product = product;
        }

        public String getFormattedPrice() {
            return product.formattedPrice;
        }

        public long getPriceAmountMicros() {
            return product.priceMicros;
        }

        public String getPriceCurrencyCode() {
            return product.currency;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final PlayStore.Product product;

        SubscriptionOfferDetails(PlayStore.Product product) {
            this.product = product;
        }

        public String getBasePlanId() {
            return product.id + "-monthly";
        }

        public String getOfferId() {
            return null;
        }

        /**
         * The token is built from the product and plan ids in this stub; Play Billing's is an
         * opaque string from Play.
         */
        public String getOfferToken() {
            return product.id + ":" + getBasePlanId();
        }

        public List<String> getOfferTags() {
            return Collections.emptyList();
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(new PricingPhase(product));
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> phases = new ArrayList<>();

        PricingPhases(PricingPhase phase) {
            phases.add(phase);
        }

        public List<PricingPhase> getPricingPhaseList() {
            return phases;
        }
    }

    public static final class PricingPhase {
        private final PlayStore.Product product;

        PricingPhase(PlayStore.Product product) {
            this.product = product;
        }

        public String getFormattedPrice() {
            return product.formattedPrice;
        }

        public long getPriceAmountMicros() {
            return product.priceMicros;
        }

        public String getPriceCurrencyCode() {
            return product.currency;
        }

        public String getBillingPeriod() {
            return "P1M";
        }

        public int getBillingCycleCount() {
            return 0;
        }

        /** 1: renews until cancelled. */
        public int getRecurrenceMode() {
            return 1;
        }
    }
}
