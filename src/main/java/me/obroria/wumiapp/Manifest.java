/*
 * Holds the app's custom JPush message permission name as a constant.
 */
package me.obroria.wumiapp;

public final class Manifest {

    public static final class permission {

        public static final String JPUSH_MESSAGE = "me.obroria.wumiapp.permission.JPUSH_MESSAGE";
    }
}
