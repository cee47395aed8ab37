package com.evnodor.dragonfang;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * The value embeds the package name, so it follows that name when regenerated.
     */
    public static final class permission {
        /** Permission necessary for receiving messages via cloud to messages to this particular application. Other applications cannot impersonate you.
         */
        public static final String C2D_MESSAGE="com.evnodor.dragonfang.permission.C2D_MESSAGE";
    }
}
