/* Stand-in for the trading platform's instrument, com.indigo.base.Security (a row of the security master). */
package com.indigo.base;

import java.io.Serializable;

public class Security implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String symbol;

    public Security(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
