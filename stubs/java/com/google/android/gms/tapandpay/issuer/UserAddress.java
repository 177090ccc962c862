/*
 * Stand-in for the TapAndPay SDK's user address (the SDK is not served to this build): the
 * address a pushed card is provisioned with, made by its Builder.
 */
package com.google.android.gms.tapandpay.issuer;

/**
 * Holds the eight fields of an address (name, two address lines, locality, administrative area,
 * country code, postal code, phone number), set only through the nested builder's chained setters.
 */
public final class UserAddress {
    String name;
    String address1;
    String address2;
    String locality;
    String administrativeArea;
    String countryCode;
    String postalCode;
    String phoneNumber;

    private UserAddress() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final UserAddress address = new UserAddress();

        private Builder() {
        }

        public Builder setName(String name) { address.name = name; return this; }
        public Builder setAddress1(String address1) { address.address1 = address1; return this; }
        public Builder setAddress2(String address2) { address.address2 = address2; return this; }
        public Builder setLocality(String locality) { address.locality = locality; return this; }
        public Builder setAdministrativeArea(String administrativeArea) { address.administrativeArea = administrativeArea; return this; }
        public Builder setCountryCode(String countryCode) { address.countryCode = countryCode; return this; }
        public Builder setPostalCode(String postalCode) { address.postalCode = postalCode; return this; }
        public Builder setPhoneNumber(String phoneNumber) { address.phoneNumber = phoneNumber; return this; }

        public UserAddress build() {
            return address;
        }
    }
}
