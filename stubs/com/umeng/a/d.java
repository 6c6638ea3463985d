// Stand-in for the umeng analytics agent behind com.umeng.a.c: no analytics service is reached, so nothing is recorded.
package com.umeng.a;

import android.content.Context;

public class d {
    private static final d instance = new d();

    public static d a() {
        return instance;
    }

    /** Start with the given scenario. */
    public void a(Context context, c.a_2 scenario) {
    }

    /** A page resumed. */
    public void b(Context context) {
    }

    /** A page paused. */
    public void c(Context context) {
    }
}
