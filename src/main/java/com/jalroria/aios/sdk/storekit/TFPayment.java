package com.jalroria.aios.sdk.storekit;

/**
 * A purchase request: a quantity of one product.
 */
public class TFPayment {
    private int quantity;
    private TFProduct product;

    /**
     * Nothing is checked here: a zero or negative quantity and a null product are kept as given.
     */
    public TFPayment(int quantity, TFProduct product) {
        this.quantity = quantity;
        this.product = product;
    }

    public TFProduct getProduct() {
        return product;
    }
}
