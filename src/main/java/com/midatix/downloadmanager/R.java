package com.midatix.downloadmanager;

public final class R {
    public static final class string {
        public static final int app_name=2131492892;
        public static final int no_downloads_added=2131493016;
        public static final int no_listeners_added=2131493017;
    }
}
