// Stand-in for the LINE SDK: the permissions a LINE login asks for, by their codes.
package com.linecorp.linesdk;

import java.util.ArrayList;
import java.util.List;

public final class Scope {
    public static final Scope PROFILE = new Scope("profile");
    public static final Scope OPENID_CONNECT = new Scope("openid");
    public static final Scope EMAIL = new Scope("email");
    private static final Scope[] ALL = {PROFILE, OPENID_CONNECT, EMAIL};

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The scopes named by the codes; an unknown code is an error. */
    public static List<Scope> convertToScopeList(List<String> codes) {
        List<Scope> scopes = new ArrayList<>();
        for (String code : codes) {
            Scope found = null;
            for (Scope scope : ALL) {
                if (scope.code.equals(code)) {
                    found = scope;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("unknown scope \"" + code + "\"");
            }
            scopes.add(found);
        }
        return scopes;
    }

    @Override
    public String toString() {
        return code;
    }
}
