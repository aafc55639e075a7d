/* Stand-in for the trading platform's security-master cache, com.indigo.utils.SecurityMaster. The cache is
 * filled by the trading server, which does not run here, so it holds no securities and every query answers
 * with an empty array (the demo descriptor treats that as "no securities"). */
package com.indigo.utils;

import com.indigo.base.Security;

public class SecurityMaster {

    private static final SecurityMaster INSTANCE = new SecurityMaster();

    private SecurityMaster() {
    }

    public static SecurityMaster getInstance() {
        return INSTANCE;
    }

    /**
     * @param sqlQuery the query the trading server would run on its security table
     * @return the matching securities: none, as no trading server feeds this cache
     */
    public Security[] getData(String sqlQuery) throws Exception {
        Log.info(SecurityMaster.class.getName(), "getData", "No security master data here; query not run: " + sqlQuery);
        return new Security[0];
    }
}
