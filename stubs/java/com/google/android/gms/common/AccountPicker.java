// Stand-in for Google Play services: the account chooser screen (its answer carries KEY_ACCOUNT_NAME).
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class AccountPicker {
    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
                                                String[] allowableAccountTypes, boolean alwaysPromptForAccount,
                                                String descriptionOverrideText, String addAccountAuthTokenType,
                                                String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        // Ignores all arguments but selectedAccount and the first account type, unlike the Play
        // services picker.
        return new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT")
                .setPackage("com.google.android.gms")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, allowableAccountTypes == null ? null : allowableAccountTypes[0])
                .putExtra("selectedAccount", selectedAccount);
    }
}
