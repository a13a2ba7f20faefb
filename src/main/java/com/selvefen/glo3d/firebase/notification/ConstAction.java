/*
 * An empty public class whose only member is a no-argument constructor.
 */
package com.selvefen.glo3d.firebase.notification;

public class ConstAction {
    public ConstAction() {
    }
}
