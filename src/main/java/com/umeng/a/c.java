/*
 * Static entry points that forward a Context and a policy value to the singleton from d.a(); a_2
 * maps each policy to an int code.
 */
package com.umeng.a;

import android.content.Context;

import com.umeng.commonsdk.statistics.common.MLog;

public class c {

	public static void a(Context context, a_2 policy) {
		d.a().a(context,policy);
	}


	public static void b(Context context) {
		// A null context is logged and dropped instead of reaching d.
		if (context == null) {
			MLog.e("unexpected null context in onResume");
			return;
		}

		d.a().b(context);
	}

	public static void a(Context context) {
		d.a().c(context);
	}

	public static enum a_2 {
		E_UM_NORMAL(0), 
		E_UM_GAME(1), 
		E_DUM_NORMAL(160), 
		E_DUM_GAME(161);

		private int e;
		private a_2(int value) {
			this.e = value;
		}
		
		public int a() {
			return this.e;
		}
	}
}
