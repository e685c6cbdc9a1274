package com.velvivex.gaaiho.singleactivity;

public final class R {
    public static final class animator {	
    	public static final int                               zn_fakeactivity_close_enter = 2131034112;
    	public static final int                               zn_fakeactivity_close_exit = 2131034113;
    	public static final int                               zn_fakeactivity_open_enter = 2131034114;
    	public static final int                               zn_fakeactivity_open_exit = 2131034115;
    }
}
