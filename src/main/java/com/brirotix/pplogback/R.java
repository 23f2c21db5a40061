package com.brirotix.pplogback;

public final class R {
    public static final class menu {
        public static final int main = 0x7f0b0000;
    }
    public static final class string {
        public static final int action_settings = 0x7f0d0020;
        public static final int app_name = 0x7f0d002e;
    }
}
