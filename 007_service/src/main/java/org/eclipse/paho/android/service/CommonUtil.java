/*
 * Declares a single public compile-time integer constant and no behavior.
 */
package org.eclipse.paho.android.service;

public class CommonUtil {

    /**
     * Being static final with a literal value, it is inlined into referencing classes, so changing
     * it requires recompiling them.
     */
    public final static int NOTIFICATION_ID = 987654322;
}
