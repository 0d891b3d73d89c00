/*
 * Account reply of api/account, also nested in ResSignup. Gson fills the private fields from the
 * JSON, and callers only read them through the getters.
 */
package com.garnelix.models.responses;

import java.util.ArrayList;
import java.util.List;

public class ResAccount {
    private String accountId;
    private String email;
    private String phone;
    /**
     * Null when the reply has no subscriptions key, since Gson leaves absent fields unset.
     */
    private List<Subscriptions> subscriptions;
    private ArrayList<String> licenses;

    public String getAccountId() {
        return accountId;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public List<Subscriptions> getSubscriptions() {
        return subscriptions;
    }

    public ArrayList<String> getLicenses() {
        return licenses;
    }
}
