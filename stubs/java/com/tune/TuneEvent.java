// Stand-in for the com.tune attribution SDK (not on any registry here): one event to measure,
// filled by its fluent setters.
package com.tune;

public class TuneEvent {
    final String name;
    Double revenue;
    String currencyCode;
    String advertiserRefId;
    String attribute1;
    String attribute2;

    public TuneEvent(String name) {
        this.name = name;
    }

    public TuneEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public TuneEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public TuneEvent withAdvertiserRefId(String advertiserRefId) {
        this.advertiserRefId = advertiserRefId;
        return this;
    }

    public TuneEvent withAttribute1(String value) {
        attribute1 = value;
        return this;
    }

    public TuneEvent withAttribute2(String value) {
        attribute2 = value;
        return this;
    }
}
