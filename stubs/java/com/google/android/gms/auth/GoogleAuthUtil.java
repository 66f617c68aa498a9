/*
 * Stand-in for Google sign-in's token service (GoogleAuthUtil of play-services-base, which needs Google-signed Play
 * services on the device). The build leaves the served class out so that this one is the only one. An account on
 * the device gets the token its account manager holds for the scope; without one, the user is asked to choose the
 * account and grant it, as the real service asks for consent.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
        String token = AccountManager.get(context.getApplicationContext()).peekAuthToken(account, scope);
        if (token == null)
            throw new UserRecoverableAuthException("NeedPermission", AccountManager.newChooseAccountIntent(account,
                    null, new String[]{GOOGLE_ACCOUNT_TYPE}, false, null, scope, null, null));
        return token;
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context.getApplicationContext()).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
