/* Stand-in for the host password-management storage's entry point, com.aldavio.password.PwdMgmtDBLayerFactory. */
package com.aldavio.password;

public class PwdMgmtDBLayerFactory {

    private static final PwdMgmtDBLayer SOURCE = new PwdMgmtDBLayer();

    private PwdMgmtDBLayerFactory() {
    }

    public static PwdMgmtDBLayer getSource() {
        return SOURCE;
    }
}
