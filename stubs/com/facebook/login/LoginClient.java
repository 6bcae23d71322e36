/*
 * Stand-in for the Facebook SDK's LoginClient (com.facebook.login.LoginClient), with the member
 * names the app's code uses.
 */
package com.facebook.login;

import java.util.Set;

public class LoginClient {

    private LoginClient() {
    }

    /** getLoginRequestCode */
    public static int a() {
        return com.facebook.c.f.b_2.Login.a();
    }

    public static class Request {
        /** loginBehavior */
        public final String a;
        /** permissions */
        public final Set<String> b;
        /** defaultAudience */
        public final String c_3;
        /** applicationId */
        public final String d;
        /** authId */
        public final String e;
        /** isRerequest */
        public boolean f;

        public Request(String loginBehavior, Set<String> permissions, String defaultAudience,
                String applicationId, String authId) {
            this.a = loginBehavior;
            this.b = permissions;
            this.c_3 = defaultAudience;
            this.d = applicationId;
            this.e = authId;
        }
    }

    public static class Result {

        private Result() {
        }

        /** Code */
        public enum a_2 {
            ERROR
        }
    }
}
